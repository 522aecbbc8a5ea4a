/*
 * Groups pending app events by access token key. A SessionEventsState is created for each key on
 * first use from the device's attribution identifiers and anonymous device GUID. Every public
 * method synchronizes on this instance, and getOrCreateSessionEventsState re-enters that lock from
 * addEvent and addPersistedEvents.
 */
package appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import internal.AttributionIds;

import java.util.HashMap;
import java.util.Set;

class SessionEventsStateMap {
  private final HashMap<AccessTokenKey, SessionEventsState> map = new HashMap<>();

  public SessionEventsStateMap() {
  }

  private synchronized SessionEventsState getOrCreateSessionEventsState(AccessTokenKey key) {
    SessionEventsState eventsState = map.get(key);
    if (eventsState == null) {
      Context context = FacebookSdk.getApplicationContext();
      String anonymousAppDeviceGUID = AppDeviceIds.getAnonymousAppDeviceGUID(context);
      eventsState = new SessionEventsState(AttributionIds.getAttributionIdentifiers(context), anonymousAppDeviceGUID);

    }
    // Also runs when the state was found; putting the same object back leaves the map unchanged.
    map.put(key, eventsState);

    return eventsState;
  }

  public synchronized void addEvent(AccessTokenKey key, AppEvent event) {
    SessionEventsState sessionEventsState = getOrCreateSessionEventsState(key);
    sessionEventsState.addEvent(event);
  }

  public synchronized void addPersistedEvents(PersistedEvents events) {
    // Null input does nothing. Otherwise each key's events are appended to that key's state in the
    // order PersistedEvents yields them.
    if (events == null) {
      return;
    }

    for (AccessTokenKey key : events.keySet()) {
      SessionEventsState sessionEventsState = getOrCreateSessionEventsState(key);

      for (AppEvent event : events.get(key)) {
        sessionEventsState.addEvent(event);
      }
    }
  }

  public synchronized SessionEventsState get(AccessTokenKey key) {
    return map.get(key);
  }

  public synchronized int getEventCount() {
    // Sums the accumulated count each state reports across all keys, and gives 0 for an empty map.
    int count = 0;
    for (SessionEventsState sessionEventsState : map.values()) {
      count += sessionEventsState.getAccumulatedEventCount();
    }
    return count;
  }

  public synchronized Set<AccessTokenKey> keySet() {
    // Returns HashMap's key view, which reflects keys added to the map later.
    return map.keySet();
  }
}
