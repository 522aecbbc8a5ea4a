// Stand-in for the runtime-permission helper library the push engine was built with (not served here): asks for runtime permissions through the current screen and answers a PermissionListener.
package app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import b4.ActivityStack;

/**
 * {@code PermissionBuilder.create()} takes no Context: {@link PermissionChecker#check()} finds the
 * current screen (the top of the app's ActivityStack) and asks there, through a headless fragment
 * that receives the system's answer. Permissions already granted (or any, before API 23) are
 * answered granted at once; with no screen to ask from, the missing ones are answered denied. When
 * some are denied and a denied message is set, a dialog with that message offers the app's
 * settings screen, and the listener hears the denial when the dialog closes.
 */
public final class PermissionBuilder {
    private static final String TAG = "PermissionBuilder";

    private PermissionBuilder() {
    }

    public static PermissionChecker create() {
        return new PermissionChecker();
    }

    public static final class PermissionChecker {
        private PermissionListener listener;
        private String[] permissions = new String[0];
        private CharSequence deniedTitle;
        private CharSequence deniedMessage;
        private CharSequence gotoSettingButtonText;

        PermissionChecker() {
        }

        public PermissionChecker setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public PermissionChecker setPermissions(String... permissions) {
            this.permissions = permissions == null ? new String[0] : permissions.clone();
            return this;
        }

        public PermissionChecker setDeniedTitle(String deniedTitle) {
            this.deniedTitle = deniedTitle;
            return this;
        }

        public PermissionChecker setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public PermissionChecker setGotoSettingButtonText(String text) {
            this.gotoSettingButtonText = text;
            return this;
        }

        /** Asks (on the main thread); the listener answers once. */
        public void check() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run();
            } else {
                new Handler(Looper.getMainLooper()).post(this::run);
            }
        }

        private void run() {
            Activity activity = ActivityStack.getInstance().getTopActivity();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.length == 0) {
                granted();
                return;
            }
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity == null || activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (activity != null && missing.isEmpty()) {
                granted();
                return;
            }
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                // No screen to ask from: what is not known to be granted counts as denied.
                Log.w(TAG, "no screen to ask for " + missing);
                answerDenied(missing);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.checker = this;
            fragment.asked = missing.toArray(new String[0]);
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().add(fragment, TAG + System.identityHashCode(fragment)).commitAllowingStateLoss();
        }

        /** The system's answer, through the fragment. */
        void onResult(Activity activity, String[] asked, int[] results) {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < asked.length; i++) {
                if (results == null || i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(asked[i]);
                }
            }
            if (denied.isEmpty()) {
                granted();
            } else if (TextUtils.isEmpty(deniedMessage) || activity == null || activity.isFinishing()) {
                answerDenied(denied);
            } else {
                showDeniedDialog(activity, denied);
            }
        }

        private void showDeniedDialog(final Activity activity, final List<String> denied) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(deniedMessage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(d -> answerDenied(denied));
            if (!TextUtils.isEmpty(deniedTitle)) {
                dialog.setTitle(deniedTitle);
            }
            if (!TextUtils.isEmpty(gotoSettingButtonText)) {
                dialog.setPositiveButton(gotoSettingButtonText, (d, which) -> {
                    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    try {
                        activity.startActivity(settings);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "no settings screen: " + e.getMessage());
                    }
                });
            }
            try {
                dialog.show();
            } catch (RuntimeException e) {
                answerDenied(denied);
            }
        }

        private void granted() {
            if (listener != null) {
                listener.onPermissionGranted();
            }
        }

        private void answerDenied(List<String> denied) {
            if (listener != null) {
                listener.onPermissionDenied(denied);
            }
        }
    }

    /** Headless fragment: asks when attached, hands the answer to its checker, then leaves. */
    public static final class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x2A1;

        PermissionChecker checker;
        String[] asked;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (checker == null || asked == null) {
                // Re-created by the system without its request: nothing to answer.
                remove();
                return;
            }
            requestPermissions(asked, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || checker == null) {
                return;
            }
            PermissionChecker answer = checker;
            checker = null;
            Activity activity = getActivity();
            remove();
            answer.onResult(activity, asked, grantResults);
            Log.d(TAG, "answered " + Arrays.toString(permissions));
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
