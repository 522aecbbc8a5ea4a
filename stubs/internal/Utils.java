// Stand-in for the Facebook SDK's com.facebook.internal.Utility (its app-event classes are stood
// in for here), under the name the tree's appevents copies import.
package internal;

public final class Utils {
    private Utils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean areObjectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
