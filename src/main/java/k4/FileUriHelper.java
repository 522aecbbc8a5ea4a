/*
 * Turns a file path into a content URI that other apps can be granted access to.
 */
package k4;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URI of an app file, through the FileProvider of the manifest.
 */
public class FileUriHelper {
    public static Uri getUri(Activity activity, String path) {
        // The authority must match the provider declared in the manifest. FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
    }
}
