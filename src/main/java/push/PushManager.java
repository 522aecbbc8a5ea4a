/*
 * Connects app-facing calls to two things: local notifications fired by alarms, and the
 * PushManager2 push service. Local notifications are scheduled with AlarmManager as exact
 * RTC_WAKEUP broadcasts. They are recorded in a static map keyed by schedule id, which the
 * listing, rescheduling and cancel methods read, so rescheduling or cancelling an id needs an
 * earlier pushLocalSchedule for it. Many remote-push methods parse a JSON argument, register its
 * callback name with PushManager2 through setCurrentCallback, and then delegate a single call, so
 * the callback is set before that call runs.
 */
package push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push3.PushManager2;
import app.util.PushSettings;

public class PushManager {
	
	public static final int NOTI_SINGLE_INDEX = 9999;
	public static final String NOTI_TAG = "NOTIFICATION";
	
	/**
	 * Created on the first getInstance call. The constructor is private, so getInstance is the
	 * only way to obtain it.
	 */
	private static PushManager instance = null;
	
	/**
	 * This map is static and held only in memory, so entries last for the life of the process. It
	 * is keyed by scheduleId, and calling pushLocalSchedule again with the same id replaces the
	 * stored entry.
	 */
	private static HashMap<String, LocalNotification> pendingNotifications = new HashMap<String, LocalNotification>();
	
	private PushManager() { }
	
	public static PushManager getInstance() {
		if( instance == null ) {
			instance = new PushManager();
		}
		return instance;
	}
	
	//check push agent installed or not
	public String checkPushAgentInstalled(Context context) {
		// Converts the boolean check into the string YES or NO.
		return PushManager2.getInstance().isInstalledPushAgent(context) ? "YES" : "NO";
	}
	
	//install push agent
	public void installPushAgent(Context context) {
		PushManager2.getInstance().installPushAgent(context);
	}
		
