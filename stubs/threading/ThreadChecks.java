// Stand-in for the Facebook SDK's AppEventUtility.assertIsNotMainThread (its app-event classes
// are stood in for here), under the name the tree's appevents copies import.
package threading;

import android.os.Looper;

public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void assertIsNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("called on the main thread");
        }
    }
}
