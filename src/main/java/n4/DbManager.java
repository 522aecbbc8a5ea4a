/*
 * Keeps one static map from absolute file path to open SQLiteDatabase handle, shared by every
 * caller and guarded by the class lock, since each public method is synchronized. CreateDb or
 * OpenDb must put a handle in the map before ExecuteSql or ExecuteSqlMultiple can use it, and
 * CloseDb and DeleteDb take it out again. Database-level calls answer with a DbResult built by
 * result(), while statement calls answer with a JSONObject from run() or fail(). A batch is split
 * by statements(), and run() then binds values and either executes the statement or reads its
 * rows.
 */
package n4;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's local SQLite databases, kept open by file path. A database is named by a path: an
 * absolute one, or a name among the app's databases.
 *
 * A statement is SQL text, or a JSON array of the SQL text with '?' marks and then its values,
 * e.g. ["INSERT INTO t(name, temp) VALUES (?, ?)", "Seoul", 21.5]. A query answers
 * {"status":"SUCCESS","rows":[{column: value, ...}, ...]}, any other statement
 * {"status":"SUCCESS"}, and a failure {"status":"FAIL","error":"..."}.
 */
public class DbManager {
    private static final String SUCCESS = "SUCCESS";
    private static final String FAIL = "FAIL";

    /**
     * Keyed by the resolved file's absolute path, so a bare name and its full path reach the same
     * handle, and a second open of one file reuses the entry.
     */
    private static final HashMap<String, SQLiteDatabase> openDbs = new HashMap<String, SQLiteDatabase>();

    /**
     * A path starting with the separator is used as it is; anything else, such as "weather.db",
     * resolves inside the app's database directory.
     */
    private static File file(Context context, String path) {
        return path.startsWith(File.separator) ? new File(path) : context.getDatabasePath(path);
    }

