/*
 * Builds its view in code from the extras that NotificationHelper puts in the full-screen
 * PendingIntent, and parses them with NotificationHelper.Message so it shows the same title and
 * text as the notification. onCreate applies a dialog theme, lifts the window over the lock
 * screen, then lays out the title, the text and two buttons. The view button goes through
 * openAfterUnlock, which reaches NotificationHelper.open only once the keyguard is out of the way.
 */
package notification;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.go.jalbenia.weatherapp.R;

/**
 * The popup of a push that arrives on a locked or dark screen (the full-screen intent of its
 * notification): shows the message over the lock screen, with a button that opens it in the app
 * (after the user unlocks) and one that closes the popup.
 */
public class PushPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, which is when it takes effect for the
        // window.
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);
        showOverLockScreen();
        // A stray touch outside the dialog doesn't dismiss it.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        final String json = intent.getStringExtra(NotificationHelper.EXTRA_JSON);
        final String pushType = intent.getStringExtra(NotificationHelper.EXTRA_PUSH_TYPE);
        final int notificationId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0);
        // Missing JSON is parsed as "", which fails to parse, so the popup shows the app name with
        // empty text.
        NotificationHelper.Message message = NotificationHelper.Message.parse(this, json == null ? "" : json);

        // 20 dp in pixels: at density 3.0 that is 60 px on the sides and top and 30 px at the
        // bottom.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        TextView title = new TextView(this);
        title.setText(message.title);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView text = new TextView(this);
        text.setText(message.text);
        text.setTextSize(15);
        text.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(text);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button close = new Button(this);
        close.setText(R.string.push_popup_close);
        // Close only finishes the popup; open() is not called, so the notification stays in the
        // shade.
        close.setOnClickListener(v -> finish());
        Button view = new Button(this);
        view.setText(R.string.push_popup_view);
        view.setOnClickListener(v -> openAfterUnlock(json, pushType, notificationId));
        buttons.addView(close);
        buttons.addView(view);
        root.addView(buttons);

        setContentView(root);
    }

    @SuppressWarnings("deprecation")
    private void showOverLockScreen() {
        // From API 27 these activity methods are used; older versions set the matching window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @SuppressWarnings("deprecation")
    private void openAfterUnlock(final String json, final String pushType, final int notificationId) {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // When the device is not locked, this check is skipped and the message opens straight
        // away.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The system shows its unlock prompt, and open and finish run only when dismissal
                // succeeds, so a cancelled unlock leaves the popup showing.
                keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        NotificationHelper.open(PushPopupActivity.this, json, pushType, notificationId);
                        finish();
                    }
                });
                return;
            }
            // Before API 26, dismissal is requested by window flag and the message opens
            // immediately afterwards.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        NotificationHelper.open(this, json, pushType, notificationId);
        finish();
    }
}
