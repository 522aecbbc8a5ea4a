/*
 * Drives the page's local-database bridge calls on a started web screen and checks the exact JSON
 * each call returns. The first test creates weather.db with the older wnLocalDb calls and writes
 * rows through both the old SQL call and wn2DbExecute. It reads them back through the two wn2
 * execute calls, then closes, reopens and deletes the database, and checks that later calls on it
 * fail. The second test shows that a failing statement answers FAIL with the database's own
 * message, and that a multiple batch is undone as a whole. Each test's calls share one activity
 * and one database file, so they must run in the order written.
 */
package m.client.library.addon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's local database, through the DB addon that the config lists: the old wnLocalDb calls
 * and the wn2 ones.
 */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceDBTest {
    /**
     * The bare success answer; calls that also return rows or paths add keys to it, so those
     * answers are checked field by field instead.
     */
    private static final String OK = "{\"status\":\"SUCCESS\"}";

    /**
     * JUnit makes a new instance per test, so each test gets its own web screen, and every bridge
     * call goes through it.
     */
    private final BaseActivity web = AppRun.startWebScreen();

    /**
     * Puts the SQL first and its bound values after it in order, e.g. statement("INSERT INTO
     * favourite VALUES (?, ?, ?)", "a", 21.5, 1) gives the array of the SQL text, "a", 21.5 and 1.
     */
    private static String statement(String sql, Object... values) {
        JSONArray statement = new JSONArray().put(sql);
        for (Object value : values) statement.put(value);
        return statement.toString();
    }

    /**
     * sql may be plain text or a JSONArray built by statement; put stores the array as an array,
     * so the call receives a bound statement rather than its text.
     */
    private String oldSql(Object sql) throws Exception {
        return AppRun.call(web, "wnLocalDbExecuteSql", new JSONObject().put("db_name", "weather.db").put("sql", sql).toString());
    }

    /**
     * Takes keys and values in alternating order, so the arguments need an even count with a
     * String at every even index; an odd count throws ArrayIndexOutOfBoundsException. The answer
     * is parsed so callers can compare its whole text or read single fields.
     */
    private JSONObject wn2(String method, Object... keysAndValues) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(AppRun.call(web, method, args.toString()));
    }

    @Test
    public void thePageKeepsRowsAndReadsThemBack() throws Exception {
        // Unlike the wn2 calls, wnLocalDbCreate takes the bare database name rather than a JSON
        // object.
        assertEquals(OK, AppRun.call(web, "wnLocalDbCreate", "weather.db"));
        assertEquals(OK, oldSql("CREATE TABLE favourite (area TEXT, temp REAL, rank INTEGER)"));
        assertEquals(OK, oldSql(new JSONArray(statement("INSERT INTO favourite VALUES (?, ?, ?)", "서울 종로구", 21.5, 1))));
        // With multiple Y, sql holds an array of statements. The second binds a quote and a
        // semicolon as a value, and JSON null for temp, which the later IS NULL query relies on
        // finding.
        assertEquals(OK, wn2("wn2DbExecute", "path", "weather.db", "multiple", "Y", "sql", new JSONArray()
                .put(new JSONArray(statement("INSERT INTO favourite VALUES (?, ?, ?)", "부산 해운대구", 24, 2)))
                .put(new JSONArray(statement("INSERT INTO favourite VALUES (?, ?, ?)", "it's; quoted", JSONObject.NULL, 3)))).toString());

        JSONObject read = wn2("wn2DbExecute", "path", "weather.db", "multiple", "N",
                "sql", new JSONArray(statement("SELECT area, temp FROM favourite WHERE rank <= ? ORDER BY rank", 2)));
        // Only ranks 1 and 2 pass the bound limit of 2, ordered by rank, and the row keys are the
        // selected column names.
        assertEquals("{\"status\":\"SUCCESS\",\"rows\":[{\"area\":\"서울 종로구\",\"temp\":21.5},{\"area\":\"부산 해운대구\",\"temp\":24}]}",
                read.toString());
        // This call takes plain SQL text; only the row bound with a null temp matches, and its
        // area shows the quoted text was kept intact.
        JSONObject all = wn2("wn2LocalDbExecuteSql", "path", "weather.db", "sql", "SELECT * FROM favourite WHERE temp IS NULL");
        assertEquals("it's; quoted", all.getJSONArray("rows").getJSONObject(0).getString("area"));
        assertEquals(OK, AppRun.call(web, "wnLocalDbClose", "weather.db"));

        // Taken before the delete, so the existence check at the end looks at the same file whose
        // path wn2DbOpen reports.
        File file = web.getDatabasePath("weather.db");
        JSONObject opened = wn2("wn2DbOpen", "path", "weather.db");
        assertEquals("SUCCESS", opened.getString("status"));
        assertEquals(file.getAbsolutePath(), opened.getString("path"));
        // The alias is the name without its .db ending, while name keeps it.
        assertEquals("weather", opened.getString("alias"));
        assertEquals("weather.db", opened.getString("name"));
        assertEquals("SUCCESS", wn2("wn2LocalDbClose", "path", "weather.db").getString("status"));
        assertEquals("SUCCESS", wn2("wn2DbDelete", "path", "weather.db").getString("status"));
        // Deleting removes the file itself, not only the open handle.
        assertFalse(file.exists());

        // Opening does not create a missing database: it fails, and the error names the database.
        JSONObject gone = wn2("wn2LocalDbOpen", "path", "weather.db");
        assertEquals("FAIL", gone.getString("status"));
        assertEquals("no database weather.db", gone.getString("error"));
        // Deleting a database that is already gone answers with a bare FAIL.
        assertEquals("{\"status\":\"FAIL\"}", AppRun.call(web, "wnLocalDbDelete", "weather.db"));
    }

    @Test
    public void aFailingStatementAnswersWithItsError() throws Exception {
        assertEquals("SUCCESS", wn2("wn2LocalDbCreate", "path", "errors.db").getString("status"));

        // With multiple N a plain SQL string is accepted too. The error starts with the database's
        // own message, so only that prefix is checked.
        JSONObject failed = wn2("wn2DbExecute", "path", "errors.db", "multiple", "N", "sql", "INSERT INTO nowhere VALUES (1)");
        assertEquals("FAIL", failed.getString("status"));
        assertTrue(failed.getString("error"), failed.getString("error").startsWith("no such table: nowhere"));

        // several statements take effect together or not at all
        failed = wn2("wn2DbExecute", "path", "errors.db", "multiple", "Y",
                "sql", "CREATE TABLE t (a); INSERT INTO t VALUES (1); INSERT INTO nowhere VALUES (2)");
        assertEquals("FAIL", failed.getString("status"));
        // Table t does not exist here, which shows that the CREATE in the failed batch was undone
        // along with the inserts.
        assertEquals("FAIL", wn2("wn2DbExecute", "path", "errors.db", "multiple", "N", "sql", "SELECT * FROM t").getString("status"));

        // Even SELECT 1 fails when the multiple key is left out, so every wn2DbExecute call needs
        // it.
        assertEquals("{\"status\":\"FAIL\"}", AppRun.call(web, "wn2DbExecute", "{\"path\":\"errors.db\",\"sql\":\"SELECT 1\"}"));
        assertEquals("SUCCESS", wn2("wn2LocalDbDelete", "path", "errors.db").getString("status"));
    }
}
