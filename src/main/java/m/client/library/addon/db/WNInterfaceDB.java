/*
 * Bridge methods called from a WebView open, create, close and delete local databases and run SQL
 * through DbManager, each returning a JSON string to the calling page. The wnLocalDb* methods take
 * a database name and store DbManager's return value under "status". The wn2* methods take a JSON
 * string whose "path" names the database, and they expand a DbResult into status plus path, alias,
 * source and name on success, or into error otherwise. The execute methods read the database and
 * "sql" from JSON and return DbManager's result object, or setResultString("FAIL") when the input
 * JSON is malformed. Every call passes callerObject, inherited from WebNativeInterface.
 */
package m.client.library.addon.db;

import android.text.TextUtils;
import android.webkit.WebView;

import k4.Logger;
import k4.Logger2;

import m.client.android.library.core.control.WebNativeInterface;
import m.client.android.library.core.view.AbstractActivity;

import n4.DbManager;
import n4.DbResult;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceDB extends WebNativeInterface {
	String version = "version  \t\t[ 2.1.4.5 ]";
	String releaseDate = "release_date \t[ 2020.09.02 ]";
	String appName = "name\t\t\t[ addon DB]";

	public WNInterfaceDB(AbstractActivity context, WebView webView) {
		super(context, webView);
		// versionLogged is static, so the three banner lines are written once per process, not
		// once per bridge instance.
		if(!versionLogged) {
			Logger.w(version);
			Logger.w(releaseDate);
			Logger.w(appName);
			versionLogged = true;
		}
	}
	
	private static boolean versionLogged;

	public String wnLocalDbClose(String dbName) {
	    JSONObject resultStringJson = new JSONObject();
        try {
            // Whatever DbManager.CloseDb returns is stored under "status" unchanged; the create,
            // delete and open methods below repeat this pattern.
            resultStringJson.put("status", DbManager.CloseDb(callerObject, dbName));
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
        return resultStringJson.toString();
	}
	
	public String wnLocalDbCreate(String dbName) {
        JSONObject resultStringJson = new JSONObject();
        try {
            resultStringJson.put("status", DbManager.CreateDb(callerObject, dbName));
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
        return resultStringJson.toString();
	}
	
	public String wnLocalDbDelete(String dbName) {
        JSONObject resultStringJson = new JSONObject();
        try {
            resultStringJson.put("status", DbManager.DeleteDb(callerObject, dbName));
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
        return resultStringJson.toString();
	}
	
	public String wnLocalDbExecuteSql(String sql) {
		JSONObject resultJSON = null;

		try {
            // The input must be a JSON object with string fields "db_name" and "sql", e.g.
            // {"db_name":"app.db","sql":"SELECT 1"}; a parse error or a missing field jumps to the
            // FAIL result without reaching DbManager.
            JSONObject sqlJSON = new JSONObject(sql);
            String dbName = sqlJSON.getString("db_name");
            String sqlStr = sqlJSON.getString("sql");
            resultJSON = DbManager.ExecuteSql(callerObject, dbName, sqlStr);
        } catch (JSONException e) {
            Logger2.printTrace(e);
            return setResultString("FAIL");
        }
        // The object DbManager returns is serialized directly, so the reply's shape comes from
        // DbManager, not from this method.
        return resultJSON.toString();
	}
	
	public String wnLocalDbOpen(String dbName) {
        JSONObject resultStringJson = new JSONObject();
        try {
            // Same single-name pattern as wnLocalDbClose, calling OpenDb.
            resultStringJson.put("status", DbManager.OpenDb(callerObject, dbName));
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
        return resultStringJson.toString();
	}
	
	public String wn2DbClose(String jsonStr) {
	    JSONObject resultStringJson = new JSONObject();
	    
	    try {
	        String dbPath = "";
	        // Empty or null input skips parsing and sends "" as the path to DbManager. A non-empty
	        // string lacking "path" throws before anything is put, so "{}" comes back.
	        if (!TextUtils.isEmpty(jsonStr)) {
	            JSONObject params = new JSONObject(jsonStr);
	            dbPath = params.getString("path");
	        }
	        DbResult result = DbManager.CloseDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        // Success means an exact match with "SUCCESS"; any other status, including a different
	        // letter case, takes the error branch.
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
	    } catch (JSONException e) {
	        Logger2.printTrace(e);
	    }
	    return resultStringJson.toString();
	}

	public String wn2DbCreate(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
			// Same path parsing and result mapping as wn2DbClose, with CreateDb in place of
			// CloseDb.
			DbResult result = DbManager.CreateDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());

	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}

	public String wn2DbDelete(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
	        // Same flow as wn2DbClose, calling DeleteDb; the success branch echoes the path,
	        // alias, source and name from the returned DbResult.
	        DbResult result = DbManager.DeleteDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}

	public String wn2DbExecute(String sql) {
		JSONObject resultJSON = null;

		try {
            JSONObject sqlJSON = new JSONObject(sql);
            String dbPath = sqlJSON.getString("path");
            String sqlStr = sqlJSON.getString("sql");
            // "multiple" is required, and its absence yields FAIL. Only the exact value "N" goes
            // to ExecuteSql; "Y", "n" or any other string goes to ExecuteSqlMultiple.
            String typeStr = sqlJSON.getString("multiple");

	        if ("N".equals(typeStr)) {
				resultJSON = DbManager.ExecuteSql(callerObject, dbPath, sqlStr);
			} else {
				resultJSON = DbManager.ExecuteSqlMultiple(callerObject, dbPath, sqlStr);
			}
        } catch (JSONException e) {
            Logger2.printTrace(e);
            return setResultString("FAIL");
        }
        return resultJSON.toString();
	}

	public String wn2DbOpen(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
	        // Same flow as wn2DbClose, calling OpenDb.
	        DbResult result = DbManager.OpenDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}

	public String wn2LocalDbClose(String jsonStr) {
	    JSONObject resultStringJson = new JSONObject();
	    
	    try {
	        String dbPath = "";
	        if (!TextUtils.isEmpty(jsonStr)) {
	            JSONObject params = new JSONObject(jsonStr);
	            dbPath = params.getString("path");
	        }
	        // Behaves exactly like wn2DbClose: same input key, same DbManager call and same result
	        // fields.
	        DbResult result = DbManager.CloseDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
	    } catch (JSONException e) {
	        Logger2.printTrace(e);
	    }
	    return resultStringJson.toString();
	}

	public String wn2LocalDbCreate(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
			// Mirrors wn2DbCreate exactly.
			DbResult result = DbManager.CreateDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());

	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}

	public String wn2LocalDbDelete(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
	        // Mirrors wn2DbDelete exactly.
	        DbResult result = DbManager.DeleteDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}

	public String wn2LocalDbExecuteSql(String sql) {
		JSONObject resultJSON = null;

		try {
            JSONObject sqlJSON = new JSONObject(sql);
            // Unlike wn2DbExecute, this reads no "multiple" field and always goes to ExecuteSql;
            // the input needs only "path" and "sql", e.g. {"path":"app.db","sql":"DELETE FROM t"}.
            String dbPath = sqlJSON.getString("path");
            String sqlStr = sqlJSON.getString("sql");
            
            resultJSON = DbManager.ExecuteSql(callerObject, dbPath, sqlStr);
        } catch (JSONException e) {
            Logger2.printTrace(e);
            return setResultString("FAIL");
        }
        return resultJSON.toString();
	}

	public String wn2LocalDbOpen(String jsonStr) {
		JSONObject resultStringJson = new JSONObject();

		try {
			String dbPath = "";
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject params = new JSONObject(jsonStr);
				dbPath = params.getString("path");
			}
	        // Mirrors wn2DbOpen exactly.
	        DbResult result = DbManager.OpenDb(callerObject, dbPath);
	        resultStringJson.put("status", result.getStatus());
	        
	        if (result.getStatus().equals("SUCCESS")) {
	        	resultStringJson.put("path", result.getPath());
	        	resultStringJson.put("alias", result.getAlias());
	        	resultStringJson.put("source", result.getSource());
	        	resultStringJson.put("name", result.getName());
	        } else {
	        	resultStringJson.put("error", result.getError());
	        }
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return resultStringJson.toString();
	}
}
