/*
 * Turns a JSON argument or a plain path into a file decryption or encryption and returns a success
 * flag instead of throwing. Each failure prints its stack trace and yields false.
 */
package app.ralvanor;

import java.io.File;

import fileutil.FileEncryptor;
import fileutil.FileOps;

import org.json.JSONObject;

import y3.AppConfig;

public class FileCrypto {

    public static boolean decFile(String param) {
        boolean isOk = false;
        try {
            JSONObject params = new JSONObject(param);
            String path = params.optString("path");
            isOk = AppConfig.getInstance().decryptHtmlFromFilePath(path);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    public static boolean decFilePath(String path) {
        boolean isOk = false;
        try {
            isOk = AppConfig.getInstance().decryptHtmlFromFilePath(path);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    public static boolean encFile(String param) {
        boolean isOk = false;
        try {
            JSONObject params = new JSONObject(param);
            String path = params.optString("path");
            // optBoolean returns false when "remove" is absent, so the original file is kept by
            // default.
            boolean removeOrigFile = params.optBoolean("remove");

            FileEncryptor encryptor = new FileEncryptor();
            try {
                // The output goes beside the input with ".enc" appended, e.g. data/page.html
                // becomes data/page.html.enc. The original is removed only after encrypt returns,
                // and isOk is set only if both steps finish without throwing.
                encryptor.encrypt(new File(path), new File(path+".enc"));
                if (removeOrigFile) {
                    FileOps.removeFile(path);
                }
                isOk = true;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

}
