/*
 * Logs at each level under a tag made of the calling class's simple name and its method.
 */
package k4;

import android.util.Log;

/**
 * Framework log tagged with the calling class and method.
 */
public class Logger {
    private static String tag() {
        // Index 0 is tag(), 1 is the public log method and 2 is its caller. So tag() works only
        // when called straight from one of those methods. A call from com.x.Foo.bar gives
        // "Foo.bar"; an anonymous class gives "Foo$1.run".
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1) + "." + caller.getMethodName();
    }

    public static void print(String msg) {
        // String.valueOf turns a null message into "null".
        Log.d(tag(), String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(tag(), String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(tag(), String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(tag(), String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(tag(), String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(tag(), String.valueOf(msg));
    }
}
