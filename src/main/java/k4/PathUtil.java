/*
 * Maps between storage aliases and absolute paths under the app's files and cache directories.
 * getRealPath resolves an alias path. The two fullpath methods go the other way, through the same
 * root() directories.
 */
package k4;

import android.content.Context;

import java.io.File;

import y3.AppConfig;

/**
 * Paths of the app's storage by alias: "app://dir" is under the app's files, "cache://dir" under
 * its cache; an absolute path stays as it is and any other path is under the app's files.
 */
public class PathUtil {
    public static String getRealPath(Context context, String pagePath) {
        for (String alias : new String[] { "app", "cache" }) {
            String prefix = alias + "://";
            if (pagePath.startsWith(prefix)) {
                return new File(root(context, alias), pagePath.substring(prefix.length())).getPath();
            }
        }
        if (pagePath.startsWith("/")) {
            return pagePath;
        }
        // "www/a.html" gives <files>/www/a.html. A null pagePath throws a NullPointerException at
        // startsWith.
        return new File(root(context, "app"), pagePath).getPath();
    }

    /**
     * The alias of the storage a full path lies in, or "" when it lies in none.
     */
    public static String getSchemeFromFullpath(String fullpath) {
        Context context = AppConfig.getInstance().getApplicationContext();
        for (String alias : new String[] { "app", "cache" }) {
            // The added separator stops a root itself, or a sibling directory whose name only
            // begins the same way, from counting as inside it. Both return "".
            if (fullpath.startsWith(root(context, alias).getPath() + File.separator)) {
                return alias;
            }
        }
        return "";
    }

    /**
     * A full path relative to the storage it lies in; a path in none stays as it is.
     */
    public static String getRelativePathFromFullpath(String fullpath) {
        String alias = getSchemeFromFullpath(fullpath);
        if (alias.length() == 0) {
            return fullpath;
        }
        // The + 1 skips the separator: <files>/www/a.html gives "www/a.html".
        return fullpath.substring(root(AppConfig.getInstance().getApplicationContext(), alias).getPath().length() + 1);
    }

    private static File root(Context context, String alias) {
        return "cache".equals(alias) ? context.getCacheDir() : context.getFilesDir();
    }
}
