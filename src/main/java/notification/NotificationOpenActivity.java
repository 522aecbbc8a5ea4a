/*
 * Acts only on first creation: checking savedInstanceState keeps a recreated instance from handing
 * the message over twice, and finish() runs either way, so the activity never stays open.
 */
package notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of a push notification's tap: hands the message on (NotificationHelper.open) and
 * closes at once, without a window of its own.
 */
public class NotificationOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // When the id extra is missing, it defaults to 0, and open() then cancels notification
            // 0.
            NotificationHelper.open(this, intent.getStringExtra(NotificationHelper.EXTRA_JSON),
                    intent.getStringExtra(NotificationHelper.EXTRA_PUSH_TYPE),
                    intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0));
        }
        finish();
    }
}
