/*
 * Holds one error record that is stored as a JSON file through FileStore. A new entry stamps the
 * current time in seconds and derives its file name from it, while the File constructor reads an
 * existing file back by name. save writes the JSON built by getParameters only when isValid holds,
 * clear deletes the file by the same name, and compareTo orders newer entries first.
 */
package app.errorlog;

import app.storage.FileStore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorLogEntry {

	private Long timestamp = null;
	private String message = null;

	private String fileName = null;

	public ErrorLogEntry(String message){
		// The time is in whole seconds, so two entries created within the same second share one
		// file name.
		this.timestamp = System.currentTimeMillis() / 1000;
		this.message = message;
		this.fileName = new StringBuffer().append("error_log_").append(this.timestamp).append(".json").toString();
	}

	public ErrorLogEntry(File f) {
		this.fileName = f.getName();
		JSONObject data = FileStore.readFile(fileName, true);
		if(data != null){
			// After a successful read, timestamp defaults to 0 and is never null, so isValid then
			// rests on the message alone; if the read returns null, both fields stay null.
			timestamp = data.optLong("timestamp", 0);
			message = data.optString("error_message", null);
		}
	}

	public void clear() {
		FileStore.deleteFile(fileName);
	}

	/**
	 * A null timestamp on this side sorts first, and the rest run in descending order: this=200
	 * and other=100 gives 100.compareTo(200) = -1, so this comes first.
	 */
	public int compareTo(ErrorLogEntry errorLogEntry) {
		if(this.timestamp == null){
			return -1;
		}
		if(errorLogEntry.timestamp == null){
			return 1;
		}
		return errorLogEntry.timestamp.compareTo(this.timestamp);  	// 최신것부터 정렬되도록
	}

	public JSONObject getParameters() {
		JSONObject data = new JSONObject();
		try{
			if(this.timestamp != null){
				data.put("timestamp", this.timestamp);
			}
			data.put("error_message", this.message);
		} catch (JSONException e) {
			// A put failure yields null, and toString passes that null on.
			data = null;
		}
		return data;
	}

	public boolean isValid() {
		return (this.message != null) && (this.timestamp != null);
	}

	public void save() {
		if(isValid()){
			FileStore.writeFile(fileName, toString());
		}
	}

	@Override
	public String toString() {
		JSONObject data = getParameters();
		if(data == null){
			return null;
		}
		return data.toString();
	}


}
