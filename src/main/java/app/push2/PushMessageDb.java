/*
 * Stores incoming push messages in a local SQLite database and, for some message types, fetches
 * English alert texts over HTTP into a second table. insertPushInfo unpacks the push JSON into a
 * PushInfo and hands it to insertPush, which writes the row and then calls insertEnglish.
 * insertEnglish reads the ext JSON and, by its tp value, runs fetchQuakeAlert or
 * fetchEnglishAlerts on a thread it waits for. Those methods download XML through fetchUrl, parse
 * it with eqParseXML or parseXML, and insert into TBL_EN_PUSH_MESSAGE. Every method shares the one
 * static DbHelper, which ensureDbOpen creates on first use and which the fetch methods expect to
 * exist already.
 */
package app.push2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.go.jalbenia.weatherapp.push.db.PushInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushMessageDb {

    private static final String TAG = "c";
    /**
     * Shared by every static method and created lazily by ensureDbOpen; the fetch methods read it
     * directly, so it must be set before they run.
     */
    private static DbHelper dbHelper;
    /**
     * Owns both message tables, which share one schema, at a fixed schema version of 1.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String dbPath) {
            super(context, dbPath, null, 1);
        }

        /**
         * seqno is UNIQUE NOT NULL, so a second row with the same seqno in the same table is
         * rejected, and SQLiteDatabase.insert then returns -1; IF NOT EXISTS makes repeated calls
         * harmless.
         */
        private void createMessageTable(SQLiteDatabase db, String tableName) {
            Log.i(TAG, "createTable(SQLiteDatabase db)");
            String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
            createTableSql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            createTableSql += "seqno TEXT UNIQUE NOT NULL,";
            createTableSql += "message TEXT,";
            createTableSql += "ext TEXT,";
            createTableSql += "senddate TEXT,";
            createTableSql += "regdate TEXT,";
            createTableSql += "readyn TEXT)";

            db.execSQL(createTableSql);
        }

        /**
         * Can be called when the tables already exist, because createMessageTable uses IF NOT
         * EXISTS, and existing rows are kept.
         */
        void createAllTables() {
            createMessageTable(getWritableDatabase(), "TBL_PUSH_MESSAGE");
            createMessageTable(getWritableDatabase(), "TBL_EN_PUSH_MESSAGE");
        }

        /**
         * Removes both tables with their rows and does not recreate them, so createTable must run
         * again before any insert.
         */
        void dropAllTables() {
            getWritableDatabase().execSQL("DROP TABLE IF EXISTS TBL_PUSH_MESSAGE");
            getWritableDatabase().execSQL("DROP TABLE IF EXISTS TBL_EN_PUSH_MESSAGE");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate(SQLiteDatabase db)");
            createMessageTable(db, "TBL_PUSH_MESSAGE");
            createMessageTable(db, "TBL_EN_PUSH_MESSAGE");
        }

        /**
         * Any version change drops both tables and rebuilds them, so stored messages are lost on
         * upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS TBL_PUSH_MESSAGE");
            db.execSQL("DROP TABLE IF EXISTS TBL_EN_PUSH_MESSAGE");
            onCreate(db);
        }
    }

    /**
     * Creates the helper once per process; later calls ignore their context, and the database file
     * sits in the files directory of the first context passed in.
     */
    private static void ensureDbOpen(Context context) {
        if (dbHelper == null) {
            final String dbFullPath = context.getFilesDir().getAbsolutePath() + "/pushmessage.db";
            dbHelper = new DbHelper(context, dbFullPath);
        }
    }

    public static void createTable(Context context) {
        Log.i(TAG, "createTable(Context context)");
        ensureDbOpen(context);
        dbHelper.createAllTables();
    }

    public static void deleteTable(Context context) {
        Log.i(TAG, "deleteTable(Context context)");
        ensureDbOpen(context);
        dbHelper.dropAllTables();
    }


    /**
     * Stores the message row, then uses the ext JSON to fetch English texts into
     * TBL_EN_PUSH_MESSAGE before returning; the fetch runs on another thread, but this method
     * waits for it to end.
     */
    private static long insertEnglish(Context context, PushInfo pushInfo) {
        Log.i(TAG, "insertEn(Context context, PushInfo pushInfo)");

        ensureDbOpen(context);

        long result;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("seqno", pushInfo.getSeqNo());
        values.put("message", pushInfo.getMessage());
        values.put("ext", pushInfo.getExt());
        values.put("senddate", pushInfo.getSendDate());
        values.put("readyn", "N");

        // regdate comes from the sd key when ext parses as JSON and has that key; otherwise,
        // including an empty ext, which fails to parse, it is the current time as a twelve-digit
        // yyyyMMddHHmm string.
        try {
            JSONObject extJson = new JSONObject(pushInfo.getExt());
            String inputDate = extJson.getString("sd");
            values.put("regdate", inputDate);
        } catch (JSONException e) {
            long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmm");
            String strDt = dayTime.format(date);
            values.put("regdate", strDt);
        }
        // The result of this insert, a row id or -1, is what the method returns, whatever happens
        // in the fetch below.
        result = db.insert("TBL_PUSH_MESSAGE", null, values);

        // ann, tp and dtl must all be in ext; a missing key, an unparsable ext or a non-numeric qd
        // throws, and the empty catch skips the English fetch without changing the returned
        // result.
        try {
            JSONObject extJson = new JSONObject(pushInfo.getExt());
            String ann = extJson.getString("ann");
            String tp = extJson.getString("tp");
            String dtl = extJson.getString("dtl");
            String msg = pushInfo.getMessage();
            // strDt is the time of this call in yyyyMMddHHmm and becomes the regdate of every
            // English row; year is its four-digit year and picks the folder in the quake file
            // address.
            long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmm");
            String strDt = dayTime.format(date);
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
            String year = yearFormat.format(date);

            // tp 01 is treated as an earthquake, with qd parsed as the magnitude and dtl passed as
            // the source URL; tp 02 loads the alert list matching ann; any other tp stores nothing
            // more.
            if ("01".equals(tp)) {
                String qd = extJson.getString("qd");
                double magnitude = Double.parseDouble(qd);
                fetchQuakeAlertAsync(ann, pushInfo.getSeqNo(), pushInfo.getExt(), pushInfo.getSendDate(), strDt, year, dtl, magnitude);
            } else if ("02".equals(tp)) {
                fetchEnglishAlertsAsync(ann, pushInfo.getSeqNo(), pushInfo.getExt(), pushInfo.getSendDate(), strDt);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Inserts into TBL_PUSH_MESSAGE with readyn set to N, then calls insertEnglish; only this
     * insert's result is returned, and the result of insertEnglish is ignored.
     */
    private static long insertPush(Context context, PushInfo pushInfo) {
        Log.i(TAG, "insert(Context context, PushInfo pushInfo)");

        ensureDbOpen(context);

        long result;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("seqno", pushInfo.getSeqNo());
        values.put("message", pushInfo.getMessage());
        values.put("ext", pushInfo.getExt());
        values.put("senddate", pushInfo.getSendDate());
        values.put("readyn", "N");

        // Same regdate rule as insertEnglish: sd from ext, else the current minute.
        try {
            JSONObject extJson = new JSONObject(pushInfo.getExt());
            String inputDate = extJson.getString("sd");
            values.put("regdate", inputDate);
        } catch (JSONException e) {
            long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmm");
            String strDt = dayTime.format(date);
            values.put("regdate", strDt);
        }
        result = db.insert("TBL_PUSH_MESSAGE", null, values);
        insertEnglish(context, pushInfo);

        return result;
    }

    /**
     * Push 정보를 저장한다.
     */
    public static long insertPushInfo(final Context context, final JSONObject pushJSon) {
        Log.i(TAG, "insertPushInfo(Context context, final JSONObject pushJSon)");

        // Stays -1 when aps, mps, alert, seqno or senddate is missing, because getJSONObject and
        // getString throw and the catch only prints the trace.
        long result = -1;
        PushInfo pushInfo;
        try {
            final JSONObject aps = pushJSon.getJSONObject("aps");
            final JSONObject mps = pushJSon.getJSONObject("mps");

            final String alert = aps.getString("alert");

            String seqno = mps.getString("seqno");
            String ext = "";
            String senddate;

            // isNull is true both for an absent key and for JSON null, so ext then stays empty,
            // which later makes regdate use the current time and skips the English fetch.
            if (!mps.isNull("ext")) {
                ext = mps.getString("ext");
            }

            senddate = mps.getString("senddate");
            pushInfo = new PushInfo(seqno, alert, ext, senddate);

            result = insertPush(context, pushInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks only TBL_PUSH_MESSAGE, not the English table, and reports a push without mps.seqno as
     * not received.
     */
    public static boolean isAlreadyReceivedPush(final Context context, final JSONObject pushJSon) {
        Log.i(TAG, "isAlreadyReceivedPush(final Context context, final JSONObject pushJSon)");

        ensureDbOpen(context);

        boolean isAlreadyReceived = false;

        String seqNo;
        try {
            JSONObject mps = pushJSon.getJSONObject("mps");
            seqNo = mps.getString("seqno");
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }

        // TBL_PUSH_MESSAGE 테이블에 seqNo가 존재하는지 확인한다.
        String[] projection = {
                "seqno"
        };

        // seqNo is bound as an argument rather than concatenated, so any characters in it are
        // matched literally.
        String selection = "seqno = ? ";
        String[] selectionArgs = {seqNo};

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("TBL_PUSH_MESSAGE", projection, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            try {
                // Any matching row means the seqno is already stored; the row values themselves
                // are not needed for the answer.
                if (cursor.getCount() > 0) {
                    // seqNo가 이미 존재한다.
                    while (cursor.moveToNext()) {
                        String itemId = cursor.getString(cursor.getColumnIndexOrThrow("seqno"));
                    }

                    isAlreadyReceived = true;
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                cursor.close();
            }
        }

        return isAlreadyReceived;
    }

    /**
     * Does a blocking GET on the address that AppConfig.getServerUrl returns for ENGLISH_ALERT_SER
     * and the passed string, and returns the body joined without line breaks, because readLine
     * drops them. A non-200 status returns a message containing the code, and any exception
     * returns an empty string; callers do not tell these cases apart from a real body.
     */
    private static String fetchUrl(String result){
        JSONObject root = new JSONObject();
        HttpURLConnection con = null;
        BufferedReader br = null;

        try{
            URL url = new URL(y3.AppConfig.getInstance().getServerUrl("ENGLISH_ALERT_SER", result));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if(responseCode == 200){
                InputStream is = con.getInputStream();
                br =new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                result = response.toString();
            } else{
                result = "HTTP 요청 실패: " + responseCode;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            result = "";
        }finally{
            // The reader and the connection are released in finally on every path, including
            // failures.
            if(br != null) try { br.close(); } catch (IOException ignored) {}
            if(con != null) con.disconnect();
        }
        return result;
    }

    /**
     * Returns today as yyyyMMdd, or with n true the date four days earlier; fetchEnglishAlerts
     * uses the pair as its from and to bounds, a window of five calendar days counting today.
     */
    public static String getCurrentDate(boolean n){
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String formattedDate = dateFormat.format(date);

        if(n) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -4);
            Date todayMinusFourDays = calendar.getTime();
            formattedDate = dateFormat.format(todayMinusFourDays);
        }

        return formattedDate;
    }

    /**
     * Builds each item's ec code from its title: the first keyword that matches in the first chain
     * gives a two-letter prefix, and the first phrase that matches in the second chain adds one
     * letter. For example, a title containing the first keyword and the first phrase tested gets
     * SW plus A, giving SWA. Items are changed in place, and the same list is returned.
     */
    public static ArrayList<JSONObject> addEventCodes(ArrayList<JSONObject> list) throws JSONException {
        ArrayList<JSONObject> result = new ArrayList();

        for(int i =0; i<list.size(); i++){
            String title = list.get(i).getString("title");
            String eventCode = "";
            if(title.indexOf("강풍") != -1){
                eventCode += "SW";
            } else if(title.indexOf("호우") != -1){
                eventCode += "HR";
            } else if(title.indexOf("한파") != -1){
                eventCode += "CW";
            } else if(title.indexOf("건조") != -1){
                eventCode += "DA";
            } else if(title.indexOf("폭풍") != -1){
                eventCode += "SS";
            } else if(title.indexOf("풍랑") != -1){
                eventCode += "WW";
            } else if(title.indexOf("태풍") != -1){
                eventCode += "TP";
            } else if(title.indexOf("대설") != -1){
                eventCode += "HS";
            } else if(title.indexOf("황사") != -1){
                eventCode += "AD";
            } else if(title.indexOf("폭염") != -1){
                eventCode += "HW";
            }

            // Advisory phrases are tested before warning phrases, and the extension phrase of
            // either adds O; a title with none of these phrases keeps only the prefix.
            if(title.indexOf("주의보 발표") != -1){
                eventCode += "A";
            } else if(title.indexOf("주의보 변경") != -1){
                eventCode += "G";
            } else if(title.indexOf("주의보 해제") != -1){
                eventCode += "L";
            } else if(title.indexOf("주의보 연장") != -1){
                eventCode += "O";
            }

            else if(title.indexOf("경보 발표") != -1){
                eventCode += "W";
            } else if(title.indexOf("경보 변경") != -1){
                eventCode += "N";
            } else if(title.indexOf("경보 해제") != -1){
                eventCode += "C";
            } else if(title.indexOf("경보 연장") != -1){
                eventCode += "O";
            }
            if(eventCode != ""){list.get(i).put("ec", eventCode);
            }
        }
        return list;
    }

    /**
     * Picks the file suffix by magnitude thresholds: 5.0 and above gives 111, 3.5 and above gives
     * 212, 2.0 and above gives 102, so a magnitude of 4.2 gives 212. Below 2.0 the suffix stays
     * empty and the name has two underscores in a row.
     */
    private static void fetchQuakeAlert(double magnitude, String url, String year, String seqno, String ext, String senddate, String strDt) {
        String fileName = "";
        String title = "", description = "";
        Map map = null;
        if(magnitude >= 5.0) {
            fileName = "111";
        } else if(magnitude >= 3.5){
            fileName = "212";
        } else if(magnitude >= 2.0){
            fileName = "102";
        }
        // The identifier is the dtl URL with two fixed prefixes and the .html suffix removed; if
        // neither prefix matches, the full URL stays in the file name.
        String str = "http://eoapi.jalbenia.go.kr:8091/noti/CAP/"+year+"/";
        url = url.replace("https://www.weather.go.kr/pews/push/", "");
        url = url.replace("http://203.0.113.10/pews/push/", "");
        url = url.replace(".html","");
        str += "CAP_"+url+"_"+fileName+"_1.xml";
        String result = fetchUrl(str);

        // Uses dbHelper without calling ensureDbOpen, which works because insertEnglish opened it
        // before starting this thread.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            map = eqParseXML(result);
            title = (String) map.get("title");
            description = (String) map.get("body");
            // JSONObject.quote escapes title and body so the stored message parses as JSON even
            // when the text holds quotes or line breaks.
            result = "{\"title\":" + JSONObject.quote(title) + ", \"body\":" + JSONObject.quote(description) + "}";
            values.put("seqno", seqno);
            values.put("message", result);
            values.put("ext", ext);
            values.put("senddate", senddate);
            values.put("regdate", strDt);
            values.put("readyn", "N");
            db.insert("TBL_EN_PUSH_MESSAGE", null, values);
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }


    /**
     * Loads the alert list for a fixed station over the last five days, keeps items whose tmFc
     * equals ann, builds one XML file link per item, downloads and parses each, and writes one
     * English row per item. Any JSON, XML or I/O failure ends the whole method, so rows already
     * inserted stay and the rest are skipped.
     */
    private static void fetchEnglishAlerts(String ann, String seqno, String ext, String senddate, String strDt) {
        try{
            String addr = "http://apis.data.go.kr/1360000/WthrWrnInfoService/getWthrWrnList?";
            addr += "pageNo=1&";
            addr += "numOfRows=100&";
            addr += "dataType=JSON&";
            addr += "stnId=108&";
            addr += "fromTmFc=" + getCurrentDate(true) + "&";
            addr += "toTmFc=" + getCurrentDate(false) + "&";
            addr += "ServiceKey=YOUR_SERVICE_KEY";

            String result = fetchUrl(addr);
            ArrayList<JSONObject> fetchedList = new ArrayList();
            JSONObject json = new JSONObject(result);
            JSONObject responseJson = json.getJSONObject("response");
            JSONObject bodyJson = responseJson.getJSONObject("body");
            JSONObject itemsJson = bodyJson.getJSONObject("items");
            JSONArray itemObject = itemsJson.getJSONArray("item");
            for(int i=0;i<itemObject.length(); i++){
                JSONObject objectInArray = itemObject.getJSONObject(i);
                String str = objectInArray.optString("tmFc", ""); // 값 존재 시 반환, 존재 하지 않을 시 기본값 반환
                // optString returns an empty string for items without tmFc, so those items are
                // dropped unless ann is empty too.
                if(str.equals(ann)) {
                    fetchedList.add(objectInArray);
                }
            }
            ArrayList<JSONObject> cleanedList = new ArrayList();
            for(int i = 0; i<fetchedList.size(); i++){
                JSONObject fetched = fetchedList.get(i);
                JSONObject cleaned = new JSONObject();
                // Keeps only title and tmSeq; getString throws if either is missing, which ends
                // the whole fetch.
                cleaned.put("title",fetched.getString("title")).put("tmSeq", fetched.getString("tmSeq"));
                cleanedList.add(cleaned);
            }
            ArrayList<JSONObject> alertsList = addEventCodes(cleanedList); //{title: xxxx, tmSeq: 123, ec: xxA}
            ArrayList<String> fetchedAlerts = new ArrayList();
            String fileLink;
            // Characters at index 2 through 5 of ann form the first part of each file name.
            String year = ann.substring(2, 6);
            for(int i=0; i<alertsList.size(); i++){
                JSONObject alert = alertsList.get(i);
                String tmSeq;
                // tmSeq is zero-padded to three digits for the first part of the name, so 7
                // becomes 007 and 42 becomes 042, while the unpadded value ends the name; an item
                // that got no ec throws at getString("ec").
                if(alert.getString("tmSeq").length() == 1){tmSeq = "00"+alert.getString("tmSeq");} else if(alert.getString("tmSeq").length() == 2){tmSeq = "0"+alert.getString("tmSeq");}
                else{tmSeq = alert.getString("tmSeq");}
                fileLink = "https://www.weather.go.kr/w/repositary/xml/wrn/xml/KR.W" + year
                        + tmSeq
                        + "_" + ann
                        + "_" + alert.getString("ec")
                        + "_" + alert.getString("tmSeq") + ".xml";
                fetchedAlerts.add(fetchUrl(fileLink));
            }

            // One ContentValues object is reused, and every key is overwritten on each pass, so no
            // value carries over between rows.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            for(int i=0; i<fetchedAlerts.size(); i++){
                Map map = parseXML(fetchedAlerts.get(i));
                JSONObject objectInArray = new JSONObject();
                objectInArray.put("title", map.get("headline"));
                // The body joins the description and the t2 area text under two numbered headings;
                // a key absent from the map appears as the text null.
                result = "1. Issued Time\n" + map.get("description") + "\r \n \r 2. Target Area\n" + map.get("t2");
                objectInArray.put("body", result);

                result = objectInArray.toString();
                // Each row gets seqno plus its one-based index, so seqno 100 with two alerts
                // stores 1001 and 1002; a later run for the same push hits the UNIQUE constraint
                // and stores nothing new.
                values.put("seqno", seqno+(String.valueOf(i+1)));
                values.put("message", result);
                values.put("ext", ext);
                values.put("senddate", senddate);
                values.put("regdate", strDt);
                values.put("readyn", "N");
                db.insert("TBL_EN_PUSH_MESSAGE", null, values);
            }
        } catch (JSONException e) {
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }
    /**
     * Runs fetchQuakeAlert on a new thread and joins it, so the caller waits until the download
     * and insert finish.
     */
    private static void fetchQuakeAlertAsync(String ann, String seqno, String ext, String senddate, String strDt, String year, String url, double magnitude) {
        Thread thread = new Thread(() -> fetchQuakeAlert(magnitude, url, year, seqno, ext, senddate, strDt));
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as fetchQuakeAlertAsync: join keeps the call synchronous, and an interrupt ends
     * only the wait, while the thread keeps running.
     */
    private static void fetchEnglishAlertsAsync(String ann, String seqno, String ext, String senddate, String strDt) {
        Thread thread = new Thread(() -> fetchEnglishAlerts(ann, seqno, ext, senddate, strDt));
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the document once and remembers the language of the latest info block; headline,
     * description and the values named t2 and t3 are taken only while that language is en-US. The
     * returned map holds only the keys that were found.
     */
    public static Map<String, String> parseXML(String result)  throws XmlPullParserException, IOException{
        String headline = "", description = "", t2="", t3 = "", languageText="";
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(result));
        Map<String, String> map = new HashMap<>();
        String tag, attrText;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
                // Expects language to be the first child of info, with one whitespace text node
                // before it; otherwise languageText keeps its earlier value.
                if("info".equals(tag)) {
                    parser.next(); // TEXT
                    parser.next(); // 다음 startTag
                    if("language".equals(parser.getName())){
                        languageText = parser.nextText();
                    }
                }
                if ("en-US".equals(languageText)) {
                    if ("headline".equals(tag)) {
                        headline = parser.nextText();
                        map.put("headline",headline);
                    } else if ("description".equals(tag)) {
                        description = parser.nextText();
                        map.put("description",description);
                    }
                    // A valueName element names the value that follows it; the two next calls move
                    // from its end tag past whitespace to the sibling start tag, where a value for
                    // t2 or t3 is read.
                    if ("valueName".equals(tag)) {
                        attrText = parser.nextText(); // valueName의 value
                        parser.next(); // TEXT
                        parser.next(); // 다음 startTag
                        tag = parser.getName();
                        if (("t2".equals(attrText) && "value".equals(tag))) {
                            // valueName이 t2(t3)이고 다음 태그가 value이면 그 태그의 text를 사용한다.
                            t2 = parser.nextText();
                            map.put("t2",t2);
                        } else if ("t3".equals(attrText) && "value".equals(tag)) {
                            t3 = parser.nextText();
                            map.put("t3",t3);
                        }
                    }
                }
            }
            eventType = parser.next();
        }
        return map;
    }
    /**
     * Reads the English headline and description from the value elements that follow the valueName
     * entries headline.en and description.en, and stores them as title and body; keys not found
     * are absent from the map.
     */
    public static Map<String, String> eqParseXML(String result)  throws XmlPullParserException, IOException{
        String headline, description;
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(result));
        Map<String, String> map = new HashMap<>();
        String tag, attrText;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("valueName".equals(tag)) {
                    attrText = parser.nextText(); // valueName의 value
                    if("headline.en".equals(attrText)){
                        // Skips the whitespace between valueName and its sibling; the tag name is
                        // read but not checked, so whatever element comes next supplies the text.
                        parser.next();
                        parser.next();
                        tag = parser.getName();
                        headline = parser.nextText();
                        map.put("title",headline);
                    } else if("description.en".equals(attrText)){
                        parser.next();
                        parser.next();
                        tag = parser.getName();
                        description = parser.nextText();
                        map.put("body",description);
                    }
                }
            }
            eventType = parser.next();
        }
        return map;
    }
}