	//init push server
	public void pushInit(Context context) {
		// Init failures are printed and not rethrown, so the caller is not told that init failed.
		try {
			PushManager2.getInstance().initPushServer(context);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//보류 중인 노티피케이션 목록을 전달
	public JSONArray pushLocalNotifications() {
		JSONArray jsonArray = new JSONArray();
		
		// Entries come out in HashMap order, not scheduling order. An entry whose jsonData does
		// not parse as a JSON object is printed and skipped, so the array can be shorter than the
		// map.
		Iterator<String> iter = pendingNotifications.keySet().iterator();
		while( iter.hasNext() ) {
			String key = iter.next();
			LocalNotification notification = pendingNotifications.get(key);
			
			String jsonData = notification.getJsonData();
			try {
				jsonArray.put(new JSONObject(jsonData));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonArray;
	}
	
	//노티피케이션 재예약
	public void pushLocalReSchedule(Context context, String key, String delayTime) {
		// delayTime is a count of milliseconds from now. A non-numeric string throws
		// NumberFormatException before any alarm or entry changes.
		int delay = Integer.parseInt(delayTime);
		
		// The key must already be in the map; otherwise get returns null and this line throws
		// NullPointerException. The stored Intent gives a PendingIntent that matches the earlier
		// one, so setExact replaces the old alarm rather than adding a second.
		Intent intent = pendingNotifications.get(key).getIntent();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		Calendar cal = Calendar.getInstance();
		// For example, a delayTime of 60000 sets the trigger one minute after the current
		// wall-clock time.
		cal.add(Calendar.MILLISECOND, delay);
		
		am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		
		// The entry stays with its new delay, so the re-armed alarm is still listed and can be
		// cancelled by key or by pushLocalScheduleCancelAll.
		pendingNotifications.get(key).setInterval(delay);
	}
	
	//노티피케이션 등록
	public void pushLocalSchedule(Context context, String scheduleId, String scheduleName, String title, String delayTime, String description, String action, String jsonData) {
		int delay = Integer.parseInt(delayTime);
		
		Class<?> serviceClass = null;
		try {
			// action is a plain class name resolved under the app's push package: with package p
			// and action A, the class loaded is p.push.A. If loading fails, the error is only
			// printed and serviceClass stays null.
			String className = context.getPackageName()+".push."+action;
			serviceClass = this.getClass().getClassLoader().loadClass(className);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The broadcast action the receiver sees when the alarm fires, prefixed with the package
		// name.
		String scheduledAction = context.getPackageName()+".LOCAL_MESSAGE_ARRIVED";
		
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), serviceClass);
		intent.setAction(scheduledAction);
		// The same jsonData is also stored in the map, which is where pushLocalNotifications reads
		// it from.
		intent.putExtra("JSON", jsonData);
		intent.putExtra("PSID", "");
		intent.setData(Uri.parse("local:" + scheduleId));
		
		if( PushSettings.higherVersion3dot1() ) {
			//중지된 앱에도 브로드캐스트가 전달되도록 설정
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		
		// PendingIntents are matched on action, component and data, not extras, and the request code
		// is always 0. The data names the scheduleId, so each schedule has its own PendingIntent.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, delay);
		
		// RTC_WAKEUP measures against wall-clock time and wakes the device. setExact asks for
		// delivery at that moment rather than within a batched window.
		am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		
		//지정된 시간이 지나면 지정된 action을 실행함
		pendingNotifications.put(scheduleId, new LocalNotification(intent, delay, jsonData));
	}
	
	//노티피케이션 취소
	public void pushLocalScheduleCancel(Context context, String scheduleId) {
		// scheduleId must be in the map. An unknown id makes get return null and throws
		// NullPointerException before the alarm or the map is touched.
		Intent intent = pendingNotifications.get(scheduleId).getIntent();
		
		// Rebuilding the PendingIntent from the stored Intent produces one that matches what was
		// given to setExact. That match is what lets AlarmManager.cancel find the alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		if (intent != null) {
		    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    am.cancel(pi);
		}
		
		// Once removed, the entry no longer appears in pushLocalNotifications and can no longer be
		// rescheduled or cancelled by id.
		pendingNotifications.remove(scheduleId);
	}
	
	/**
	 * Cancels the alarm for every recorded entry, then empties the map. Clearing happens only
	 * after the loop, so the map is not changed while its key iterator is in use.
	 */
	public void pushLocalScheduleCancelAll(Context context) {
		Iterator<String> iter = pendingNotifications.keySet().iterator();
		while( iter.hasNext() ) {
			String key = iter.next();
			Intent intent = pendingNotifications.get(key).getIntent();
			
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			
			if (intent != null) {
			    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			    am.cancel(pi);
			}
		}
		
		pendingNotifications.clear();
	}
	
	//모든 노티의 취소
	public void clear(Context context) {
		// This removes only notifications the app has already shown. Alarms still recorded in the
		// map stay armed and keep firing.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	//set badge number 
	public void setDeviceBadgeCount(Context context, String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		// badgeNo is used when both keys are present. If neither key exists, getString throws
		// JSONException. The value is passed on as a string without being parsed.
		String badgeNo = !jsonObj.has("badgeNo") ? jsonObj.getString("badge") : jsonObj.getString("badgeNo");
		
		PushManager2.getInstance().setDeviceBadgeCount(context, badgeNo);
	}
	
	//init badge number
	public void initBadgeNo(Context context, String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		// Uses the same badge key rule as setDeviceBadgeCount, but also requires a callback key,
		// and it is registered before initBadgeNo runs.
		String badgeNo = !jsonObj.has("badgeNo") ? jsonObj.getString("badge") : jsonObj.getString("badgeNo");
		String callback = jsonObj.getString("callback");
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().initBadgeNo(context, badgeNo);
	}
	
	//registration
	public void pushRegisterServiceAndUser(Context context, JSONObject jsonObj) {
		
		// optString returns an empty string for an absent key, so registration goes ahead even
		// without cuid, name or callback.
		String CUID   = jsonObj.optString("cuid");
		String NAME   = jsonObj.optString("name");
		String callback = jsonObj.optString("callback");
		
		//set push user informations
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().setUserInfo(context, CUID, NAME, "");
		PushManager2.getInstance().registerServiceAndUser(context, CUID, NAME);
	}

	//registration service
	public void pushRegisterService(Context context, JSONObject jsonObj) throws JSONException {
		
		// getString makes callback mandatory. The whole jsonObj is passed to server init and then
		// to service registration, in that order.
		String callback = jsonObj.getString("callback");
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().initPushServer(context, jsonObj);//register to push server
		PushManager2.getInstance().registerPushService(context, jsonObj);//register to push service
	}
	
	//unregistration service
	public void pushUnregisterService(Context context, JSONObject jsonObj) throws JSONException {
		
		// Stored user info is cleared before the unregister request is made.
		String callback = jsonObj.getString("callback");
		
		//remove user info
		removePushUserInfo(context);
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().unregisterPushService(context);
		
	}
	
	//user registration
	public void pushRegisterUser(Context context, JSONObject jsonObj) {
		
		// Follows the same steps as pushRegisterServiceAndUser, except the last call registers
		// only the user.
		String CUID   = jsonObj.optString("cuid");
		String NAME   = jsonObj.optString("name");
		String callback = jsonObj.optString("callback");
		
		//set push user informations
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().setUserInfo(context, CUID, NAME, "");
		PushManager2.getInstance().registerPushUser(context, CUID, NAME);
	}
	
	//push registration query
	public String getPushPSID(Context context) {
		return PushManager2.getInstance().getPushPsid(context);
	}
	
	//push user registrattion query
	public String getPushCUID(Context context) {
		return PushManager2.getInstance().getPushCuid(context);
	}
	
	//set user info
	public void setPushUserInfo(Context context, String cuid, String psid, String userInfo) {
		PushManager2.getInstance().setUserInfo(context, cuid, psid, userInfo);
	}
	
	//get user info
	public JSONObject getPushUserInfo(Context context) {
		return PushManager2.getInstance().getUserInfo(context);
	}
	
	//remove user info
	public void removePushUserInfo(Context context) {
		PushManager2.getInstance().removeUserInfo(context);
	}
	
	//set notification info
	public void setPushNotification(Context context, String json) {
		PushManager2.getInstance().setPushJsonData(context, json);
	}
	
	//get notification info
	public String getLastPushNotification(Context context) {
		return PushManager2.getInstance().getPushJsonData(context);
	}
	
	//has received notification
	public String hasPushNotification(Context context) {
		return PushManager2.getInstance().hasPushJsonData(context);
	}
	
	//remove notification info
	public void removePushNotification(Context context) {
		PushManager2.getInstance().removePushJsonData(context);
	}
	
	//send notification
	public void sendPushNotification(Context context, String toUserId, String toGroupId, String title, String message, String category, String callback) {
		//call back 함수 등록
		PushManager2.getInstance().setCurrentCallback(context, callback);
		
		Date today = new Date();
        // validdate is the current local time formatted as yyyy/MM/dd HH:mm:ss, for example
        // 2020/01/31 14:05:09.
        SimpleDateFormat nowDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String validdate = nowDateTime.format(today);
        
        String recver = toUserId;
        // With no toUserId, the CLIENT_UID from stored user info is used instead. If that key is
        // missing, the error is printed and recver keeps the empty or null toUserId.
        if( TextUtils.isEmpty(toUserId) ) {
        	JSONObject objUserInfo = getPushUserInfo(context);
        	try {
				recver = objUserInfo.getString("CLIENT_UID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		// The app's package name goes in the second argument, after the recipient.
		PushManager2.getInstance().sendPushMessage(context, recver, context.getPackageName(), toGroupId, "alert.aif", validdate, "E", "device-android", message, "3", "N", title, category);
	}
	
	//send message read confirm to server 
	public void sendMessageReadConfirm(Context context, String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		// Both notification and callback are required; a missing key throws JSONException before
		// PushManager2 is called.
		String notification = jsonObj.getString("notification");
		String callback = jsonObj.getString("callback");
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().pushMessageReadConfirm(context, notification);
	}
	
	//send message receive confirm to server
	public void sendMessageReceiveConfirm(Context context, String jsonMsg, String callback) {
		// Failures are printed and not rethrown, unlike sendMessageReadConfirm, which lets
		// JSONException reach the caller.
		try {
			PushManager2.getInstance().pushMessageReceiveConfirm(context, jsonMsg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//user group registration
	public void registerUserGroup(Context context, String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		// groupSeq and callback are both required; a missing key throws JSONException before any
		// PushManager2 call.
		String groupId = jsonObj.getString("groupSeq");
		String callback = jsonObj.getString("callback");
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().registerUserGroup(context, groupId);
	}
	
	//user group deregistration
	public void unregisterUserGroup(Context context, String jsonStr) throws JSONException {
		// Mirrors registerUserGroup and requires the same keys.
		JSONObject jsonObj = new JSONObject(jsonStr);
		String groupId = jsonObj.getString("groupSeq");
		String callback = jsonObj.getString("callback");
		
		PushManager2.getInstance().setCurrentCallback(context, callback);
		PushManager2.getInstance().unregisterUserGroup(context, groupId);
	}
}
