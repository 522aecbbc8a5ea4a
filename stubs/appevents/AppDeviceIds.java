// Stand-in for the Facebook SDK's anonymous app device GUID (AppEventsLogger's; its app-event
// classes are stood in for here): one made at run time, for the process.
package appevents;

import android.content.Context;

import java.util.UUID;

class AppDeviceIds {
    private static final String guid = "XZ" + UUID.randomUUID();

    /**
     * The context is ignored; the SDK keeps this GUID in shared preferences instead.
     */
    static String getAnonymousAppDeviceGUID(Context context) {
        return guid;
    }
}
