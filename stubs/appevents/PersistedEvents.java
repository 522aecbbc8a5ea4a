// Stand-in for the Facebook SDK's PersistedEvents (its app-event classes are stood in for here):
// stored events per access token.
package appevents;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

class PersistedEvents {
    private final HashMap<AccessTokenKey, List<AppEvent>> events = new HashMap<>();

    Set<AccessTokenKey> keySet() {
        return events.keySet();
    }

    List<AppEvent> get(AccessTokenKey key) {
        return events.get(key);
    }
}
