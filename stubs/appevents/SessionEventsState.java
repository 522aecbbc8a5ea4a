// Stand-in for the Facebook SDK's SessionEventsState (its app-event classes are stood in for
// here): the events of one access token, kept in memory.
package appevents;

import internal.AttributionIds;

import java.util.ArrayList;
import java.util.List;

class SessionEventsState {
    private final List<AppEvent> events = new ArrayList<>();

    /**
     * Both arguments are ignored here; the SDK's constructor keeps them.
     */
    SessionEventsState(AttributionIds identifiers, String anonymousAppDeviceGUID) {
    }

    synchronized void addEvent(AppEvent event) {
        events.add(event);
    }

    synchronized int getAccumulatedEventCount() {
        return events.size();
    }
}
