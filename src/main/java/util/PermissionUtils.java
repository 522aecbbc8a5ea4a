/*
 * Maps bridge method names to the runtime permissions they require, through a static table filled
 * once when the class loads; the lookup ignores the activity argument.
 */
package util;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Runtime permissions that a bridge method needs before it may run.
 */
public class PermissionUtils {
    private static final Map<String, String[]> NEEDED = new HashMap<String, String[]>();

    static {
        // Only the location method is listed, so every other name gets null.
        NEEDED.put("wn2PluginLocationGetCurrentPosition",
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
    }

    /**
     * Returns null when the method needs no permission.
     */
    public static String[] getNecessaryPermissions(AbstractActivity activity, String method) {
        return NEEDED.get(method);
    }
}
