/*
 * Handles incoming FCM messages and token refreshes for the push library through a lazily created
 * shared instance. messageReceived drops messages that PushSettings does not recognize, logs their
 * fields, and takes the "message" data and a message id from the collapse key or the SEQNO field.
 * It passes both to deliverPayload. On the main thread, deliverPayload either decrypts a regular
 * JSON payload and broadcasts it as ".GCM_MESSAGE_ARRIVED", or treats a "DOZ_DUMMY" payload as a
 * wake-up: it sets alarms, holds the screen lock and restarts UPNSConnectService after timed
 * delays.
 */
package app.push3;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import m.client.push.library.receiver.UpnsActionReceiver;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.UPNSConnectService;
import m.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CipherStore;
import app.util.PushSettings;
import app.common.DebugLog;
import app.common.PushConfig;
import app.common.PushLog;
import app.crypto.AesDecryptor;

public class PushMessageHandler {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	static PushMessageHandler instance;
		
	public void newToken( Context context ) {
		PushSettings.newToken( context );
	}
	
	public void messageReceived( Context context, RemoteMessage message) {
		// A message that isMPush rejects is dropped before any config is loaded or anything is
		// logged.
		if(PushSettings.isMPush(message) == false ) {
			PushLog.i("is MPush : false");
			return ;
		}
		PushConfig config = PushManager.getInstance().getPushConfigInfo(context);

		// The config may be null; file logging is switched on only when a loaded config asks for
		// it.
		if(config != null) {
			if(config.getIsFileLog()) {
				DebugLog.setUseFileLogging(context, "Y", true);
			}
		}
		
		if ( message != null ){
			// Logging is wrapped in its own try, so a getter that throws does not stop delivery.
			try {
				DebugLog.i("onMessageReceived", "data : " + message.getData().toString());
				DebugLog.i("onMessageReceived", "collapsekey : " + message.getCollapseKey());
				DebugLog.i("onMessageReceived", "from : " + message.getFrom());
				DebugLog.i("onMessageReceived", "messageid : " + message.getMessageId());
				DebugLog.i("onMessageReceived", "msg type : " + message.getMessageType());
				DebugLog.i("onMessageReceived", "getTo : " + message.getTo());
				DebugLog.i("onMessageReceived", "sentTime : " + message.getSentTime());
				DebugLog.i("onMessageReceived", " Ttl : " + message.getTtl());
			}catch (Exception e) {
				PushLog.e("messsge is null");
			}
			
			String msg = message.getData().get("message");
			try {
				// A non-empty message without the marker is parsed only to pretty-print it. A
				// message with the marker is logged as it is. An empty or missing message becomes
				// "DOZ_DUMMY", so it is still handled as a doze wake-up.
				if (TextUtils.isEmpty(msg) == false && msg.contains("DOZ_DUMMY") == false) {
					JSONObject jsonobj = new JSONObject(msg);
					DebugLog.i("onMessageReceived", jsonobj.toString(1));
				} else if (TextUtils.isEmpty(msg) == false) {
					DebugLog.i("onMessageReceived", msg);
				} else {
					msg = "DOZ_DUMMY";
				}
			} catch (JSONException e) {
				// A message that is not valid JSON is only logged here and is still delivered
				// below.
				DebugLog.i("onMessageReceived",
						(TextUtils.isEmpty(msg)) ? "data is null" : msg.toString());
			}
			// After the fallback above, msg cannot be empty here, so every recognized message
			// reaches deliverPayload.
			if (TextUtils.isEmpty(msg) == false) {
				// The id is the collapse key, or the SEQNO data field when the collapse key is
				// empty or null. If getCollapseKey throws, messageid stays "0", which is not
				// empty, so SEQNO is not tried.
				String messageid = "0";
				try {
					messageid = message.getCollapseKey();
				} catch (Exception e) {
				}
				if (TextUtils.isEmpty(messageid)) {
					try {
						messageid = message.getData().get("SEQNO");
					} catch (Exception e) {
					}
				}
				deliverPayload(context, msg, messageid);
			}
		}
	}

