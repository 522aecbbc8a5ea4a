// Stand-in for the Facebook SDK's com.facebook.internal.AttributionIdentifiers (its app-event
// classes are stood in for here), under the name the tree's appevents copies import: a device
// without attribution or advertising ids.
package internal;

import android.content.Context;

public class AttributionIds {
    public static AttributionIds getAttributionIdentifiers(Context context) {
        // Never queries the device; the result carries no ids.
        return new AttributionIds();
    }
}
