/*
 * Sends UPNS arrival broadcasts to the app's own package, then checks what the receiver stores in
 * pushmessage.db and posts as notifications. send() drains the main looper so the receiver has
 * finished before stored() opens the database read-only and counts rows by seqno. The table must
 * be created before any arrival, since stored() queries it directly.
 */
package kr.go.jalbenia.weatherapp.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.push2.PushMessageDb;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A UPNS message's arrival as the connection broadcasts it: a repeated message and a test push.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageArrivedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void arrive(String seqno, String tp) {
        // ext is a JSON string nested inside mps, hence the doubly escaped quotes; aps.badge and
        // BADGENO both give 1.
        String json = "{\"aps\":{\"alert\":\"강풍주의보\",\"badge\":\"1\"},\"mps\":{\"seqno\":\"" + seqno
                + "\",\"senddate\":\"20261215120000\",\"ext\":\"{\\\"tp\\\":\\\"" + tp + "\\\"}\"},\"BADGENO\":\"1\"}";
        send(json);
    }

    private void send(String json) {
        // The action carries the package name and setPackage limits delivery to this app.
        app.sendBroadcast(new Intent(app.getPackageName() + ".UPNS_MESSAGE_ARRIVED").setPackage(app.getPackageName()).putExtra("JSON", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long stored(String seqno) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "pushmessage.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "TBL_PUSH_MESSAGE", "seqno = ?", new String[] { seqno });
        }
    }

    @Test
    public void aRepeatedMessageIsKeptAndShownOnceATestPushNotAtAllAndOneWithoutBadgeStill() {
        PushMessageDb.createTable(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        arrive("901", "03");
        arrive("901", "03");
        // One row and one notification after two arrivals of seqno 901 show the repeat was neither
        // stored nor shown again.
        assertEquals(1, stored("901"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        arrive("902", "99");
        // The tp 99 message is neither stored nor shown, so the count stays at 1.
        assertEquals(0, stored("902"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // a message without a badge count leaves the badge alone and is still shown
        send("{\"aps\":{\"alert\":\"호우주의보\"},\"mps\":{\"seqno\":\"903\",\"senddate\":\"20261215120000\",\"ext\":\"{}\"}}");
        assertEquals(1, stored("903"));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }
}
