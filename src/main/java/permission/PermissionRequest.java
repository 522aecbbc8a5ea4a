/*
 * Holds the activity, permission list and listener of one request, and turns the outcome into the
 * result JSON the listener receives. PermissionManager calls answer with Android's reply or with
 * nulls when nothing needed asking, and calls fail when the list is empty.
 */
package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One permission request waiting for Android's answer, and the result JSON it gives its listener:
 * <pre>
 * {"code":1000, "result":"SUCCESS"|"FAIL",
 *  "permissions":{"android.permission.CAMERA":"GRANTED"|"DENIED"|"DENIED_DONT_ASK", ...}}
 * {"code":-1, "result":"FAIL", "message":"..."}   (list empty or malformed, nothing asked)
 * </pre>
 * "result" is SUCCESS only when every permission of the list is granted.
 */
public class PermissionRequest {

    public interface PermissionResultListener {
        void onResult(JSONObject result);
    }

    public static final String KEY_CODE = "code";
    public static final String KEY_RESULT = "result";
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_MESSAGE = "message";

    public static final int CODE_ERROR = -1;

    private final Activity activity;
    private final String[] permissions;
    private final PermissionResultListener listener;

    /**
     * Package-private, so only code in this package builds requests; permissions is the already
     * parsed and de-duplicated list.
     */
    PermissionRequest(Activity activity, String[] permissions, PermissionResultListener listener) {
        this.activity = activity;
        this.permissions = permissions;
        this.listener = listener;
    }

    /** the code the result carries: the request code, or CODE_ERROR */
    public static int getCode(JSONObject result) throws JSONException {
        return result.getInt(KEY_CODE);
    }

    /**
     * Answers the listener with the state of each permission of the list. Those Android answered
     * (asked/grantResults) take its answer, the others (already granted, or a cancelled request)
     * their current state.
     */
    void answer(int requestCode, String[] asked, int[] grantResults) {
        JSONObject result = new JSONObject();
        JSONObject states = new JSONObject();
        boolean allGranted = true;
        try {
            for (String permission : permissions) {
                // Starts from the current state, so a permission missing from the asked array
                // (already granted, or a cancelled dialog with empty arrays) still gets a value.
                int grant = ActivityCompat.checkSelfPermission(activity, permission);
                // The null and length checks let a null or empty answer fall through; a matching
                // asked entry overrides the current state.
                for (int i = 0; asked != null && grantResults != null && i < asked.length && i < grantResults.length; i++) {
                    if (permission.equals(asked[i])) {
                        grant = grantResults[i];
                    }
                }

                String state;
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    state = "GRANTED";
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // The rationale flag is true when the user refused but can still be asked.
                    // Example: CAMERA refused once gives DENIED, so allGranted becomes false and
                    // the result is FAIL.
                    state = "DENIED";
                    allGranted = false;
                } else {
                    // refused with "don't ask again" (or blocked by policy)
                    state = "DENIED_DONT_ASK";
                    allGranted = false;
                }
                states.put(permission, state);
            }
            // Here this is REQUEST_CODE, which tells a real answer apart from fail's CODE_ERROR.
            result.put(KEY_CODE, requestCode);
            result.put(KEY_RESULT, allGranted ? "SUCCESS" : "FAIL");
            result.put(KEY_PERMISSIONS, states);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called even when a put threw, so the listener always hears back, though then with a
        // partial object.
        listener.onResult(result);
    }

    /** answers the listener that nothing could be asked */
    void fail(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_CODE, CODE_ERROR);
            result.put(KEY_RESULT, "FAIL");
            result.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onResult(result);
    }
}
