/*
 * Deletes one path; false when nothing was removed.
 */
package fileutil;

import java.io.File;

public class FileOps {
    public static boolean removeFile(String path) {
        return new File(path).delete();
    }
}
