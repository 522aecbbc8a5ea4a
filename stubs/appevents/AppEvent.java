// Stand-in for the Facebook SDK's AppEvent (its app-event classes are stood in for here).
package appevents;

class AppEvent {
}
