/*
 * Resolves names to files in an "errorlog" folder under the app's files directory and reads,
 * writes or deletes them. Each call resolves the path again from the application context that
 * AppConfig holds, so AppConfig must have that context before any call. Read failures come back as
 * null and write failures are only logged, so callers never see an exception.
 */
package app.storage;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import k4.Logger2;

import org.json.JSONObject;

import y3.AppConfig;

/**
 * JSON files of the app's error logs, kept in the folder "errorlog" of the app's files.
 */
public class FileStore {
    private static File file(String fileName) {
        Context context = AppConfig.getInstance().getApplicationContext();
        // The folder is built anew on each call. mkdirs also runs on each call; it does nothing
        // when the folder exists, and its result is not checked.
        File dir = new File(context.getFilesDir(), "errorlog");
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Returns null when the file can't be read as JSON; such a file is deleted when asked.
     */
    public static JSONObject readFile(String fileName, boolean deleteOnError) {
        File file = file(fileName);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length, so the whole file is read in one pass. If
            // the file turns out shorter, readFully throws and the read counts as failed.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            if (deleteOnError) {
                file.delete();
            }
            return null;
        }
    }

    public static boolean deleteFile(String fileName) {
        return file(fileName).delete();
    }

    public static void writeFile(String fileName, String content) {
        // FileOutputStream truncates an existing file, so the content replaces any earlier
        // content. A failure is only printed and the caller gets no signal.
        try (OutputStream out = new FileOutputStream(file(fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger2.printTrace(e);
        }
    }
}
