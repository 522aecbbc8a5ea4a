// Stand-in for the Facebook SDK's analytics executor (its app-event classes are stood in for
// here): one background thread.
package appevents;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class AnalyticsExecutor {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    static Executor getExecutor() {
        return executor;
    }
}