	/**
	 * App task가 제거되었을 때 GCMIntentService를 다시 시작한다.
	 * 
	 * @param context
	 */
	public void taskRemoved (Context context, Intent intent) {
		PushLog.e(" app is kill");
		// setComponent changes the caller's intent and returns that same object, so the given
		// intent itself is retargeted at GCMIntentService in this package.
		Intent pushServiceIntent = intent.setComponent(new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName()));
		context.startService(pushServiceIntent);
	}

	private void deliverPayload( final Context context, final String payload, final String messageid ) {
		DebugLog.i("notificatoin", payload);
		
		// The work is posted to the main looper, so the Handlers created inside with no argument
		// also run on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(payload)) {

						DebugLog.d("GCMIntentService", "JsonString::: " + payload);
						return;
					}

					// Any payload that contains the marker anywhere, even inside JSON, takes the
					// doze path.
					final boolean isDoze = payload.contains("DOZ_DUMMY");
					final Intent broadcastIntent;
					final JSONObject payloadobj;

					if (isDoze) {
						PushLog.i("UPNS START : true");
						// UPNS_STOP is cleared before the duplicate check, so even a repeated doze
						// message switches UPNS back on.
						PushSettings.setBoolToStorage("UPNS_STOP", false, context);

                        if(PushSettings.isSavedSeqNos(context, messageid))
                        {
                            PushLog.i("UPNS is already received ");
                            return;
                        }
						DebugLog.d("GCM IntentService", "[IntentService] DOZ_DUMMY received.");
					} else {
						/**
						 * FCM 멀티 발송 처리 
						 * Filters out a duplicate push by its sequence number.
						 */
						if (PushSettings.isSavedFCMSeqNos(context, messageid)) {
							DebugLog.d("fcm multi push",
									"============== multiple fcm message seqno [ "
											+ messageid + "] exception =============");
							return;
						}
						// The id is saved before parsing, so a payload that then fails to parse is
						// still counted as seen when the same id arrives again.
						PushSettings.setFCMSeqNos(context, messageid);
						payloadobj = new JSONObject(payload);

						// "aps" holds the alert and "mps" holds the "enc" mode and the "ext" text;
						// decrypted values replace these fields in place.
						final JSONObject aps = payloadobj.optJSONObject("aps");
						final JSONObject msgobj = payloadobj.optJSONObject("mps");
						msgobj.optString("appid");

						broadcastIntent = new Intent(context.getPackageName() + ".GCM_MESSAGE_ARRIVED");

						// "PBK" decrypts with a key read from CipherStore, "PVK" uses the stored
						// token as the key, and any other value leaves the payload as received.
						String ecc = PushSettings.getJsonString(msgobj, "enc", "");
						if (ecc.equals("PBK")) {
							String apstext = PushSettings.getJsonString(aps, "alert", "");
							String msgtext = PushSettings.getJsonString(msgobj, "ext", "");
							String encKeyStr = "";
							String decryptToken = "";
							try {
								CipherStore cipherStore = CipherStore.getInstance(context);
								encKeyStr = cipherStore.decrypt(cipherStore.getkey());
								// A 16-character key is repeated to make 32 characters; a key of
								// any other length is used as it is.
								if (encKeyStr.length() == 16) {
									encKeyStr = encKeyStr + encKeyStr;
								}
							} catch (Exception e) {

							}
							// Alert and ext are decrypted in separate tries, so a failure in one
							// leaves that field as received and stops neither the other field nor
							// the broadcast.
							try {

								decryptToken = new String(AesDecryptor.decryptFromBase64(apstext,
										encKeyStr));

								aps.put("alert", decryptToken);
								payloadobj.put("aps", aps);
								PushLog.w(decryptToken);
							} catch (Exception e) {
								PushLog.e("[IntentService] alert decrypt error");
							}

							try {
								decryptToken = new String(AesDecryptor.decryptFromBase64(msgtext, encKeyStr));
								msgobj.put("ext", decryptToken);
								payloadobj.put("mps", msgobj);
								PushLog.w(decryptToken);
							} catch (Exception e) {
								PushLog.e("[IntentService] ext decrypt error");
							}
						} else if (ecc.equals("PVK")) {
							String apstext = PushSettings.getJsonString(aps, "alert", "");
							String msgtext = PushSettings.getJsonString(msgobj, "ext", "");
							// AES Key load
							final String psid = PushSettings.getStringFromStorage("GCM_PSID", context);

							String decryptToken = "";
							
							try {
								decryptToken = new String(AesDecryptor.decryptFromBase64(apstext, psid));
								aps.put("alert", decryptToken);
								payloadobj.put("aps", aps);
								PushLog.w(decryptToken);
							} catch (Exception e) {
								PushLog.e("[IntentService] alert decrypt error");
							}

							try {
								decryptToken = new String(AesDecryptor.decryptFromBase64(msgtext, psid));
								msgobj.put("ext", decryptToken);
								payloadobj.put("mps", msgobj);
								PushLog.w(decryptToken);
							} catch (Exception e) {
								PushLog.e("[IntentService] ext decrypt error");
							}
						}

						// The receiver gets the possibly decrypted JSON, the current token, and
						// the untouched payload both as a string and as bytes.
						broadcastIntent.putExtra("JSON", payloadobj.toString());
						broadcastIntent.putExtra("PSID",
								PushSettings.getStringFromStorage("GCM_PSID", context));
						broadcastIntent.putExtra("ORIGINAL_PAYLOAD_STRING", payload);
						broadcastIntent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes());

						// When KEY_USE_SCREEN_LOCK is on, which is the default, the screen lock is
						// held for 15000 ms after a regular message arrives.
						boolean isUseScreenOnOff = PushSettings.getBoolFromStorage("KEY_USE_SCREEN_LOCK",context, true);								
						if ( isUseScreenOnOff ) {
							UPNSJobService.getInstance().setScreenLock(true, context);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									UPNSJobService.getInstance().setScreenLock(false, context);
								}
							}, 15000);
						}
											
						PushSettings.registerAndBroadCastForAndroidManifest(context,".GCM_MESSAGE_ARRIVED", broadcastIntent);
						// The regular path ends here; everything below runs only for doze
						// messages.
						return;
					}

					try {
						// Order: alarms first, then the lock. Exceptions are only printed, so the
						// delayed steps below still run.
						scheduleDozeAlarm(context);
						scheduleUpnsAlarm(context);
					
						UPNSJobService.getInstance().setScreenLock(true, context);						
					} catch (Exception e) {
						e.printStackTrace();
					}
							
					// After 100 ms the dummy notification is cancelled, and the service restarts
					// then, or 3000 ms later when the delay flag is on (the default).
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							DebugLog.i("GCM IntentService", "[IntentService] doze.");
							NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Removes the notification with tag ".DOZE_DUMMY_STRING" and id 0.
							manager.cancel(".DOZE_DUMMY_STRING", 0);
							DebugLog.d("GCM IntentService", "[IntentService] DOZE NOTIFICATION CANCEL");

							boolean isDelay = PushSettings.getBoolFromStorage("KEY_IS_DOZEMODE_DELAY_CONNECTION", context, true);
							
							PushLog.i("doze delay :" + isDelay);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										restartPushService(context);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, isDelay ? 3000 : 0);
							DebugLog.d("GCM IntentService",
									"[IntentService] DOZE MODE GCM Received :: [UPNSCallback] connectionLost:: UPNSService Reconnect");
						}
					}, 100);
					
					// Second timeline: at 5000 ms the lock is released and taken again, then
					// released 15000 ms later, about 20000 ms after the doze message.
					final Handler handler3 = new Handler();
					handler3.postDelayed(new Runnable() {
						@Override
						public void run() {	
							UPNSJobService.getInstance().setScreenLock(false, context);
							UPNSJobService.getInstance().setScreenLock(true, context);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									UPNSJobService.getInstance().setScreenLock(false, context);
								}
							}, 15000);
						}
					}, 5000);
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * On API 23 and above, sets an exact wake-up alarm 2000 ms from now. It sends the ".ALARM_ON"
	 * bundle to UpnsActionReceiver under this package's ".ACTION_UPNS" action. Below API 23, or if
	 * anything throws, nothing is scheduled.
	 */
	private void scheduleUpnsAlarm(Context context) {
       try{
           int sdkInt = Build.VERSION.SDK_INT;
           if ( sdkInt >= Build.VERSION_CODES.M) {
        	   Intent intent = new Intent(context, UpnsActionReceiver.class);
               intent.setAction(context.getPackageName() + ".ACTION_UPNS");
               intent.putExtra("BUNDLE", ".ALARM_ON");
               
               PendingIntent pendingIntent ;
            	
               if (sdkInt >= Build.VERSION_CODES.M) {
            	   // FLAG_UPDATE_CURRENT lets an existing matching PendingIntent take these
            	   // extras. This intent has an action and the one in scheduleDozeAlarm has none,
            	   // so the two do not match even though both use request code 0.
            	   pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            			   PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	           } else {
	        	   pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
	        			   PendingIntent.FLAG_UPDATE_CURRENT);	
               }
                                      
               AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// 2 초 후 알람이 발생하도록 스케줄링한다					
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pendingIntent);	
           }
       }catch(Exception e){
           
       }
   }

	
	private void restartPushService(final Context context) {
		// When KEY_IS_DUMMY_RECONNECT is on (it defaults to off), any pending reconnect is
		// cancelled and the service is started 100 ms later, but only if UPNSJobService is not
		// already in the foreground. Otherwise it starts at once. In both cases the screen lock is
		// taken after the start.
		boolean isDummyReconnect = PushSettings.getBoolFromStorage("KEY_IS_DUMMY_RECONNECT",context, false);
		if ( isDummyReconnect ) {
			UPNSJobService.getInstance().cancelReconnect(context);
			final Handler handler2 = new Handler();
			handler2.postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean isForgournd = UPNSJobService.getInstance().getIsForegroundService();
					if (isForgournd == false) {
						Intent intent = new Intent(context, UPNSConnectService.class);
						intent.setAction(".RESTART_PUSHSERVICE");
						// ContextCompat uses the foreground start on API 26 and above and a plain
						// startService below that.
						ContextCompat.startForegroundService(context, intent);
						UPNSJobService.getInstance().setScreenLock(true, context);
					}
				}
			}, 100);
		} else {
			Intent intent = new Intent(context, UPNSConnectService.class);
			intent.setAction(".RESTART_PUSHSERVICE");
			ContextCompat.startForegroundService(context, intent);
			UPNSJobService.getInstance().setScreenLock(true, context);
		}
	}

	public static PushMessageHandler getInstance() {
		if ( instance == null ) {
			instance = new PushMessageHandler();
		}
			
		return instance;
	}
	
	/**
	 * Doze 알람을 설정한다.
	 * 
	 * @param context
	 */
	void scheduleDozeAlarm(Context context) {
		try{
			int sdkInt = Build.VERSION.SDK_INT;
			if ( sdkInt >= Build.VERSION_CODES.M) {
				// The alarm-clock time is 500 ms ahead; alarm clocks may fire during doze. No show
				// intent is given, and without an update flag an existing matching PendingIntent
				// is reused as it is.
				int dozeDummyAlarmTime = 500;
				// 1. Alarm Manager 의 인스턴스 생성
				final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				// 2. PendingIntent 설정
				Intent intent = new Intent(context, UpnsActionReceiver.class);
				
				PendingIntent pendingIntent ;

				if (sdkInt >= Build.VERSION_CODES.M) {
					pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
							PendingIntent.FLAG_IMMUTABLE);
				} else {
					pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				}
													
				// 3. Alarm Manager set
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo( System.currentTimeMillis() + dozeDummyAlarmTime, null), pendingIntent);
			}
		}catch(Exception e) {}
	}
}
