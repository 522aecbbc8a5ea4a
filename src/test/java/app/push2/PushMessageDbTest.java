/*
 * Drives pushes through the app's real broadcast path and checks, in the push message database,
 * that each stored original gets its English copies. Those copies are fetched over HTTP from the
 * local server on port 18080, reached through AppConfig's mapping of the alert hosts. Each test
 * starts the server and a new database, and the server stops after the test.
 */
package app.push2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.util.PushSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.go.jalbenia.weatherapp.AppRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import y3.AppConfig;

/**
 * English copies of earthquake and weather-warning pushes: the hosts that the code names are
 * mapped by the config onto the stand-in server, which answers from english-alerts.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageDbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The port must match the ENGLISH_ALERT_SER URL in the config asset, or getServerUrl's
        // rewritten URLs reach nothing.
        server = StandInServer.start(18080);
        AppRun.freshPushDb();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theConfigMapsTheAlertHostsOntoTheStandInServer() {
        assertEquals("http://127.0.0.1:18080/english-alerts/noti/CAP/2026/CAP_x_102_1.xml",
                AppConfig.getInstance().getServerUrl("ENGLISH_ALERT_SER", "http://eoapi.jalbenia.go.kr:8091/noti/CAP/2026/CAP_x_102_1.xml"));
        assertEquals("http://127.0.0.1:18080/english-alerts/1360000/WthrWrnInfoService/getWthrWrnList?pageNo=1&stnId=108",
                AppConfig.getInstance().getServerUrl("ENGLISH_ALERT_SER", "http://apis.data.go.kr/1360000/WthrWrnInfoService/getWthrWrnList?pageNo=1&stnId=108"));
    }

    @Test
    public void anEarthquakePushGetsItsEnglishCopy() throws Exception {
        // quake-0042 of the data, M3.8: the CAP file of report class 212
        String now = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        arrive("501", "[지진속보] 경북 경주시 남남서쪽 12km 지역 규모 3.8", new JSONObject().put("tp", "01").put("sd", now)
                .put("ann", now).put("dtl", "https://www.weather.go.kr/pews/push/quake-0042.html").put("qd", "3.8"));

        // The original and its English copy share seqno 501.
        assertEquals(List.of("501"), column("TBL_PUSH_MESSAGE", "seqno"));
        assertEquals(List.of("501"), column("TBL_EN_PUSH_MESSAGE", "seqno"));
        JSONObject english = new JSONObject(column("TBL_EN_PUSH_MESSAGE", "message").get(0));
        assertEquals("[Earthquake quick report] M3.8 earthquake 12 km SSW of Gyeongju-si, Gyeongsangbuk-do", english.getString("title"));
        assertTrue(english.getString("body").startsWith("A magnitude 3.8 earthquake occurred 12 km SSW of Gyeongju-si"));
    }

    @Test
    public void aWarningPushGetsOneEnglishCopyPerWarningOfItsAnnouncement() throws Exception {
        // the data's station 108 issued two warnings yesterday at 06:00 (station 184 one more)
        String ann = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "0600";
        arrive("602", "[특보] 풍랑경보, 강풍주의보 발표", new JSONObject().put("tp", "02").put("sd", ann).put("ann", ann).put("dtl", ""));

        assertEquals(List.of("602"), column("TBL_PUSH_MESSAGE", "seqno"));
        // One copy per warning of the announcement, each given the push's seqno plus a one-based
        // suffix: 602 becomes 6021 and 6022.
        assertEquals(List.of("6021", "6022"), column("TBL_EN_PUSH_MESSAGE", "seqno"));
        List<String> messages = column("TBL_EN_PUSH_MESSAGE", "message");
        JSONObject first = new JSONObject(messages.get(0)), second = new JSONObject(messages.get(1));
        assertEquals("High seas warning issued for Central East Sea, offshore", first.getString("title"));
        assertTrue(first.getString("body").endsWith("2. Target Area\nCentral East Sea, offshore"));
        assertEquals("Strong wind advisory issued for Jeju-do mountains, Ulleungdo and Dokdo", second.getString("title"));
    }

    @Test
    public void aStoredPushAnswersItsRowId() throws Exception {
        JSONObject message = new JSONObject().put("aps", new JSONObject().put("alert", "호우주의보"))
                .put("mps", new JSONObject().put("seqno", "701").put("senddate", "20261215120000").put("ext", "{\"tp\":\"03\"}"));
        // The first row in the freshly emptied table gets row id 1.
        assertEquals(1, PushMessageDb.insertPushInfo(app, message));
        assertEquals(List.of("701"), column("TBL_PUSH_MESSAGE", "seqno"));
    }

    /** The message as the UPNS connection hands it to the app's receivers. */
    private void arrive(String seqno, String alert, JSONObject ext) throws Exception {
        JSONObject message = new JSONObject()
                .put("aps", new JSONObject().put("alert", alert).put("badge", "1"))
                .put("mps", new JSONObject().put("seqno", seqno).put("senddate", ext.getString("sd") + "00").put("ext", ext.toString()))
                .put("BADGENO", "1");
        // The action is prefixed with the package name, and registerAndBroadCastForAndroidManifest
        // is given the same suffix.
        Intent intent = new Intent(app.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
        intent.putExtra("JSON", message.toString());
        intent.putExtra("PSID", "P1");
        PushSettings.registerAndBroadCastForAndroidManifest(app, ".UPNS_MESSAGE_ARRIVED", intent);
        // Broadcast receivers run on the main looper, so idling it delivers the push and lets its
        // handling finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        String path = new File(app.getFilesDir(), "pushmessage.db").getPath();
        // The database is opened read-only for each query, and try-with-resources closes the
        // cursor and the database. Rows are ordered by seqno, so copies come out as 6021 and then
        // 6022.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.query(table, new String[] {column}, null, null, null, null, "seqno")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }
}
