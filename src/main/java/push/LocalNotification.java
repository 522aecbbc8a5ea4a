/*
 * Holds one scheduled local notification: the Intent the alarm broadcasts, the delay in
 * milliseconds it was last scheduled with, and the JSON payload that PushManager returns when it
 * lists pending notifications.
 */
package push;

import android.content.Intent;

public class LocalNotification {
	
	private Intent intent;
	private long interval;
	private String jsonData;
	
	public LocalNotification(Intent intent, long interval, String jsonData) {
		this.intent = intent;
		this.interval = interval;
		this.jsonData = jsonData;
	}
	
	//getter
	public Intent getIntent() { return this.intent; }
	public long getInterval() { return this.interval; }
	public String getJsonData() { return this.jsonData; }
	
	//setter
	public void setIntent(Intent intent) { this.intent = intent; }
	public void setInterval(long interval) { this.interval = interval; }
	public void setJsonData(String jsonData) { this.jsonData = jsonData; }
	
}