    /**
     * An error gives FAIL with only source and error set. Otherwise the alias drops the last
     * extension, so "data.v1.db" gives "data.v1", while ".db" keeps its whole name because dot
     * must be above 0.
     */
    private static DbResult result(String source, File file, String error) {
        if (error != null) {
            return new DbResult(FAIL, null, null, source, null, error);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return new DbResult(SUCCESS, file.getAbsolutePath(), dot > 0 ? name.substring(0, dot) : name, source, name, null);
    }

    /** Opens the database, made when it doesn't exist yet. */
    public static synchronized DbResult CreateDb(Context context, String path) {
        return open(context, path, true);
    }

    /** Opens a database that exists. */
    public static synchronized DbResult OpenDb(Context context, String path) {
        return open(context, path, false);
    }

    private static DbResult open(Context context, String path, boolean create) {
        if (path == null || path.length() == 0) return result(path, null, "no database path");
        try {
            File file = file(context, path);
            // Only a path not yet in the map is opened, so repeated opens add no handles. OpenDb
            // refuses a missing file; CreateDb makes the parent directories and lets
            // openOrCreateDatabase make the file.
            if (!openDbs.containsKey(file.getAbsolutePath())) {
                if (!create && !file.exists()) return result(path, null, "no database " + path);
                file.getParentFile().mkdirs();
                openDbs.put(file.getAbsolutePath(), SQLiteDatabase.openOrCreateDatabase(file, null));
            }
            return result(path, file, null);
        } catch (Exception e) {
            return result(path, null, String.valueOf(e.getMessage()));
        }
    }

    public static synchronized DbResult CloseDb(Context context, String path) {
        if (path == null || path.length() == 0) return result(path, null, "no database path");
        File file = file(context, path);
        // Removing the handle first means a later ExecuteSql on this path answers "database not
        // open".
        SQLiteDatabase db = openDbs.remove(file.getAbsolutePath());
        if (db == null) return result(path, null, "database not open: " + path);
        db.close();
        return result(path, file, null);
    }

    /** Closes the database when it is open, and deletes its file. */
    public static synchronized DbResult DeleteDb(Context context, String path) {
        if (path == null || path.length() == 0) return result(path, null, "no database path");
        File file = file(context, path);
        SQLiteDatabase db = openDbs.remove(file.getAbsolutePath());
        if (db != null) db.close();
        // A false result from the delete is reported as a missing database, even though any open
        // handle has already been closed above.
        if (!SQLiteDatabase.deleteDatabase(file)) return result(path, null, "no database " + path);
        return result(path, file, null);
    }

    /** Runs one statement on an open database. */
    public static synchronized JSONObject ExecuteSql(Context context, String path, String sql) {
        SQLiteDatabase db = openDbs.get(file(context, path).getAbsolutePath());
        if (db == null) return fail("database not open: " + path);
        try {
            return run(db, sql);
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    /**
     * Runs several statements, SQL text separated by ';' or a JSON array of statements, in one
     * transaction, and answers as the last one does; when one fails, none takes effect.
     */
    public static synchronized JSONObject ExecuteSqlMultiple(Context context, String path, String sqlText) {
        SQLiteDatabase db = openDbs.get(file(context, path).getAbsolutePath());
        if (db == null) return fail("database not open: " + path);
        // All statements share one transaction. setTransactionSuccessful is reached only after
        // every statement has run, so endTransaction in finally either commits all of them or
        // rolls all of them back.
        db.beginTransaction();
        try {
            // A batch with no statements, such as "  ;  ", keeps this FAIL answer but still
            // commits its empty transaction.
            JSONObject answer = fail("no statement");
            for (String sql : statements(sqlText)) {
                answer = run(db, sql);
            }
            db.setTransactionSuccessful();
            return answer;
        } catch (Exception e) {
            return fail(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private static List<String> statements(String sqlText) throws JSONException {
        List<String> list = new ArrayList<String>();
        // A batch starting with '[' is parsed as a JSON array, and each item, read with getString,
        // becomes one statement.
        if (sqlText.trim().startsWith("[")) {
            JSONArray array = new JSONArray(sqlText);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } else {
            // Blank pieces, such as the one after a trailing ';', are dropped.
            for (String sql : sqlText.split(";")) {
                if (sql.trim().length() > 0) list.add(sql);
            }
        }
        return list;
    }

    private static JSONObject run(SQLiteDatabase db, String statement) throws JSONException {
        String sql = statement;
        Object[] values = new Object[0];
        // In the array form, item 0 is the SQL and the rest fill its '?' marks in order, with JSON
        // null becoming SQL NULL; ["SELECT * FROM t WHERE temp > ?", 20] gives values {20}.
        if (statement.trim().startsWith("[")) {
            JSONArray array = new JSONArray(statement);
            sql = array.getString(0);
            values = new Object[array.length() - 1];
            for (int i = 1; i < array.length(); i++) {
                values[i - 1] = array.isNull(i) ? null : array.get(i);
            }
        }
        JSONObject answer = new JSONObject().put("status", SUCCESS);
        // A statement that is not a SELECT goes to execSQL with the values as bind arguments and
        // answers with the status alone.
        if (DatabaseUtils.getSqlStatementType(sql) != DatabaseUtils.STATEMENT_SELECT) {
            db.execSQL(sql, values);
            return answer;
        }
        // rawQuery binds only strings, so each value goes through String.valueOf, turning 21.5
        // into "21.5"; a null value stays null.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        JSONArray rows = new JSONArray();
        // try-with-resources closes the cursor even when building a row throws.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // NULL maps to JSONObject.NULL, INTEGER to a long and FLOAT to a double; any
                    // other type is read as a string.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: row.put(cursor.getColumnName(i), JSONObject.NULL); break;
                        case Cursor.FIELD_TYPE_INTEGER: row.put(cursor.getColumnName(i), cursor.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
                        default: row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
        }
        return answer.put("rows", rows);
    }

    /**
     * A null error text becomes "null" through String.valueOf.
     */
    private static JSONObject fail(String error) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", FAIL).put("error", String.valueOf(error));
        } catch (JSONException e) {
            // the keys and values are plain strings
        }
        return answer;
    }
}
