/*
 * Checks and requests Android runtime permissions for a list given as JSON text, and hands the
 * outcome to a listener through PermissionRequest. requestPermissions parses the list and removes
 * duplicates. It answers at once when the list is empty or already fully granted. Otherwise it
 * keeps the request in the shared pending field and asks Android only for the missing permissions.
 * The activity must pass its result to onRequestPermissionsResult, which takes the pending
 * request, clears the field and answers it.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import k4.Logger2;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runtime permissions asked for the page (exWNRequestPermissions) and the widget configure screen.
 * Requests go out with REQUEST_CODE; the activity forwards that code to onRequestPermissionsResult.
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    public static final int REQUEST_CODE = 1000;

    private static PermissionManager instance;

    /** the request waiting for Android's answer */
    private PermissionRequest pending;

    /**
     * Synchronized, so two first calls on different threads still get the same single object.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param permissionListString JSON array text, e.g. ["a","b"] or the Arrays.toString form [a, b]
     */
    public void requestPermissions(final Activity activity, String permissionListString, PermissionRequest.PermissionResultListener listener) {
        Logger2.d(TAG, "requestPermissions = " + permissionListString);

        // Example: "[a, b, a]" gives {a, b}; null or text that is not an array gives an empty
        // array.
        final String[] permissions = parse(permissionListString);
        PermissionRequest request = new PermissionRequest(activity, permissions, listener);
        // An empty list asks nothing and answers through fail with CODE_ERROR.
        if (permissions.length == 0) {
            request.fail("no permission in list: " + permissionListString);
            return;
        }

        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // all granted: answer without asking
            request.answer(REQUEST_CODE, null, null);
            return;
        }

        // Stored before the dialog opens so that the result callback finds it; the system dialog
        // itself is started on the UI thread, so callers on any thread can get here.
        pending = request;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the missing permissions are asked; answer still reports every listed one,
                // filling the rest from their current state.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with another request code, or one that arrives with nothing pending, is
        // ignored.
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        PermissionRequest request = pending;
        // Cleared before answering, so a listener that starts a new request from its callback
        // keeps that new request pending.
        pending = null;
        request.answer(requestCode, permissions, grantResults);
    }

    /** permission names of the list; empty when it is empty or not a JSON array */
    private static String[] parse(String permissionListString) {
        ArrayList<String> list = new ArrayList<>();
        if (permissionListString != null) {
            try {
                // org.json takes unquoted names too, so "[a, b]" parses as well as "[\"a\",\"b\"]"
                JSONArray array = new JSONArray(permissionListString.trim());
                for (int i = 0; i < array.length(); i++) {
                    // optString turns any element into text; blank entries are dropped and
                    // duplicates are kept once, in first-seen order.
                    String permission = array.optString(i).trim();
                    if (permission.length() > 0 && !list.contains(permission)) {
                        list.add(permission);
                    }
                }
            } catch (JSONException e) {
                // Malformed text is logged, not thrown; the empty result then makes
                // requestPermissions call fail.
                Logger2.e(TAG, "permission list is not a JSON array: " + e.getMessage());
            }
        }
        return list.toArray(new String[0]);
    }
}
