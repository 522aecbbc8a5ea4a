/*
 * Registers this device for push delivery over two channels, an FCM-token channel labelled GCM and
 * a server channel labelled UPNS (UPNC when payload encryption is on), and handles unregistering,
 * user binding, groups, badges, alive pings and message confirmations. A lazily created singleton
 * keeps its state in static fields: the PushConfig parsed from an XML asset by initPushConfigInfo,
 * the isPushInit flag and two registration timestamps. Registration entry points make sure config
 * is loaded, branch on propertyPushType and pushType (ALL drives both channels), fill a
 * PushRegistInfo from storage and config, and broadcast an ACTION_GCM or ACTION_UPNS intent whose
 * BUNDLE extra names the operation. FCM token work runs in AsyncTasks on the thread pool, while
 * getPushPsid and sendPushMessage read config without loading it and need initPushConfigInfo to
 * have run first.
 */
package app.push3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.callback.CompletionCallback;
import app.common.ConfirmMessage;
import app.common.DebugLog;
import app.common.PushConfig;
import app.common.PushConstants;
import app.common.PushLog;
import app.common.PushRegistInfo;
import app.common.SendMessageInfo;
import app.permission.PermissionBuilder;
import app.permission.PermissionListener;
import app.push.GcmPushService;
import app.push.RequestSender;
import app.util.CipherStore;
import app.util.LicenseUtil;
import app.util.PushSettings;
import kr.go.jalbenia.weatherapp.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * 푸쉬 서비스 등록 / 해제 및 설정을 처리하는 싱글톤 클래스
 */
@SuppressLint("NewApi")
public class PushManager {

	// Application Configuration
	// 환경설정 정보 클래스
	static PushConfig config;

	// 싱글톤 Instanase
	private static PushManager instance;

	/**
	 * Records which GCM flow was last started: REG_SERVICE_ONLY (1) in the GCM-only branch of
	 * registerPushServiceNow, and REG_SERVICE_AND_USER (2) in the GCM-only branches of
	 * registerServiceAndUserNow and registerServiceAndUserForChange. ALL-mode flows leave it
	 * unchanged. Being public and static, it holds one value per process, not one per call.
	 */
	static public int sGcmRegType = 1;
	static public int REG_SERVICE_ONLY = 1;
	static public int REG_SERVICE_AND_USER = 2;

	/**
	 * Set at the end of initPushConfigInfo whether or not the manifest parsed cleanly. While it is
	 * true, later calls to initPushConfigInfo only apply custom URLs and return before any
	 * parsing. removePushConfigInfo clears config but leaves this flag as it is.
	 */
	public static boolean isPushInit = false;
	/**
	 * Guards the library banner in initPushConfigInfo, so the banner is logged once per process.
	 */
	static boolean libraryInfoLogged = false;
	
	String logTag = "UPNS"; 
	/**
	 * Epoch-millisecond timestamps for two independent REGISTER_DELAY throttles: lastRegisterTime
	 * for registerPushServiceNow and lastRegisterTimeForChange for registerUpnsServiceAndUser.
	 * Both start at 0, so the first call in a process always passes its check.
	 */
	static long lastRegisterTime = 0;
	static long lastRegisterTimeForChange = 0;

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private PushManager() {
	}
	
	/**
	 * Deletes the FCM token and unregisters the GCM service on a pool thread before a push-type
	 * change. Unlike unregisterGcmService, it only logs the result and broadcasts no completion
	 * intent. Any exception, including a failed token delete, is printed and swallowed, so the
	 * caller never learns of a failure.
	 */
	private void unregisterGcmServiceInBackground(final Context context) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					
					if(config == null){
						initPushConfigInfo(context);
					}
					
	                // FirebaseApp is initialised before deleteToken so the call can run even when
	                // no default app exists yet. The Task returned by deleteToken is not awaited
	                // here.
	                FirebaseApp.initializeApp(context);
					FirebaseMessaging.getInstance().deleteToken();

					String psid = PushSettings.getStringFromStorage(
							"GCM_PSID", context);

					PushRegistInfo info = new PushRegistInfo();
					
					
					// Under the "user" server policy the stored CUID is used, with GUEST when none
					// is stored. Any other policy always unregisters as GUEST.
					if(config.getServerPolicy().equals("user")){
						String cuid = PushSettings.getStringFromStorage(
								"CUID",
								context, "GUEST");

						info.setCuid(cuid);
					}else{
						info.setCuid("GUEST");
						PushLog.w("UnRegister GCM [ GUEST ]");
					}
					
					
					String cname = PushSettings.getStringFromStorage(
							"CNAME", context,
							"GUEST");
					

					info.setCname(cname);
					info.setAppId(PushSettings.getAppId(context));
					info.setDeviceId(PushSettings.getDeviceId(context));
					info.setPnsid("GCM");
					info.setPsid(psid);

					GcmPushService gp = new GcmPushService() {

						@Override
						public void taskCompleted(Map<String, String> response) {
							DebugLog.d("unregisterGcmServiceForChange",
									"[unregisterGcmServiceForChange] task Completed! resultCode : " + response.toString());
						}
					};
					
					gp.unRegistService(context);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void sendUnregisterPushService(Context context) {
		// Asks the UPNS receiver in this app's own package to unregister the UPNS service. This
		// request goes to this package even in agent mode, because getServicePackageName is not
		// consulted.
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE");
		PushSettings.sendBroadcast(context, intent);
	}
	
	private void sendUnregisterPushServiceForChange(Context context) {
		// Uses a separate BUNDLE operation so the receiver can tell a push-type switch apart from
		// a plain unregister. changePushService sends it whenever the old type was not GCM.
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE");
		PushSettings.sendBroadcast(context, intent);
	}

	/**
	 * CUID Check 게스트 허용 : TRUE
	 * 게스트를 허용하지 않을 때 CUID가 없거나 게스트일경우 return FALSE
	 * */
	private boolean isRegistrationAllowed(Context context, String cuid) {
		
		// Loading config here is what lets registPushUser, unregistPushUser and
		// registerServiceAndUserForChange read config afterwards without their own null check.
		// Example: with allow-guest set to n, a cuid of "Guest" lowercases to "guest" and is
		// refused, and so are null and "". With no allow-guest tag the default is true and every
		// cuid passes.
		if(config == null){
			initPushConfigInfo(context);
		}
		
		// 게스트 허용하지 않고, cuid가 없거나 게스트일 경우
		if (!config.getAllowGuest() && (TextUtils.isEmpty(cuid) || cuid.toLowerCase().equals("guest"))) {
			PushLog.i("CUID IS Empty : "+cuid);
			
			return false;
		}
		
		return true;
		
	}
	
	private void migrateLegacyPreferences(Context context){
		// Copies every entry of the older "<package>.PUSH_CONFIG_40" preferences into current user
		// storage once; the KEY_IS_MIGRATION flag written at the end stops later runs.
		// initPushConfigInfo calls this only when no project code tag was found and
		// KEY_IS_ENCRYPTION is false; otherwise it resets the flag to false.
		boolean hasMigration = PushSettings.getUserBooleanFromStorage("KEY_IS_MIGRATION", context, false);

		if(!hasMigration){
        	SharedPreferences pref;
        	try {
        		pref = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40",Context.MODE_MULTI_PROCESS);
	    		Map<String,?> keys = pref.getAll();
		    	
		    	if (keys != null) {
		    		// Each entry is copied inside its own try, so a failing entry is skipped and
		    		// the rest still migrate. Only String, Boolean, Integer and Long values are
		    		// copied; other stored types, such as Float, stay behind.
		    		for(String key : keys.keySet()) {
		    			Object object = keys.get(key);
		    			
		    			try {
		    				CipherStore cipherStore = CipherStore.getInstance(context);
		    				
		    				if(object instanceof String){
		    					String value = pref.getString(key, "");
		    					if(!TextUtils.isEmpty(key)) {
		    						// The value and then the key are tried as CipherStore
		    						// ciphertext. If either decrypt throws, the catch writes
		    						// whatever the two variables hold at that moment. If only the
		    						// key fails, the decrypted value is stored under the raw key.
		    						try {
		    							value = cipherStore.decrypt(value);
		    							key = cipherStore.decrypt(key);
		    							PushSettings.setUserStringToStorage(key, value, context);
		    						}catch (Exception e) {
		    							PushSettings.setUserStringToStorage(key, value, context);
									}
		    					}
		    				} else if(object instanceof Boolean) {
		    					boolean value = pref.getBoolean(key, false);
		    					PushSettings.setUserBooleanToStorage(key, value, context);
		    					
		    				} else if (object instanceof Integer) {
		    					int value = pref.getInt(key, 0);
		    					PushSettings.setUserIntToStorage(key, value, context);
		    					
		    				} else if (object instanceof Long){
		    					long value = pref.getLong(key, 0);
		    					PushSettings.setUserLongToStorage(key, value, context);
		    				}				    				
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    	}
	        	
	        	// Marked done even if single entries failed in the loop. Only an exception outside
	        	// the loop, such as failing to open the old preferences, leaves the flag false, so
	        	// the next load retries.
	        	PushSettings.setUserBooleanToStorage("KEY_IS_MIGRATION", true, context);
    			
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
		}
	}
	
	private void sendGcmRegisterServiceIntent(Context context) {

		// Asks the GCM receiver whether the service is registered, sending the stored FCM psid and
		// the identity in "upns_checkon_info". The CUID comes from PushSettings.getCUID with pnsid
		// GCM. config is read before the guest check, so the caller must load it first, as
		// getResigterService does.
		PushRegistInfo info = new PushRegistInfo();
		
		info.setAppId(PushSettings.getAppId(context));
		info.setPnsid("GCM");
		info.setPsid(PushSettings.getStringFromStorage(
				"GCM_PSID", context));
		info.setCuid(PushSettings.getCUID(context, "", "GCM"));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setCname(PushSettings.getStringFromStorage("CNAME", context));
		info.setReceivertServerUrl(config.getReceiverServerUrl());

		if(!isRegistrationAllowed(context, info.getCuid()))return;
		
		String packageName = getServicePackageName(context);
		

		Intent intent = new Intent(packageName + ".ACTION_GCM");
		intent.putExtra("BUNDLE",
				".GCM_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", info);
		DebugLog.d("PushHandler", "[getGCMRegisterService] getRegister gcm service sendBroadcast!!");
		PushSettings.sendBroadcast(context, intent);
	}

	/**
	 * UPNS PushManager 객체 생성
	 * 
	 * @return PushManager
	 */
	public static PushManager getInstance() {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	/**
	 * Chooses the action prefix for UPNS-side broadcasts. It is normally this app's package; when
	 * agent-service-type is "agent" it is the configured agent package, so registration requests
	 * reach the separate agent's receiver instead of the in-app one.
	 */
	private String getServicePackageName(Context context) {
		String packageName;
		String serviceType;
		
		packageName = context.getPackageName();
		serviceType = getPushConfigInfo(context).getUpnsServiceType();
		
		if (serviceType.equals("agent"))
			packageName = getPushConfigInfo(context).getAgentPackageName();
		
		return packageName;
	}
	
	private void sendUpnsRegisterServiceIntent(Context context) {
		PushRegistInfo info = new PushRegistInfo();
		
		info.setAppId(PushSettings.getAppId(context));
		
		// Derives the pnsid sent to the server. ALL configs report "UPNS", others report the
		// parsed push type, and any non-GCM config with data encryption reports "UPNC". Example:
		// property type ALL with data-encryption y parses to pushType "UPNC"; pnsid starts as
		// "UPNS" and ends as "UPNC". The same three steps repeat in registerUpnsService and both
		// service-and-user methods, so all of them must change together.
		String pnsid = "UPNS";
		if("ALL".equals(config.getPropertyPushType()))
			pnsid = "UPNS";
		else 
			pnsid = config.getPushType();
			
		if(!config.getPushType().equals("GCM") && config.getIsDataEnc()) {
			pnsid = "UPNC";
		}
		info.setPnsid(pnsid);
		info.setPsid(PushSettings.getStringFromStorage(
				"UPNS_PSID", context));
		// No GUEST default is passed for the CUID here, unlike registerUpnsService. An unset CUID
		// is therefore refused by the guest check when guests are not allowed.
		info.setCuid(PushSettings.getStringFromStorage("CUID",
				context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setCname(PushSettings.getStringFromStorage("CNAME", context));
		info.setReceivertServerUrl(config.getReceiverServerUrl());
				
		if(!isRegistrationAllowed(context, info.getCuid()))return;
		
		String packageName = getServicePackageName(context);
		
		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE",
				".UPNS_IS_REGISTERED_SERVICE");
		intent.putExtra("upns_checkon_info", info);
		
		DebugLog.d("PushHandler", "[getUpnsRegisterService] getRegister upns service sendBroadcast!!");
		PushSettings.sendBroadcast(context, intent);
	}
	
	private void sendGcmBadgeNo(Context context, String badgeNo) {
		// A badge update is sent only after the GCM service is marked registered; otherwise the
		// call logs and returns. Example payload for badgeNo "3": {"PNSID":"GCM","BADGENO":"3"}. A
		// JSONException only leaves keys out, and the intent is still sent.
		if (!PushSettings.isDoneRegisterService(context, "GCM")) {
			PushLog.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_INITBADGENO");

		JSONObject sendBadgeNoInfo = new JSONObject();
		try {
			sendBadgeNoInfo.put("PNSID", "GCM");
			sendBadgeNoInfo.put("BADGENO", badgeNo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("badge_info", sendBadgeNoInfo.toString());
		PushSettings.sendBroadcast(context, intent);
	}

	private void sendUpnsBadgeNo(Context context, String badgeNo) {
		// Same as sendGcmBadgeNo, but gated on UPNS registration and sent to the UPNS receiver
		// with PNSID "UPNS".
		if (!PushSettings.isDoneRegisterService(context, "UPNS")) {
			PushLog.e("[initBadgeNoUPNS] unregister service");
			return;
		}
		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_INITBADGENO");

		JSONObject sendBadgeNoInfo = new JSONObject();
		try {
			sendBadgeNoInfo.put("PNSID", "UPNS");
			sendBadgeNoInfo.put("BADGENO", badgeNo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("badge_info", sendBadgeNoInfo.toString());
		PushSettings.sendBroadcast(context, intent);
	}

	private void requestPostNotificationPermission(Context context, PermissionListener listener) {

		// Builds a POST_NOTIFICATIONS check that shows the app's own denial dialog strings and a
		// settings button. The listener decides what follows; both callers go on to register
		// whether the permission is granted or denied.
		PermissionBuilder.PermissionChecker permissionChecker = PermissionBuilder.create()
				.setPermissionListener(listener)
				.setPermissions("android.permission.POST_NOTIFICATIONS")
				.setDeniedTitle(context.getString(R.string.mcore_push_notice_title))
				.setDeniedMessage(context.getString(R.string.mcore_push_notice_contents))
				.setGotoSettingButtonText(context.getString(R.string.mcore_push_notice_button));
		permissionChecker.check();
	}

	private void registerPushServiceNow(Context context) {
		if (config == null) {
			initPushConfigInfo(context);
		}

		// In ALL mode both channels are registered only when more than REGISTER_DELAY ms have
		// passed since lastRegisterTime. A sooner repeat is dropped with a verbose log, so two
		// quick calls send one pair of requests.
		if (config.getPropertyPushType().equals("ALL")) {
			long currentTime = System.currentTimeMillis();
			// REGISTER_DELAY 이내의 재호출은 무시한다
			if((currentTime - lastRegisterTime) > PushConstants.REGISTER_DELAY){
				lastRegisterTime = currentTime;
				registerGcmServiceInBackground(context);
				registerUpnsService(context);
			}else{
				PushLog.v("not yet time to regServiceAndUser.");
				return;
			}
		}else if(PushSettings.isUpns(config.getPushType())){
			// In UPNS-type modes the registration is sent before the time check. The throttle here
			// only decides whether lastRegisterTime moves and never blocks this request.
			registerUpnsService(context);
			long currentTime = System.currentTimeMillis();
			if((currentTime - lastRegisterTime) > PushConstants.REGISTER_DELAY){
				lastRegisterTime = currentTime;
			}else{
				PushLog.v("not yet time to regServiceAndUser.");
				return;
			}
		} else {
			// GCM-only mode has no throttle; it records REG_SERVICE_ONLY before starting the token
			// fetch.
			sGcmRegType = REG_SERVICE_ONLY;
			registerGcmServiceInBackground(context);
		}
	}

	private void registerServiceAndUserNow(Context context, String cuid, String cname) {

		if (config == null) {
			initPushConfigInfo(context);
		}

		// ALL mode registers both channels. GCM gets the caller's identity only under the "user"
		// policy and GUEST/GUEST otherwise, and then UPNS gets the caller's cuid and cname. Types
		// that PushSettings.isUpns accepts fall through to UPNS alone. Any other type registers
		// GCM only and returns.
		if(!isRegistrationAllowed(context, cuid))return;

		if (config.getPropertyPushType().equals("ALL")) {
			if(config.getServerPolicy().equals("user")){
				registerGcmServiceAndUser(context, cuid, cname);				
			}else{
				registerGcmServiceAndUser(context, "GUEST", "GUEST");
			}
		}else if(PushSettings.isUpns(config.getPushType())){ //ALL이 아닌경우 UPNS 인 경우만 아래 로직 수행
		}else{
			// The GCM-only path marks REG_SERVICE_AND_USER before RegisterTokenTask starts, in
			// contrast to the service-only flow.
			sGcmRegType = REG_SERVICE_AND_USER;
			registerGcmServiceAndUser(context, cuid, cname);
			return;
		}
		registerUpnsServiceAndUser(context, cuid, cname);
	}
	
	/** GCM 사용자 등록 */
	private void registerGcmUser(Context context, String cuid, String cname) {

		// Binds the user to whatever GCM_PSID is stored, without fetching a new FCM token. config
		// must already be loaded, which the guest check above ensures.
		if(!isRegistrationAllowed(context, cuid)) return;
		
		PushRegistInfo info = new PushRegistInfo();
		
		info.setAppId(PushSettings.getAppId(context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setCuid(cuid);
		info.setCname(cname);
		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());
		info.setPnsid("GCM");
		info.setPsid(PushSettings.getStringFromStorage(
				"GCM_PSID", context));

		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_REG_USER");
		intent.putExtra("regist_push_info", info);
		PushSettings.sendBroadcast(context, intent);
	}

	/** UPNS 사용자 등록 */
	private void registerUpnsUser(Context context, String cuid, String cname) {

		if(!isRegistrationAllowed(context, cuid))return;
		
		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setCuid(cuid);
		info.setCname(cname);
		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());

		Intent intent = null;
		// Only an exact "UPNS" push type sends pnsid UPNS; every other type, UPNC included, sends
		// UPNC. Both branches read the same UPNS_PSID and use the same action, so only the pnsid
		// differs.
		if (config.getPushType().equals("UPNS")) {
			info.setPnsid("UPNS");
			info.setPsid(PushSettings.getStringFromStorage("UPNS_PSID", context));
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		} else {
			info.setPnsid("UPNC");
			info.setPsid(PushSettings.getStringFromStorage("UPNS_PSID", context));
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		}

		intent.putExtra("BUNDLE", ".UPNS_REG_USER");
		intent.putExtra("regist_push_info", info);
		PushSettings.sendBroadcast(context, intent);
	}

	/**
	 * GCM 등록 AsyncTask 를 통해서 진행한다
	 * */
	private void registerGcmServiceInBackground(final Context context) {

		// config is loaded on the calling thread before the task starts, because the token
		// callback reads config fields and the background body never loads it.
		if(config == null){
			initPushConfigInfo(context);
		}
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					
					// Without a network the task ends quietly, with no remote error log and no
					// failure notice, unlike the exception path below.
					if(!PushSettings.checkNetwork(context)){
						PushLog.e("Network is Not Support");
						return null;
					}

					// An empty token ends the GCM registration here, after an error log when
					// remote logging is on.
					PushSettings.getFcmToken(context, new CompletionCallback() {
						
						@Override
						public void onCompleted(String token) {
							

				               if(TextUtils.isEmpty(token)){
				            	   if(PushSettings.mIsSendLog){
				            		   RequestSender.getInstance(context).sendErrorLog(PushLog.getLog("gcm token is null"));
				            	   }
				            	   return;
				               }
							
							// The fresh token becomes the psid. The broadcast carries service data
							// only, with no CUID or CNAME, because this is the service-only
							// registration.
							DebugLog.d("PushHandler", "registerGcmService regId:: " + token);
							PushRegistInfo info = new PushRegistInfo();
							
							info.setAppId(PushSettings.getAppId(context));
							info.setDeviceId(PushSettings.getDeviceId(context));
							info.setPsid(token);
							info.setPnsid("GCM");
							info.setReceivertServerUrl(config.getReceiverServerUrl());
							info.setUpnsServerUrl(config.getUpnsServerUrl());
							info.setUpnsRestartInterval(config.getUpnsRestartInterval());
							info.setServerPolicy(config.getServerPolicy());
							Intent intent = new Intent(context.getPackageName()
									+ ".ACTION_GCM");
							intent.putExtra("BUNDLE",
									".GCM_REG_PUSHSERVICE");
							intent.putExtra("regist_push_info", info);
							PushSettings.sendBroadcast(context, intent);
							
						}
					});
					

				} catch (Exception e) {
					e.printStackTrace();
					// An exception while requesting the token is reported remotely when mIsSendLog
					// is on and is then passed to PushSettings.showFailAcquireToken.
					if(PushSettings.mIsSendLog){
						RequestSender.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
					}
					PushSettings.showFailAcquireToken(context);
				}
				
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void registerGcmServiceAndUserInBackground(final Context context, final String cuid, final String cname) {
		// ChangeTokenTask handles re-registration after a push-type change, while
		// registerGcmServiceAndUser uses RegisterTokenTask for first registration. Both receive
		// this manager, the context and the identity.
		new ChangeTokenTask(this, context, cuid, cname).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}

	/** UPNS Push Service 등록 */
	private void registerUpnsService(Context context) {
				
		// In in-app mode the local push service is started first if it is not running, but only
		// once a UPNS_SERVER_URL is stored. Without that URL the registration below is still
		// broadcast.
		String serviceType = getPushConfigInfo(context).getUpnsServiceType();
		if (serviceType.equals("inapp") && !PushSettings.isServiceRunning(context) ) {						
			// URL 이 저장되어 있지 않으면 pushservice 를 시작하지 않는다
			String upnsServerUrl = PushSettings
					.getStringFromStorage("UPNS_SERVER_URL",
							context, null);
			if (upnsServerUrl != null) {
				startPushService(context);
				
			}
			DebugLog.d("PushHandler", "registerUpnsService start pushservice!!");
		}	
		
		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setPsid(PushSettings.getStringFromStorage("UPNS_PSID", context));
		
		String pnsid = "UPNS";
		if("ALL".equals(config.getPropertyPushType()))
			pnsid = "UPNS";
		else 
			pnsid = config.getPushType();
			
		if(!config.getPushType().equals("GCM") && config.getIsDataEnc()) {
			pnsid = "UPNC";
		}
		
		info.setPnsid(pnsid);
		// CUID and CNAME default to GUEST here. With allow-guest n an unidentified device is
		// refused by the check below; with allow-guest y it registers as GUEST.
		info.setCuid(PushSettings.getStringFromStorage("CUID",
				context,"GUEST"));
		info.setCname(PushSettings.getStringFromStorage("CNAME", context,"GUEST"));
		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());
		info.setServerPolicy(config.getServerPolicy());
		
		
				
		if(!isRegistrationAllowed(context, info.getCuid()))return;
		
		info.setVersion(config.getVersion());

		// Set-top boxes report their box id as CNAME. The in-memory id from PushSettings.getStbId
		// wins, and the stored STB_ID is the fallback. If both are empty, the stored CNAME is
		// kept.
		if(config.getDeviceType().equals("stb")){
			String stbId = PushSettings.getStbId();
			if(TextUtils.isEmpty(stbId)){
				stbId = PushSettings.getStringFromStorage("STB_ID", context);
			}
			
			if(!TextUtils.isEmpty(stbId)){
				info.setCname(stbId);
			}
		}
		
		String packageName = getServicePackageName(context);

		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");
		intent.putExtra("regist_push_info", info);
		DebugLog.d("PushHandler", "registerUpnsService sendBroadcast!!");
		PushSettings.sendBroadcast(context, intent);
	}

	/**
	 * UPNS Service와 사용자 등록
	 * 
	 * @param context
	 * */
	private void registerUpnsServiceAndUser(Context context, String cuid, String cname) {
		
		if (!isRegistrationAllowed(context, cuid))
			return;

		// A call within REGISTER_DELAY ms of the last accepted one is dropped before anything is
		// stored. This throttle uses its own timestamp, so it does not interfere with
		// registerPushServiceNow's throttle.
		long currentTime = System.currentTimeMillis();
		// REGISTER_DELAY 이내의 재호출은 무시한다
		if ((currentTime - lastRegisterTimeForChange) <= PushConstants.REGISTER_DELAY) {
			PushLog.v("not yet time to regServiceAndUser.");
			return;
		}
		lastRegisterTimeForChange = currentTime;

		String serviceType = getPushConfigInfo(context).getUpnsServiceType();
		if (serviceType.equals("inapp") && !PushSettings.isServiceRunning(context) ) {						
			// URL 이 저장되어 있지 않으면 pushservice 를 시작하지 않는다
			String upnsServerUrl = PushSettings
					.getStringFromStorage("UPNS_SERVER_URL",
							context, null);
			if (upnsServerUrl != null) {
				startPushService(context);
			}
			DebugLog.d("PushHandler", "[registerUpnsServiceAndUser] start pushservice!!");
		}		
		// CNAME is saved before the broadcast, so later calls that read storage, such as
		// registPushUser(Context), use the new name regardless of how the server request turns
		// out.
		PushSettings.setStringToStorage("CNAME", cname, context);
		
		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setCuid(cuid);
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setPsid(PushSettings.getStringFromStorage(
				"UPNS_PSID", context));

		String pnsid = "UPNS";
		if("ALL".equals(config.getPropertyPushType()))
			pnsid = "UPNS";
		else 
			pnsid = config.getPushType();
			
		if(!config.getPushType().equals("GCM") && config.getIsDataEnc()) {
			pnsid = "UPNC";
		}
		info.setPnsid(pnsid);

		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());
		info.setVersion(config.getVersion());
		info.setCname(cname);

		String packageName = getServicePackageName(context);
		
		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");
		intent.putExtra("regist_push_info", info);
		DebugLog.d("PushHandler", "[registerUpnsServiceAndUser] sendBroadcast!!");
		PushSettings.sendBroadcast(context, intent);
	}
	
	private void registerUpnsServiceAndUserForChangeNow(Context context, String cuid, String cname) {
		
		// Sends the same request as registerUpnsServiceAndUser under a separate BUNDLE name, but
		// without the REGISTER_DELAY throttle. A push-type change is therefore never dropped for
		// coming too soon after a normal registration.
		if (!isRegistrationAllowed(context, cuid))
			return;

		String serviceType = getPushConfigInfo(context).getUpnsServiceType();
		if (serviceType.equals("inapp") && !PushSettings.isServiceRunning(context)) {
			// URL 이 저장되어 있지 않으면 pushservice 를 시작하지 않는다
			String upnsServerUrl = PushSettings.getStringFromStorage("UPNS_SERVER_URL",
					context, null);
			if (upnsServerUrl != null) {
				startPushService(context);
			}
			DebugLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] start pushservice!!");
		}

		PushSettings.setStringToStorage("CNAME", cname, context);

		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setCuid(cuid);
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setPsid(PushSettings.getStringFromStorage("UPNS_PSID", context));

		String pnsid = "UPNS";
		if ("ALL".equals(config.getPropertyPushType()))
			pnsid = "UPNS";
		else
			pnsid = config.getPushType();

		if (!config.getPushType().equals("GCM") && config.getIsDataEnc())
			pnsid = "UPNC";
		
		info.setPnsid(pnsid);

		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());
		info.setVersion(config.getVersion());
		info.setCname(cname);

		String packageName = getServicePackageName(context);

		Intent intent = new Intent(packageName + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE");
		intent.putExtra("regist_push_info", info);
		DebugLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] sendBroadcast!!");
		PushSettings.sendBroadcast(context, intent);
	}
	
	/** APP ALIVE */
	private void requestAppAliveGcm(Context context) {
		if (!PushSettings.isDoneRegisterService(context, "GCM")) {
			PushLog.e("[reqAppAliveGCM] unregister service");
			return;
		}

		// Besides needing a registered GCM service, the alive ping is sent only when PushSettings
		// reports that the GCM_APPALIVE_UPDATE interval has come round. The UPNS ping below has no
		// such time gate.
		if (!PushSettings.getIsAppAliveUpdateTime(context,"GCM_APPALIVE_UPDATE")) {
			PushLog.e("[reqAppAliveGCM] not yet app alive update");
			return;
		}

		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_APPALIVE");

		JSONObject appAliveInfo = new JSONObject();
		try {
			appAliveInfo.put("PNSID", "GCM");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("app_alive_info", appAliveInfo.toString());
		PushSettings.sendBroadcast(context, intent);
	}

	private void requestAppAliveUpns(Context context) {
	
		if (!PushSettings.isDoneRegisterService(context, "UPNS")) {
			PushLog.e("[reqAppAliveUPNS]unregister service");
			return;
		}

		Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		intent.putExtra("BUNDLE", ".UPNS_APPALIVE");

		JSONObject appAliveInfo = new JSONObject();
		try {
			appAliveInfo.put("PNSID", "UPNS");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("app_alive_info", appAliveInfo.toString());
		PushSettings.sendBroadcast(context, intent);
	}

	/** UNREG */
	private void unregisterGcmUser(Context context, String cuid, String cname) {
		
		if (!isRegistrationAllowed(context, cuid))
			return;
		
		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		// Mirrors registration: under the "user" policy the real cuid is removed, otherwise the
		// GUEST entry that registration used.
		if(config.getServerPolicy().equals("user")){
			info.setCuid(cuid);
		}else{
			info.setCuid("GUEST");
			PushLog.w("UnRegister GCM [ GUEST ]");
		}
		info.setCname(cname);
		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());
		info.setPnsid("GCM");
		info.setPsid(PushSettings.getStringFromStorage(
				"GCM_PSID", context));

		Intent intent = new Intent(context.getPackageName() + ".ACTION_GCM");
		intent.putExtra("BUNDLE", ".GCM_UNREG_USER");
		intent.putExtra("regist_push_info", info);

		PushSettings.sendBroadcast(context, intent);
	}

	/** UNREG */
	private void unregisterUpnsUser(Context context, String cuid, String cname) {
		
		if (!isRegistrationAllowed(context, cuid))
			return;

		PushRegistInfo info = new PushRegistInfo();

		info.setAppId(PushSettings.getAppId(context));
		info.setDeviceId(PushSettings.getDeviceId(context));
		info.setCuid(cuid);
		info.setCname(cname);
		info.setReceivertServerUrl(config.getReceiverServerUrl());
		info.setUpnsServerUrl(config.getUpnsServerUrl());
		info.setUpnsRestartInterval(config.getUpnsRestartInterval());

		Intent intent = null;
		// Uses the same pnsid rule as registerUpnsUser: exact "UPNS" sends UPNS, and anything else
		// sends UPNC with the same UPNS_PSID.
		if (config.getPushType().equals("UPNS")) {
			info.setPnsid("UPNS");
			info.setPsid(PushSettings.getStringFromStorage(
					"UPNS_PSID", context));
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		} else {
			info.setPnsid("UPNC");
			info.setPsid(PushSettings.getStringFromStorage(
					"UPNS_PSID", context));
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
		}

		intent.putExtra("BUNDLE", ".UPNS_UNREG_USER");
		intent.putExtra("regist_push_info", info);
		PushSettings.sendBroadcast(context, intent);
	}

	private void unregisterGcmService(final Context context) {
		// Runs on the pool executor, off the calling thread. When GcmPushService reports back, the
		// text of its result map is broadcast as ACTION_COMPLETED with API_TYPE GCM and BUNDLE
		// .UNREG_PUSHSERVICE, which is how the app hears the outcome.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					
					if(config == null){
						initPushConfigInfo(context);
					}
					
	                FirebaseApp.initializeApp(context);
					FirebaseMessaging.getInstance().deleteToken();

					String psid = PushSettings.getStringFromStorage(
							"GCM_PSID", context);

					PushRegistInfo info = new PushRegistInfo();
					
					
					if(config.getServerPolicy().equals("user")){
						String cuid = PushSettings.getStringFromStorage(
								"CUID",
								context, "GUEST");

						info.setCuid(cuid);
					}else{
						info.setCuid("GUEST");
						PushLog.w("UnRegister GCM [ GUEST ]");
					}
					
					
					String cname = PushSettings.getStringFromStorage(
							"CNAME", context,
							"GUEST");
					

					info.setCname(cname);
					info.setAppId(PushSettings.getAppId(context));
					info.setDeviceId(PushSettings.getDeviceId(context));
					info.setPnsid("GCM");
					info.setPsid(psid);

					GcmPushService gp = new GcmPushService() {

						@Override
						public void taskCompleted(Map<String, String> response) {
							DebugLog.d("unregisterGcmService",
									"[unregisterGcmService] task Completed! resultCode : " + response.toString());

							Intent intent = new Intent(
									context.getPackageName()
									+ ".ACTION_COMPLETED");
							intent.putExtra(
									"API_TYPE",
									"GCM");
							intent.putExtra("BUNDLE",
									".UNREG_PUSHSERVICE");
							intent.putExtra(
									"RESULT",
									response.toString());
							PushSettings.sendBroadcast(context, intent);
						}
					};
					gp.unRegistService(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * push type 변경 후 서비스와 사용자를 다시 등록한다.
	 */
	public void registerServiceAndUserForChange(final Context context, final String cuid,
			final String cname) {
		
		// The guest check loads config when it is null, which is why config can be read below
		// without a null check. ALL mode re-registers GCM through ChangeTokenTask and then UPNS.
		// isUpns types re-register UPNS only. Any other type sets REG_SERVICE_AND_USER and runs
		// ChangeTokenTask alone.
		if (!isRegistrationAllowed(context, cuid)) return;
		
		if (config.getPropertyPushType().equals("ALL")) {
			registerGcmServiceAndUserInBackground(context, cuid, cname);
		} else if(PushSettings.isUpns(config.getPushType())){
			//pass
		}else{
			sGcmRegType = REG_SERVICE_AND_USER;
			registerGcmServiceAndUserInBackground(context,cuid,cname);
			return;
		}	
		registerUpnsServiceAndUserForChangeNow(context, cuid, cname);
	}

	/**
	 * 서비스와 사용자를 등록한다.
	 * Android 13 이상이고 PERMISSION_PASS 가 설정된 경우 알림 권한을 먼저 요청한다.
	 */
	public void registerServiceAndUser(Context context, String cuid,String cname) {

		// The notification prompt appears only on API 33 (Android 13) and later, and only when
		// PERMISSION_PASS is true, which is the default. Parsing stores true for a permission-pass
		// value of n or empty and false for y. Example: permission-pass y on Android 14 skips the
		// prompt and registers at once. Both callbacks lead to the same registration.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) || !PushSettings.getUserBooleanFromStorage("PERMISSION_PASS", context, true)) {
			registerServiceAndUserNow(context, cuid, cname);
		} else {
			PermissionListener permissionlistener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					registerServiceAndUserNow(context, cuid, cname);
				}
				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					registerServiceAndUserNow(context, cuid, cname);
				}
			};
			requestPostNotificationPermission(context, permissionlistener);
		}
	}

	/**
	 * GCM 서비스와 사용자 등록을 AsyncTask 로 진행한다
	 */
	public void registerGcmServiceAndUser(Context context, String cuid, String cname) {
		// Public and unthrottled. RegisterTokenTask carries the token fetch and the user
		// registration on the pool executor.
		if (config == null) {
			initPushConfigInfo(context);
		}
		new RegisterTokenTask(this, context, cuid, cname).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 사용자를 등록한다.
	 * */
	public void registPushUser(Context context, String cuid, String cname) {
		
		if(!isRegistrationAllowed(context, cuid)) return;
		
		// ALL mode registers the GCM user only under the "user" policy, then the UPNS user. This
		// test compares the type with "UPNS" exactly, whereas registerServiceAndUserNow asks
		// PushSettings.isUpns. Every type other than exact UPNS therefore takes the GCM-only
		// branch here.
		if(config.getPropertyPushType().equals("ALL")){
			if(config.getServerPolicy().equals("user")){
				registerGcmUser(context, cuid, cname);
			}
		}else if(config.getPushType().equals("UPNS") ) {
			//pass
		}else {
			registerGcmUser(context, cuid, cname);
			return;
		}
		registerUpnsUser(context, cuid, cname);
	}

	/**
	 * 푸쉬 서비스 등록 요청
	 */
	public void registerPushService(final Context context) {

		// Uses the same permission gate as registerServiceAndUser. Both callbacks continue to
		// registerPushServiceNow, so the answer to the prompt never stops registration.
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) || !PushSettings.getUserBooleanFromStorage("PERMISSION_PASS", context, true)) {
			registerPushServiceNow(context);
		} else {
			PermissionListener permissionlistener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					registerPushServiceNow(context);
				}
				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					registerPushServiceNow(context);
				}
			};
			requestPostNotificationPermission(context, permissionlistener);
		}
	}

	/**
	 * 푸쉬 서비스 등록 해제
	 */
	public void unregisterPushService(Context context) {

		if(config == null){
			initPushConfigInfo(context);
		}
		
		// In ALL mode, GCM is unregistered in the background while the UPNS unregister broadcast
		// goes out at once, so the two may finish in either order. isUpns types skip GCM, and
		// other types skip UPNS.
		if(config.getPropertyPushType().equals("ALL")){
			unregisterGcmService(context);
		} else if(PushSettings.isUpns(config.getPushType())){
			//pass
		} else {
			unregisterGcmService(context);
			return;
		}
		sendUnregisterPushService(context);
	}

	/**
	 * push type 을 변경하고 서비스와 사용자를 다시 등록한다.
	 */
	public void changePushService(Context context,JSONObject jObj) {
		if (config == null)
			initPushConfigInfo(context);

		try {
			// Nothing happens beyond error logs when EDIT_PUSH_TYPE is empty or equals the current
			// type. A missing key makes getString throw JSONException, which the outer catch
			// prints.
			String savedPushType = config.getPushType();
			String editPushType = jObj.getString("EDIT_PUSH_TYPE");

			if (TextUtils.isEmpty(editPushType) || editPushType.equals(savedPushType)) {
				DebugLog.e("PushHandler", "changePushService editPushType: " + editPushType);
				DebugLog.e("PushHandler", "changePushService savedPushType: " + savedPushType);
			}else {
				// The new type is stored first because manifest parsing gives a stored
				// EDIT_PUSH_TYPE priority over the android-push-type tag. Teardown follows the old
				// type: GCM removes only the FCM registration, UPNS only the UPNS one, and any
				// other type, such as UPNC, both.
				PushSettings.setStringToStorage("EDIT_PUSH_TYPE", editPushType, context);
				if("GCM".equals(savedPushType)) {
					unregisterGcmServiceInBackground(context);
				}else {
					if(!"UPNS".equals(savedPushType)) {
						unregisterGcmServiceInBackground(context);
					}
					sendUnregisterPushServiceForChange(context);
				}

				initPushConfigInfo(context);
				
				// The identity comes from the request when it is present there, otherwise from
				// storage with GUEST as the default.
				String cuid = jObj.has("CUID") ? jObj.getString("CUID") :
					PushSettings.getStringFromStorage("CUID", context,"GUEST");
				String cname = jObj.has("CNAME") ? jObj.getString("CNAME") : 
					PushSettings.getStringFromStorage("CNAME", context,"GUEST");
				
				if(!isRegistrationAllowed(context, cuid))return;					
				
				// Re-registration runs 500 ms after the unregister requests were sent, posted to
				// the calling thread's Looper. new Handler() needs a Looper on the current thread,
				// so this method must be called from such a thread, typically the main one.
				Handler handler = new Handler();
			    final String threadCuid = cuid;
			    final String threadCname = cname;
			    handler.postDelayed(new Runnable() {
			        public void run() {
			        	registerServiceAndUserForChange(context, threadCuid , threadCname);
			        }
			    }, 500L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 저장된 Push Payload 데이터가 있으면 SUCCESS, 없으면 FAIL 을 반환한다.
	 * @param context
	 */
	public String hasPushJsonData(Context context) {
		// An empty string counts as no data, which is exactly what removePushJsonData writes.
		return !TextUtils.isEmpty(PushSettings.getStringFromStorage("JSON_DATA", context)) ? "SUCCESS" : "FAIL";
	}

	/**
	 * App Alive 요청
	 */
	public void reqAppAlive(Context context) {

		if(config == null){
			initPushConfigInfo(context);
		}

		// ALL pings both channels, GCM first. An exact "UPNS" type pings UPNS only, and every
		// other type, UPNC included, pings GCM only.
		if (config.getPropertyPushType().equals("ALL")) {
			requestAppAliveGcm(context);
		}else if (config.getPushType().equals("UPNS")) {
			//pass
		}else {						
			requestAppAliveGcm(context);
			return;
		}
		requestAppAliveUpns(context);
	}
	

	/**
	 * 저장된 CUID, CNAME 으로 사용자를 등록한다.
	 */
	public void registPushUser(Context context) {
		// Missing values fall back to GUEST. With guests disallowed, this overload does nothing
		// until setUserInfo has stored a real CUID.
		String cuid = PushSettings.getStringFromStorage("CUID",
				context, "GUEST");
		String cname = PushSettings.getStringFromStorage("CNAME",
				context, "GUEST");
		
		registPushUser(context, cuid, cname);
	}
	
	/**
	 * 설정 정보를 초기화한다.
	 */
	public void removePushConfigInfo(){
		// Drops only the in-memory config. Stored settings and isPushInit stay as they are, and
		// the next method that finds config null calls initPushConfigInfo.
		if(config != null){
			config = null;
		}
	}
	
	/**
	 * 저장된 CUID, CNAME 으로 사용자 등록을 해제한다.
	 * @param 	context
	 */
	public void unregistPushUser(Context context) {
		// Reads the stored identity with GUEST defaults, the same as registPushUser(Context), so
		// guest rules apply equally to unregistering.
		String cuid = PushSettings.getStringFromStorage("CUID",
				context, "GUEST");
		String cname = PushSettings.getStringFromStorage("CNAME",
				context, "GUEST");
		unregistPushUser(context,  cuid, cname);
	}
	
	/**
	 * UNREG
	 * @param 	context
	 * @param 	cuid
	 * @param	cname
	 */
	public void unregistPushUser(Context context, String cuid, String cname) {
		
		// The branches match registPushUser, so each unregister reaches the channel the user was
		// bound on: in ALL mode GCM under the "user" policy and then UPNS, UPNS only for an exact
		// "UPNS" type, and GCM only otherwise.
		if (!isRegistrationAllowed(context, cuid))
			return;
		
		if(config.getPropertyPushType().equals("ALL")){
			if(config.getServerPolicy().equals("user")){
				unregisterGcmUser(context, cuid, cname);
			}
		} else if(config.getPushType().equals("UPNS")){
			//pass
		} else {
			unregisterGcmUser(context, cuid, cname);
			return;
		}
		unregisterUpnsUser(context, cuid, cname);
	}

	public String getPushCuid(Context context) {
		return PushSettings.getStringFromStorage("CUID",
				context);
	}

	/**
	 * Only stores the identity; nothing is registered until a register call reads it. The third
	 * value is kept under KEY_DUMY and returned by getUserInfo as CLIENT_DUMY.
	 */
	public void setUserInfo(Context context, String cuid, String cname, String dumy) {
		PushSettings.setStringToStorage("CUID", cuid, context);
		PushSettings.setStringToStorage("CNAME", cname, context);
		PushSettings.setStringToStorage("KEY_DUMY", dumy, context);
	}

	public void removeUserInfo(Context context) {
		PushSettings.setStringToStorage("CUID", null, context);
		PushSettings.setStringToStorage("CNAME", null, context);
		PushSettings.setStringToStorage("KEY_DUMY", null, context);
	}

	/**
	 * 저장된 사용자 정보와 psid 를 JSON 으로 반환한다.
	 */
	public JSONObject getUserInfo(Context context) {
		JSONObject userInfo = new JSONObject();
		try {
			// The keys are renamed for callers, for example CUID becomes CLIENT_UID. CLIENT_PSID
			// comes from getPushPsid, which reads config without loading it. If config is null,
			// the exception is caught and the object is returned with only the first three keys.
			userInfo.put("CLIENT_UID", PushSettings.getStringFromStorage("CUID", context));
			userInfo.put("CLIENT_NAME", PushSettings.getStringFromStorage("CNAME", context));
			userInfo.put("CLIENT_DUMY", PushSettings.getStringFromStorage("KEY_DUMY", context));
			userInfo.put("CLIENT_PSID", getPushPsid(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	/**
	 * 등록된 서비스 정보 확인 요청
	 */
	public void getResigterService(Context context) {
		if(config == null){
			initPushConfigInfo(context);
		}

		// ALL asks both receivers, UPNS first. Any non-GCM type asks UPNS only, and GCM asks GCM
		// only.
		if (config.getPropertyPushType().equals("ALL")) {
			sendUpnsRegisterServiceIntent(context);
		} else if (!config.getPushType().equals("GCM")) {
			sendUpnsRegisterServiceIntent(context);
			return;
		}
		sendGcmRegisterServiceIntent(context);
	}

	/**
	 * pushservice 를 중지한다
	 */
	public void stopUPNSService(Context context) {
		
		if(config == null){
			initPushConfigInfo(context);
		}
		PushLog.i("stop upns service");
		try{
		// The stop broadcast here is sent only when the push type is GCM or FCM, while
		// stopPushService sends it only for other types. Any exception is swallowed without a log.
		if(config.getPushType().equals("GCM") ||
		   config.getPushType().equals("FCM")){
		
		   Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
		   PushSettings.sendBroadcast(context, intent);
		}
		}catch(Exception e){
		}
		
		
		}
	
	/**
	 * 호출 시점에 저장된 푸쉬 유형에 해당하는 psid값을 반환한다. 
	 * @param	context
	 */
	public String getPushPsid(Context context) {
		
		// Any type other than exact "GCM" reads UPNS_PSID, so ALL and UPNC configs return the UPNS
		// id. config is used without loading, so initPushConfigInfo must have run first.
		String psid = "UPNS_PSID";
		if(config.getPushType().equals("GCM"))
			psid = "GCM_PSID";
		
		return PushSettings.getStringFromStorage(
				psid, context);
	}
	
	/**
	 * 푸쉬 설정 환경값 들을 반환한다.
	 * @param	context
	 */
	public PushConfig getPushConfigInfo(Context context) {
		// Lazy accessor. The returned object is the shared static config, so changes made through
		// it are seen by every method in this class.
		if(null == config){
			initPushConfigInfo(context);
		}
		return config;
	}
	
	/**
	 * UPNS PushService 동작시킨다
	 */
	public void startPushService(Context context) {
				
		if(config == null){
			initPushConfigInfo(context);
		}
		// GCM configs never start the UPNS service. Other configs start it only once
		// UPNS_SERVER_URL is stored, and the whole config travels in the intent as
		// push_config_info.
		if (!config.getPushType().equals("GCM")) {
			String upnsServerUrl = PushSettings
					.getStringFromStorage("UPNS_SERVER_URL",
							context, null);
			if (upnsServerUrl != null) {
				Intent intent = new Intent(context.getPackageName()
						+ ".START_PUSHSERVICE");
				intent.putExtra("push_config_info", config);
				PushSettings.sendBroadcast(context, intent);
			}
			
		}
		
	}

	/**
	 * Callback 을 저장한다.
	 * @param	context
	 * @param	callback string
	 */
	public void setCurrentCallback(final Context context, String callback) {
		// Stored under CALLBACK and read back by getCurrentCallback; this class never invokes it.
		PushSettings.setStringToStorage("CALLBACK", callback,
				context);
	}
	
	/**
	 * assets 의 Manifest.xml 에서 푸쉬 설정을 읽는다.
	 * 
	 * @param context
	 */
	public void initPushConfigInfo(Context context) {
		// Delegates with no JSON, so this overload leaves the stored CUSTOM_* URLs unchanged.
		initPushConfigInfo(context, null);
	}
	
	
	/**
	 * assets 의 Manifest.xml 에서 푸쉬 설정을 읽는다.
	 * jsonObj 에 CUSTOM_RECEIVER_SERVER_URL, CUSTOM_UPNS_SERVER_URL 이 있으면 저장한다.
	 * 
	 * @param context
	 * @param jsonObj
	 */
	public void initPushConfigInfo(Context context, JSONObject jsonObj) {

		InputStream inputStream = null;
		String manifestfileName="res/Manifest.xml";
		
		if(!libraryInfoLogged) {
			Log.i(logTag, "============================ Push Library Info ============================");
			Log.i(logTag, "Push Library Release Version : 5.1.2.8");
			Log.i(logTag, "Push Library Release Date : 2023.08.23");
			Log.i(logTag, "Push Library Release TYPE : FCM");
			Log.i(logTag, "===========================================================================");
			libraryInfoLogged = true;
		}

		/**
		 * CUSTOM RECEIVER SERVER URL 설정
		 */
		if (jsonObj != null){
			
			// Both custom keys are written whenever jsonObj is given. A jsonObj without them
			// therefore clears earlier custom URLs to empty strings, and parsing falls back to the
			// manifest values.
			try {
				String custom_receiver_server_url = "";
				String custom_upns_server_url = "";
				
				if (jsonObj.has("CUSTOM_RECEIVER_SERVER_URL")) {
					custom_receiver_server_url = jsonObj.getString("CUSTOM_RECEIVER_SERVER_URL");
				}
				if (jsonObj.has("CUSTOM_UPNS_SERVER_URL")) {
					custom_upns_server_url = jsonObj.getString("CUSTOM_UPNS_SERVER_URL");
				}
				
				PushSettings.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", custom_receiver_server_url, context);
				PushSettings.setStringToStorage("CUSTOM_UPNS_SERVER_URL",custom_upns_server_url , context);		
				
				if(config!=null){
					// The custom receiver URL always ends with "/", so "host/api" becomes "host/api/".
					// The custom URLs only reach config when config is already loaded; otherwise they
					// take effect through the CUSTOM_*_SERVER_URL lookups during parsing.
					if(!TextUtils.isEmpty(custom_receiver_server_url)){
						if(!custom_receiver_server_url.endsWith("/")) {
							custom_receiver_server_url += "/";
						}
						config.setReceiverServerUrl(custom_receiver_server_url);
						PushSettings.setStringToStorage("RECEIVER_SERVER_URL", custom_receiver_server_url, context);							
					}
					if(!TextUtils.isEmpty(custom_upns_server_url)){
						config.setUpnsServerUrl(custom_upns_server_url);
					}
				}
				Log.i("Push", "CUSTOM URL SETTIING["+custom_receiver_server_url+"]");
				
			} catch ( JSONException e) {
				DebugLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
			}
			
		}
		// After the first load, calls return here: only the custom URL handling above runs again,
		// and the manifest is not re-read.
		if(isPushInit){
			return;
		}
		// Receivers for these action suffixes are looked up through ReceiverFinder once and cached
		// in PushSettings. Suffixes already cached are skipped.
		String intentName[] = new String[] {
				  ".UPNS_MESSAGE_ARRIVED",
				  ".GCM_MESSAGE_ARRIVED",
				  ".ACTION_COMPLETED",
				  ".ACTION_GCM",
				  ".ACTION_UPNS"
				};

		ReceiverFinder r = new ReceiverFinder(context);
		for(int i=0; i<intentName.length; i++){
			if(PushSettings.getPathAndroidManifestReceiver(intentName[i]) == null){
				ArrayList<String> arrString = (ArrayList<String>)r.getReceivers(new String[] {intentName[i]});
				PushSettings.putPathAndroidManifestReceiver(intentName[i], arrString);		
			}
		}
					
		try
		{
			// The asset path can be overridden through KEY_MANIFEST_FILE. An empty stored value
			// falls back to res/Manifest.xml.
			String fileName_ = PushSettings.getUserStringFromStorage("KEY_MANIFEST_FILE", context, "res/Manifest.xml");
			String file ="";

			if(!TextUtils.isEmpty(fileName_))
				file = fileName_;
			else
				file = manifestfileName;

			inputStream = context.getAssets().open(file);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(inputStream));
			doc.getDocumentElement().normalize();
			
			// A fresh config replaces the old one before any tag is read. It starts as UPNS/UPNS,
			// so a manifest with no receiver element still yields a UPNS config.
			config = new PushConfig();
			config.setPushType("UPNS");
			config.setPropertyPushType("UPNS");
			
			String securityIndexes = "";
			// Without a security-indexes tag a built-in default list is used and KEY_IS_SECURITY
			// is stored as false. With the tag, only the in-memory config records the custom list.
			try{
				securityIndexes = doc.getElementsByTagName("security-indexes").item(0).getChildNodes().item(0).getNodeValue();
				config.setSecurityIndexes(securityIndexes);
				config.setIsSecurityIndexes(true);
			}catch(Exception e){
				DebugLog.d("init", "security-indexes defalut setting.");
				config.setSecurityIndexes("0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694");
				config.setIsSecurityIndexes(false);
				PushSettings.setBoolToStorage("KEY_IS_SECURITY", false, context);
			}
			
			String projectCode = "";
			boolean isProjectCodeCheck = false; //project-id 를 사용하면 license 값을 확인할 필요가 없다.
			try{
				
				// The project code comes from project-id, then app-id, then the license. Finding
				// either tag sets isProjectCodeCheck, which later forces push type GCM and skips
				// the migration block. Example: with no project-id tag, a non-empty license value
				// ends the search and app-id is never read; an empty license value leads on to the
				// app-id lookup.
				NodeList projectIdNl = doc.getElementsByTagName("project-id");
				if(projectIdNl == null || projectIdNl.item(0) == null){
					projectCode = LicenseUtil.getAppIdFromLicense(context);
				}else{
					projectCode = projectIdNl.item(0).getChildNodes().item(0).getNodeValue();
					isProjectCodeCheck =true;
					PushLog.i("project code :: "+projectCode);
					
				}				
			}catch(Exception e){
				projectCode = LicenseUtil.getAppIdFromLicense(context);
			}
			if(TextUtils.isEmpty(projectCode)){
				
				try{
					NodeList projectIdNl = doc.getElementsByTagName("app-id");
					if(projectIdNl == null || projectIdNl.item(0) == null){
						projectCode = LicenseUtil.getAppIdFromLicense(context);
					}else{
						projectCode = projectIdNl.item(0).getChildNodes().item(0).getNodeValue();
						isProjectCodeCheck =true;
						PushLog.i("project code :: "+projectCode);
					}				
				}catch(Exception e){
					projectCode = LicenseUtil.getAppIdFromLicense(context);
				}
			}
			boolean isLogFlag = true;
				
			// getElementsByTagName on the document matches elements at any depth, so this takes
			// the first log element anywhere, including one inside receiver. The receiver loop
			// applies its own log tag again. Only an explicit y turns logging on and lowers
			// PushLog.minLevel to ALL.
			NodeList logNl = doc.getElementsByTagName("log");					
			
			if(logNl != null  && logNl.item(0)!= null ){
				isLogFlag = (logNl.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y"));
				DebugLog.setDebugOn(isLogFlag);
				if(isLogFlag){
					
					DebugLog.setUseLogging("Y", context);
					PushLog.minLevel = DebugLog.ALL;
				}else{
					DebugLog.setUseLogging("N", context);
				}
			}
			
			NodeList optionList = doc.getElementsByTagName("option");
			
			// With no option element, storage encryption stays on. With several option elements,
			// each one overwrites the same keys, so the last one wins.
			if(optionList == null || optionList.getLength() == 0){
				PushSettings.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
			}
			
			for(int s=0; s<optionList.getLength();s++){
				Element optionEL = (Element)optionList.item(s);
				
				try{
					// storage-encrypt stays on unless the value is present and not y. A missing
					// tag throws and also stores true.
					boolean[] encryption_params = {true,true};
					String storage_encrypt = optionEL.getElementsByTagName("storage-encrypt").item(0).getChildNodes().item(0).getNodeValue();
					encryption_params[0] = TextUtils.isEmpty(storage_encrypt) || storage_encrypt.equalsIgnoreCase("y");
					
					
					PushSettings.setUserBooleanToStorage("KEY_IS_ENCRYPTION", encryption_params[0], context);
				}catch(Exception e){
					PushSettings.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, context);
				}
				
				try{
					String openssl_hostname = optionEL.getElementsByTagName("openssl-hostname").item(0).getChildNodes().item(0).getNodeValue();
					
					if(TextUtils.isEmpty(openssl_hostname))
						PushSettings.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
					else
						PushSettings.setStringToStorage("KEY_OPENSSL_HOSTNAME", openssl_hostname, context);
				}catch(Exception e){
					PushSettings.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", context);
				}
				
				try{
					String permission_pass = optionEL.getElementsByTagName("permission-pass").item(0).getChildNodes().item(0).getNodeValue();
					// permission-pass is inverted into PERMISSION_PASS. Empty or n stores true,
					// which makes the register methods ask for the notification permission on API
					// 33 and later; any other value, such as y, stores false and skips the prompt.
					boolean isPermissionPass = TextUtils.isEmpty(permission_pass) || permission_pass.equalsIgnoreCase("n");
					
					PushSettings.setUserBooleanToStorage("PERMISSION_PASS", isPermissionPass, context);
				}catch(Exception e){
					PushSettings.setUserBooleanToStorage("PERMISSION_PASS", true, context);
				}
									
				try{
					// refresh-token, and broadcast-fcm below, are enabled only by y, ignoring case
					// and surrounding spaces. An empty value, any other text or a missing tag
					// disables them.
					String refresh_token = optionEL.getElementsByTagName("refresh-token").item(0).getChildNodes().item(0).getNodeValue();
					if(TextUtils.isEmpty(refresh_token)){
						PushSettings.setRefreshTokenRegist(context, false);
					}else if(refresh_token.trim().toLowerCase().equals("y")){
						PushSettings.setRefreshTokenRegist(context, true);
					}else{
						PushSettings.setRefreshTokenRegist(context, false);
					}
				}catch(Exception e){
					PushSettings.setRefreshTokenRegist(context, false);
				}
				
				try{
					String broadcast = optionEL.getElementsByTagName("broadcast-fcm").item(0).getChildNodes().item(0).getNodeValue();
					if(TextUtils.isEmpty(broadcast)){
						PushSettings.setBroadcastFcm(context, false);
					}else if(broadcast.trim().toLowerCase().equals("y")){
						PushSettings.setBroadcastFcm(context, true);
					}else{
						PushSettings.setBroadcastFcm(context, false);
					}
				}catch(Exception e){
					PushSettings.setBroadcastFcm(context, false);
				}
				
			}
			
			// Migration runs only for license-based projects with storage encryption off. With
			// encryption on, the flag is reset, so a later switch to off migrates again.
			if(!isProjectCodeCheck){
				if(!PushSettings.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)){
					migrateLegacyPreferences(context);
				}else{
					PushSettings.setUserBooleanToStorage("KEY_IS_MIGRATION", false, context);
				}
			}
			
			NodeList nl = doc.getElementsByTagName("receiver");				
			// looping on all receivers				
			for (int s = 0 ; s < nl.getLength(); s++)
			{
				Element el = (Element) nl.item( s );				
			
				try				    
				{				
					String tagName = "file-log";		
					String fileLog = "N";
					
					// file-log y turns on file logging. Any other value disables it, and a missing
					// tag sets the config flag to false without touching DebugLog file logging.
					fileLog = el.getElementsByTagName(tagName).item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					config.setFileLog(fileLog.toLowerCase().equals("y"));
					DebugLog.d("init", "file log :" + config.getIsFileLog());
					if(config.getIsFileLog()){
						DebugLog.setUseFileLogging(context, "Y", true);
					}else{
						DebugLog.setUseFileLogDisable();
					}				
				}				
				catch (Exception e)				
				{				
					DebugLog.d("init", "allow-guest defalut setting : true");
					config.setFileLog(false);
				}				
				
				try {
					String tagName = "allow-guest";
					String allowGuest = "N";
					// A missing allow-guest tag allows guests. Any value other than y forbids
					// them, which switches on the refusals in isRegistrationAllowed.
					allowGuest = el.getElementsByTagName(tagName).item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					config.setAllowGuest( allowGuest.toLowerCase().equals("y"));
					DebugLog.d("init", "allow-guest :" + config.getAllowGuest());
				} catch (Exception e) {
					DebugLog.d("init", "allow-guest defalut setting : true");
					config.setAllowGuest(true);
				}
				
				// Push type precedence: a project or app id tag forces GCM, then a stored
				// EDIT_PUSH_TYPE applies, then the android-push-type tag. That tag must exist when
				// neither earlier source applies, otherwise the exception ends parsing at the
				// outer catch.
				String pushType = PushSettings.getStringFromStorage("EDIT_PUSH_TYPE", context);
				if(isProjectCodeCheck){
					pushType = "GCM";
				}
				
				if (TextUtils.isEmpty(pushType)) {
					pushType = el.getElementsByTagName(
							"android-push-type").item(0).getChildNodes()
							.item(0).getNodeValue();
					DebugLog.d("android - push - type ", "pushtype [" + pushType + "]");
				}else{
					DebugLog.d("android - push - type  EDIT_PUSH_TYPE", "pushtype [" + pushType + "]");
				}
				
				// FCM is renamed GCM. ALL keeps propertyPushType ALL while pushType becomes UPNS,
				// which is why the methods above test both fields.
				if(pushType.equals("FCM")){
					pushType = "GCM";
				}
				
				if (pushType.equals("ALL"))
					config.setPushType("UPNS");
				else
					config.setPushType(pushType);
				
				config.setPropertyPushType(pushType);
				
				DebugLog.d("android - push - type  ", "setpushtype [" + config.getPushType() + "]");
				DebugLog.d("android - push - type  ", "propertyPushType [" + config.getPropertyPushType() + "]");
				
				String dataEncryption = "n";
				
				try{
					dataEncryption = el.getElementsByTagName(
							"data-encryption").item(0).getChildNodes()
							.item(0).getNodeValue();
				}catch(Exception e){
					
				}
				// data-encryption y, ignoring case and spaces, turns the push type into UPNC even
				// when it was GCM, and API_TYPE stores the final type. Example: android-push-type
				// ALL with data-encryption y gives propertyPushType ALL and pushType UPNC.
				if(!TextUtils.isEmpty(dataEncryption) && dataEncryption.toLowerCase().trim().equals("y")){														
					config.setPushType("UPNC");
					config.setDataEnc(true);
					
				}
				
				PushSettings.setStringToStorage("API_TYPE", config.getPushType(), context);
				DebugLog.d("init", "data-encryption : "+dataEncryption);

				try {
					String pageStr = el.getElementsByTagName(
							"page").item(0).getChildNodes().item(0)
							.getNodeValue();
					// A leading slash is dropped, so "/push/view.html" becomes "push/view.html". A
					// missing tag gives an empty page.
					if(pageStr.startsWith("/")){
						pageStr = pageStr.substring(1, pageStr.length());
					}
					config.setPushPage(pageStr);
				} catch (Exception e) {
					DebugLog.v("PushHandler", "page tag default setting.");
					config.setPushPage("");
				}

				String serverStr = "";
				try {
					serverStr = el.getElementsByTagName("server").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
				} catch (Exception e) {
					DebugLog.e("PushHandler", "Not exist upmc server tag.");
					serverStr = "";
				}					
				
				// A stored CUSTOM_RECEIVER_SERVER_URL overrides the server tag, and a trailing
				// slash is always added. "host/api" becomes "host/api/", and a missing tag with no
				// custom URL becomes "/".
				if(!PushSettings.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context, "").equals(""))
				{
					serverStr = PushSettings.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", context);
				}
					
				if(!serverStr.endsWith("/")) {
					serverStr += "/";
				}
				
				config.setReceiverServerUrl(serverStr);	
				PushSettings.setStringToStorage("RECEIVER_SERVER_URL", serverStr, context);		
				
				String logServerStr = "";
				try {
					logServerStr = el.getElementsByTagName(
							"log-server").item(0).getChildNodes().item(0)
							.getNodeValue();
				} catch (Exception e) {
					DebugLog.i("PushHandler", "Not exist log server tag.");
					logServerStr = "";
				}
				
				// The log server follows the same override and trailing-slash rule, but only a
				// non-empty result is set on config and stored under LOG_SERVER_URL.
				if(!PushSettings.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context, "").equals(""))
				{
					logServerStr = PushSettings.getStringFromStorage("CUSTOM_LOG_SERVER_URL", context);
				}
										
				if(!TextUtils.isEmpty(logServerStr)){
					if(!logServerStr.endsWith("/")) {
						logServerStr += "/";
					}
					
					config.setLogServerUrl(logServerStr);	
					PushSettings.setStringToStorage("LOG_SERVER_URL", logServerStr, context);							
				}else{
					PushSettings.setStringToStorage("", logServerStr, context);			
				}
				
				NodeList timeoutNl = el.getElementsByTagName("timeout");
				// timeout is stored as an int. A non-numeric value throws NumberFormatException
				// out to the outer catch, which ends the parse at this receiver.
				if(timeoutNl != null && timeoutNl.item(0) != null){							
					String receiverServerTimeOut = el.getElementsByTagName("timeout").item(0).getChildNodes().item(0).getNodeValue();
					config.setTimeout(receiverServerTimeOut);
					PushSettings.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(receiverServerTimeOut), context);
				}
				
				NodeList receiverLogNl = el.getElementsByTagName("log");		
				
				if(receiverLogNl.item(0) != null ){
					isLogFlag = (receiverLogNl.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y"));
					DebugLog.setDebugOn(isLogFlag);
					if(isLogFlag){
						
						DebugLog.setUseLogging("Y", context);
						PushLog.minLevel = DebugLog.ALL;
					}else{
						DebugLog.setUseLogging("N", context);
					}
				}
				
				// Missing device-type, version and policy tags fall back to mobile, 4.0 and user.
				// The stb device type and the user policy change how CNAME and CUID are filled in
				// the registration methods.
				try {
					String deviceType = el
							.getElementsByTagName("device-type").item( 0 )
							.getChildNodes().item( 0 ).getNodeValue();						
					config.setDeviceType(deviceType);
					
				} catch (Exception e) {
					DebugLog.e("PushHandler", "device-type tag default setting.");
					config.setDeviceType("mobile");
					
				}

				try {
					String version = el.getElementsByTagName(
							"version").item( 0 ).getChildNodes().item( 0 )
							.getNodeValue();						
					
					config.setVersion(version);
					
				} catch (Exception e) {
					DebugLog.e("PushHandler", "version tag default setting.");
					config.setVersion("4.0");
					
				}
				

				try {												
					
					String payloadCustomerCodeStr = el.getElementsByTagName("customer-code").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					
					config.setCustomerCode(payloadCustomerCodeStr);
					
				} catch (Exception e) {
					DebugLog.i("PushHandler", "customer-code tag default setting.");
					config.setCustomerCode("");
				}					
				
				try {												
					
					String policyStr = el.getElementsByTagName("policy").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					
					config.setServerPolicy(policyStr);
					
				} catch (Exception e) {
					DebugLog.e("PushHandler", "policy tag default setting.");
					config.setServerPolicy("user");
				}
				
				
				try {
					
					// show-fail-acquire-token is on only for y, ignoring case; a missing tag
					// stores false.
					boolean showTokenAcquireInfo = el.getElementsByTagName("show-fail-acquire-token").item( 0 ).getChildNodes().item( 0 ).getNodeValue().toLowerCase().equals("y");
					
					PushSettings.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", showTokenAcquireInfo, context);
					DebugLog.i("PushHandler", "show token info : "+showTokenAcquireInfo);
				} catch (Exception e) {
					PushSettings.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", false, context);

				}
				// gcm-sender-id 가 없거나 비어 있으면 fcm-sender-id 를 사용한다
				try {
					// Sender ids are read only for GCM, FCM and ALL configs and are also copied
					// into the static PushConstants.GCM_SENDER_ID. If reading throws,
					// fcm-sender-id is tried once more; when that fails too, only an error is
					// logged.
					if (config.getPushType().equals("GCM") ||config.getPushType().equals("FCM") || config.getPropertyPushType().equals("ALL")) {
						NodeList targetList = el
								.getElementsByTagName("gcm-sender-id");
						
						if(targetList == null || targetList.getLength() == 0){
							targetList = el
									.getElementsByTagName("fcm-sender-id");
						}
						if(TextUtils.isEmpty(targetList.item(0).getChildNodes().item( 0 ).getNodeValue())){
							targetList = el.getElementsByTagName("fcm-sender-id");
						}
						String senderId = targetList.item(0).getChildNodes().item( 0 ).getNodeValue();
						config.setGcmSenderId(senderId);
						PushConstants.GCM_SENDER_ID = senderId;
					}
				}catch(Exception e){
					try{
						String senderId = el
								.getElementsByTagName("fcm-sender-id")
								.item(0).getChildNodes().item(0).getNodeValue();
						config.setGcmSenderId(senderId);
						PushConstants.GCM_SENDER_ID = senderId;
					}catch(Exception e2){
						PushLog.e("Not declared SENDER ID");
					}
				}
				try{						
					// use-phone_number y, ignoring case, enables PushSettings.setUseDumy; a
					// missing tag disables it.
					boolean useDumy = el.getElementsByTagName("use-phone_number").item( 0 ).getChildNodes().item( 0 ).getNodeValue().toLowerCase().equals("y");					
					
					PushSettings.setUseDumy(context, useDumy);
				}catch(Exception e){
					DebugLog.e("PushHandler", "use-p_number tag default setting. = false");
					PushSettings.setUseDumy(context, false);						
				}
				try {												
					
					String usePermissionStr = el.getElementsByTagName("use-permission").item(0).getChildNodes().item( 0 ).getNodeValue();
					
					// use-permission is true only for Y, ignoring case; a missing tag gives false.
					config.setUsePermission("Y".equalsIgnoreCase(usePermissionStr) ? true : false);
					DebugLog.d("PushHandler", "useReceivePermission: " + usePermissionStr);
				} catch (Exception e) {
					DebugLog.d("PushHandler", "use-permission tag default setting. useReceivePermission: N");
					config.setUsePermission(false);
				}
				

			}
			
			// Each umpc element stores UMPC_SERVER_URL with the custom override first and a
			// trailing slash added, so even an empty value is stored as "/". Its timeout goes to
			// UMPC_UMPC_TIMEOUT, which defaults to 30000 when the tag is missing or not an
			// integer.
			NodeList nl2 = doc.getElementsByTagName("umpc");
			for (int s = 0 ; s < nl2.getLength(); s++)
			{

				Element el = (Element) nl2.item( s );
				
				try {
											
					String umpcServerStr ="";
					NodeList umpcServerNl = null;
					try {							

						umpcServerNl = el.getElementsByTagName("server");
						umpcServerStr = umpcServerNl.item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					} catch (Exception e) {
						
						DebugLog.e("PushHandler", "Not exist umpc server tag.");
						umpcServerStr = "";
					}
					
					try {
						if(!TextUtils.isEmpty(PushSettings.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context, "")))
						{
							umpcServerStr = PushSettings.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", context);
						}

						if(!umpcServerStr.endsWith("/")) {
							umpcServerStr += "/";
						}

						if(!TextUtils.isEmpty(umpcServerStr)){
							PushSettings.setStringToStorage("UMPC_SERVER_URL", umpcServerStr, context);								
							DebugLog.i("PushHandler", "umpc url : "+umpcServerNl);
						}
					} catch (Exception e) {
						
						e.printStackTrace();
					}				
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				try {

					PushSettings.setIntToStorage("UMPC_UMPC_TIMEOUT", Integer.parseInt(el.getElementsByTagName("timeout").item( 0 ).getChildNodes().item( 0 ).getNodeValue().trim()), context);
				} catch (Exception e) {
					PushSettings.setIntToStorage("UMPC_UMPC_TIMEOUT", 30000, context);
				}						
			}
			
			// PACKAGE_NAME receives the project code found above, from a tag or the license.
			PushSettings.setStringToStorage("PACKAGE_NAME", projectCode, context);

			// UPNS connection settings are read only when the final push type is not GCM, so ALL
			// and UPNC configs read them too.
			if (!config.getPushType().equals("GCM")) {
				NodeList nl_upns = doc.getElementsByTagName("upns");	
				for (int s = 0 ; s < nl_upns.getLength(); s++){
					Element el_upns = (Element) nl_upns.item( s );
					
					if(el_upns == null){
						continue;
					}
					NodeList targetList =  el_upns.getElementsByTagName("agent-service-type");
					
					if(targetList != null)
						config.setUpnsServiceType(targetList.item(0).getChildNodes().item( 0 ).getNodeValue());
					
					// Agent mode also reads the agent APK name, package name and class path.
					// getServicePackageName uses the package name to address the UPNS broadcasts.
					if("agent".equals(config.getUpnsServiceType())){
						targetList =  el_upns.getElementsByTagName("agent-apk-name");
						if(targetList != null)
							config.setAgentApkName(targetList.item(0).getChildNodes().item( 0 ).getNodeValue());
					
						targetList =  el_upns.getElementsByTagName("agent-package-name");
						if(targetList != null)
							config.setAgentPackageName(targetList.item(0).getChildNodes().item( 0 ).getNodeValue());
						
						targetList =  el_upns.getElementsByTagName("agent-classpath");
						if(targetList != null)
							config.setUpnsClassPath(targetList.item(0).getChildNodes().item( 0 ).getNodeValue());
					}
					
					if( config.getPushType().equals("GCM")){
						continue;
					}

					String upnsServerUrlStr ="";
					
					try {

						upnsServerUrlStr = el_upns.getElementsByTagName("agent-server-url").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					} catch (Exception e) {
						
						DebugLog.d("PushHandler", "Not exist agent-server-url tag.");
					}
					
					// A stored CUSTOM_UPNS_SERVER_URL replaces agent-server-url. Unlike the
					// receiver URL, no trailing slash is added.
					if(!PushSettings.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context, "").equals(""))
					{
						upnsServerUrlStr = PushSettings.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", context);
					}
					config.setUpnsServerUrl(upnsServerUrlStr);
						
					targetList = el_upns
							.getElementsByTagName("agent-restart-interval");
					
					// agent-restart-interval is given in seconds and passed to setKeepAliveTime in
					// milliseconds, so "30" gives 30000. A non-numeric value is still kept in
					// config and RESTART_INTERVAL but skips setKeepAliveTime. Without the tag, 60
					// s is used.
					if(targetList != null && targetList.item(0) != null){									
						String interval = el_upns
								.getElementsByTagName("agent-restart-interval").item( 0 )
								.getChildNodes().item( 0 ).getNodeValue();
						config.setUpnsRestartInterval(interval);	

						try {
							long restartInterval = Long.parseLong(interval);
							PushLog.e("restart interval : "+restartInterval) ;
							
							PushSettings.setKeepAliveTime(restartInterval *1000, context);
							
						} catch (Exception e) {
							e.printStackTrace();
							
						}
						PushSettings.setStringToStorage("RESTART_INTERVAL", interval, context);	
					}else{								
						PushSettings.setStringToStorage("RESTART_INTERVAL", "60", context);
						PushLog.i("restart interval (default setting) :60");
						PushSettings.setKeepAliveTime(60*1000, context);
					}
					
					PushSettings.setMqttKeepAliveWaitSecs(10, context);									
					targetList =  el_upns.getElementsByTagName("agent-receive-confirm");
					if(targetList != null ){	
						if(targetList.item(0) != null){
							String receiveConfirm = targetList.item(0).getChildNodes().item( 0 ).getNodeValue();
							config.setReceiveConfirmType(receiveConfirm);
							PushSettings.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", receiveConfirm, context);
						}
					}
					
					
					try{
							String reconInterval_1_2_3 = el_upns.getElementsByTagName("reconnect-interval").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
							// reconnect-interval lists seconds, stored as milliseconds in the
							// static retry constants. A one-character value such as "5" sets all
							// three to 5000, and "3,5,10" sets 3000, 5000 and 10000. A
							// two-character value such as "10" matches neither test, and a list
							// with fewer than three numbers throws; both cases keep the current
							// constants.
							String[] s_recon = reconInterval_1_2_3.split(",");										
							
							if(s_recon != null && reconInterval_1_2_3.length() == 1){
								int recon_1 = Integer.parseInt(s_recon[0].trim());
								PushConstants.RETRY_INTERVAL_CNT1 = recon_1 * 1000;
								PushConstants.RETRY_INTERVAL_CNT2 = recon_1 * 1000;
								PushConstants.RETRY_INTERVAL_CNT3 = recon_1 * 1000;
							}else if (s_recon != null && reconInterval_1_2_3.length() > 2 )
							{
								int recon_1 = Integer.parseInt(s_recon[0].trim());
								int recon_2 = Integer.parseInt(s_recon[1].trim());
								int recon_3 = Integer.parseInt(s_recon[2].trim());
								
								PushConstants.RETRY_INTERVAL_CNT1 = recon_1 * 1000;
								PushConstants.RETRY_INTERVAL_CNT2 = recon_2 * 1000;
								PushConstants.RETRY_INTERVAL_CNT3 = recon_3 * 1000;
							}
							
							DebugLog.d("PushHandler", "reconnect-interval: " + " reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1
															+ " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2
															+ " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
					}catch(Exception e){
						DebugLog.d("PushHandler", "reconnect-interval tag default setting: " + " reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1
							+ " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2
							+ " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
					}
					
					try{
						// reallocate-interval follows exactly the same parsing rules, applied to
						// the REALLOCATE constants.
						String reallocateInterval_1_2_3 = el_upns.getElementsByTagName("reallocate-interval").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
						String[] s_recon = reallocateInterval_1_2_3.split(",");
						
						if(s_recon != null && reallocateInterval_1_2_3.length() == 1){
							int real_1 = Integer.parseInt(s_recon[0].trim());
							PushConstants.REALLOCATE_INTERVAL_CNT1 = real_1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT2 = real_1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT3 = real_1 * 1000;
						}else if (s_recon != null && reallocateInterval_1_2_3.length() > 2){
							int real_1 = Integer.parseInt(s_recon[0].trim());
							int real_2 = Integer.parseInt(s_recon[1].trim());
							int real_3 = Integer.parseInt(s_recon[2].trim());
						
							PushConstants.REALLOCATE_INTERVAL_CNT1 = real_1 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT2 = real_2 * 1000;
							PushConstants.REALLOCATE_INTERVAL_CNT3 = real_3 * 1000;
						}
						DebugLog.d("PushHandler", "reallocate-interval: " + " reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1
														+ " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2
														+ " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
					}catch(Exception e){
						DebugLog.d("PushHandler", "reallocate-interval tag default setting: " + " reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1
								  + " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2
								  + " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
					}
					try{
						// retry-regist-count is kept as the raw string in
						// PushConstants.MAX_ATTEMPTS; a missing tag leaves the existing value.
						PushConstants.MAX_ATTEMPTS = el_upns.getElementsByTagName("retry-regist-count").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
					}catch(Exception e){
						DebugLog.d("PushHandler", "retry-regist-count tag default setting. retry-regist-count: " + PushConstants.MAX_ATTEMPTS);
					}
					
					try{
						String timeout = el_upns.getElementsByTagName("mqtt-timeout").item( 0 ).getChildNodes().item( 0 ).getNodeValue();
						if(TextUtils.isEmpty(timeout))
							timeout = String.valueOf(10);

						// mqtt-timeout has a floor of 4, so "2" stores 4. An empty value stores
						// 10, and a missing or non-numeric tag also stores 10.
						int tempValue = Integer.parseInt(timeout);
						if(tempValue <= 4)tempValue = 4;
						PushSettings.setIntToStorage("KEY_MQTT_TIMEOUT", tempValue, context);
						
						DebugLog.d("PushHandler", "mqtt-timeout: " + timeout);
					}catch(Exception e){
						DebugLog.d("PushHandler", "mqtt-timeout tag default setting. mqtt-timeout: "+10);
						PushSettings.setIntToStorage("KEY_MQTT_TIMEOUT", 10, context);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			// The asset stream is closed whether parsing succeeded or not.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Set even when the catch above ran, so later calls in this process do not retry the
		// parse.
		isPushInit = true;
	}

	/**
	 * FCM 토큰이 저장된 GCM_PSID 와 다른지 확인하여 handler 로 결과를 보낸다 (변경: 1, 동일: 2)
	 */
	public void isGCMTokenChanged(final Context context, final Handler handler) {
		new AsyncTask<Void, Void, String>() {

			// Written from the token callback and read in onPostExecute.
			boolean tokenChanged = false;

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					if(!PushSettings.checkNetwork(context)){
						PushLog.e("Network is Not Support");
						return null;
					}

					PushSettings.getFcmToken(context, new CompletionCallback() {

						@Override
						public void onCompleted(String token) {
							// An empty token is reported remotely when mIsSendLog is on. The token
							// is then compared with the stored GCM_PSID, and any difference marks
							// it as changed.
							if(TextUtils.isEmpty(token) && PushSettings.mIsSendLog){
								RequestSender.getInstance(context).sendErrorLog(PushLog.getLog("gcm token is null"));
							}
							String oldToken = PushSettings.getStringFromStorage("GCM_PSID", context);
							DebugLog.d("PushHandler", "[isGCMTokenChanged] regId: " + token);
							DebugLog.d("PushHandler", "[isGCMTokenChanged] oldRegId: " + oldToken);
							if(!token.equals(oldToken)){
								tokenChanged = true;
								if(TextUtils.isEmpty(token) && PushSettings.mIsSendLog){
									RequestSender.getInstance(context).sendErrorLog(PushLog.getLog("getToken : null"));
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					if(PushSettings.mIsSendLog){
						RequestSender.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
					}
					PushSettings.showFailAcquireToken(context);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread and sends what=1 when the token differed
				// from GCM_PSID. It sends what=2 otherwise, including after a network failure or
				// an exception, always with obj 0.
				Message message = handler.obtainMessage(tokenChanged ? 1 : 2, Integer.valueOf(0));
				handler.sendMessage(message);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * keep alive interval 을 설정한다
	 * @param	interval
	 */
	public void setKeepAliveInterval(final Context context,long interval) {

		// The value is passed to PushSettings unconverted, so callers give milliseconds, the same
		// unit parsing passes after multiplying seconds by 1000.
		PushSettings.setKeepAliveTime(interval, context);
	}
	
	/**
	 * mqtt keep alive interval 을 설정한다
	 * @param	interval
	 */
	public void setMqttKeepAliveInterval(final Context context,long interval) {

		PushSettings.setMqttKeepAliveTime(interval, context);
	}
	
	/**
	  * Push Payload 데이터를 저장한다
	  * @param context
	  * @param json String 타입 Json Format
    */
	public void setPushJsonData(Context context, String json){
		// Stores the raw payload string. removePushJsonData writes "" instead of removing the key,
		// and hasPushJsonData treats that as absent.
		PushSettings.setStringToStorage("JSON_DATA", json, context);
	}
	
	/**
	  * Push Payload 데이터를 삭제 한다
	  * @param context
    */
	public void removePushJsonData(Context context){
		PushSettings.setStringToStorage("JSON_DATA", "", context);
	}
	
	/**
	  * 저장된 Push Payload 데이터를 얻어온다 
	  * @param context
    */		
	public String getPushJsonData(Context context){
		return PushSettings.getStringFromStorage("JSON_DATA", context);
	}

	/**
	 * BadgeNo 를 설정한다
	 * 
	 * @param context
	 */
	public void initBadgeNo(Context context, final String badgeNo) {
		
		if(config == null){
			initPushConfigInfo(context);
		}

		// ALL sends the UPNS badge now and the GCM badge 50 ms later on the calling thread's
		// Looper. An exact "UPNS" type sends UPNS only, and every other type, UPNC included, sends
		// GCM only.
		if (config.getPropertyPushType().equals("ALL")) {
			sendUpnsBadgeNo(context, badgeNo);
			new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					sendGcmBadgeNo(context, badgeNo);
				}
			}, 50);
		} else if (config.getPushType().equals("UPNS")) {
			sendUpnsBadgeNo(context, badgeNo);
		} else {
			sendGcmBadgeNo(context, badgeNo);
		}
	}

	/**
	 * pushservice 를 중지한다
	 */
	public void stopPushService(Context context) {
		
		if(config == null){
			initPushConfigInfo(context);
		}
		PushLog.i("stop service");
		
		// GCM and FCM configs have no UPNS service to stop, so the call returns after logging.
		if(config.getPushType().equals("GCM") || config.getPushType().equals("FCM"))
			return;
		
		Intent intent = new Intent(context.getPackageName() + ".STOP_PUSHSERVICE");
		PushSettings.sendBroadcast(context, intent);
	}
	

	/**
	 * 그룹별 푸쉬 등록 요청
	 * @param	context
	 * @param	registerUserGroup 그룹명
	 */
	public void registerUserGroup(Context context, String registerUserGroup) {
		
		if(config == null){
			initPushConfigInfo(context);
		}
		Intent intent;
		String target;
		// Group requests go to UPNS in ALL mode or for an exact "UPNS" type, so in ALL mode only
		// UPNS receives the group. Every other type, UPNC included, uses the GCM receiver.
		if(config.getPropertyPushType().equals("ALL") || config.getPushType().equals("UPNS")){
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			target = ".UPNS_REG_GROUP";
		}else{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			target = ".GCM_REG_GROUP";
		}
		intent.putExtra("BUNDLE", target);
		intent.putExtra("group_info", registerUserGroup);
		PushSettings.sendBroadcast(context, intent);
	}

	public void unregisterUserGroup(Context context,
			String unregisterUserGroup) {
		
		if(config == null){
			initPushConfigInfo(context);
		}
		Intent intent;
		String target;
		if(config.getPropertyPushType().equals("ALL") || config.getPushType().equals("UPNS")){
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			target = ".UPNS_UNREG_GROUP";
		}else{
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			target = ".GCM_UNREG_GROUP";
		}
		intent.putExtra("BUNDLE", target);
		intent.putExtra("group_info", unregisterUserGroup);
		PushSettings.sendBroadcast(context, intent);
	}

	/**
	 * 메시지 수신후 읽음 처리 :  
	 * @param context
	 * @param readMessageInfo
	 */
	public void pushMessageReadConfirm(Context context ,ConfirmMessage readMessageInfo){
		Intent intent;
		String target;
		// Routing follows the message's own pnsid, not the config: only GCM goes to the GCM
		// receiver, and anything else goes to UPNS.
		if(readMessageInfo.getPnsid().equals("GCM")){
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			target = ".GCM_READ_CONFIRM";
		}else{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			target = ".UPNS_READ_CONFIRM";
		}
		intent.putExtra("BUNDLE", target);
		intent.putExtra("read_msg_info", readMessageInfo);
		PushSettings.sendBroadcast(context, intent);
		
	}
	
	
	/**
	 * 메시지 수신 확인: 
	 * @param context
	 * @param recieveMessageInfo
	 * 
	 */
	public void pushMessageReceiveConfirm(Context context ,ConfirmMessage recieveMessageInfo){
		Intent intent;
		String target;
		// Routes the same way as pushMessageReadConfirm, keyed on the received message's pnsid.
		if(recieveMessageInfo.getPnsid().equals("GCM")){
			intent = new Intent(context.getPackageName() + ".ACTION_GCM");
			target = ".GCM_RECEIVE_CONFIRM";
		}else{
			intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
			target = ".UPNS_RECEIVE_CONFIRM";
		}
		intent.putExtra("BUNDLE", target);
		intent.putExtra("receive_msg_info", recieveMessageInfo);
		PushSettings.sendBroadcast(context, intent);
		
	}

	/**
	 * 저장된 Callback 을 반환한다.
	 * 
	 * @param Context
	 * @return String
	 */
	public String getCurrentCallback(Context context) {
		return PushSettings.getStringFromStorage("CALLBACK",
				context);
	}
	
	/**
	 * UPNS Push Agent APP 실행함
	 * @param Context
	 */
    public void runPushAgent(Context context)
    {
    	// Agent mode starts the agent's service by explicit package, so it runs in that separate
    	// app. In-app mode starts the local service through startPushService once UPNS_SERVER_URL
    	// is stored. Nothing happens when the service is already running.
    	if (!PushSettings.isServiceRunning(context)) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String pkgName = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(pkgName + ".START_PUSHSERVICE");
				intent.setPackage(pkgName);
				context.startService(intent);
			} else {
				String upnsServerUrl = PushSettings.getStringFromStorage("UPNS_SERVER_URL", context, null);
				if (upnsServerUrl != null) {
					startPushService(context);
				}
			}
			
	    }
    }
    
    /**
	 * UPNS Push Agent APP 중지함
	 * @param Context
	 */
    public void stopPushAgent(Context context)
    {
    	// Agent mode stops the agent's service with an intent addressed to its package, and in-app
    	// mode delegates to stopPushService. Nothing happens when no service is running.
    	if (PushSettings.isServiceRunning(context)) {
			if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
				String pkgName = getPushConfigInfo(context).getAgentPackageName();
				Intent intent = new Intent(pkgName + ".START_PUSHSERVICE");
				intent.setPackage(pkgName);
				context.stopService(intent);
			} else 
				stopPushService(context);
			
	    }
    }
    
    public void sendPushMessage(Context context, String targetcuid ,String targetcname ,String message ,String soundVal ,String sendDate ,String sendType ,String sender ,String ext ,String priority ,String isPublicPush ,String serviceCode){
    	
    	// Defaults badgeNo to "1" and forwards to the full overload on the singleton.
    	getInstance().sendPushMessage(context, targetcuid, targetcname, message, soundVal, sendDate, sendType, sender, ext, priority, isPublicPush, serviceCode, "1");
    }
    
    /**
     * Push 메시지 전송 요청
     */
    public void sendPushMessage(Context context, String targetcuid ,String targetcname ,String message ,String soundVal ,String sendDate ,String sendType ,String sender ,String ext ,String priority ,String isPublicPush ,String serviceCode ,String badgeNo){
    	SendMessageInfo info;
    	
    	// Defaults to the GCM receiver. Any non-GCM type, including ALL (parsed to UPNS) and UPNC,
    	// sends through UPNS with UPNS_PSID. config is read without loading, so initPushConfigInfo
    	// must have run first. The sender's own psid travels with the target cuid.
    	String bundleName = ".GCM_SEND_MESSAGE";
    	String action = context.getPackageName() + ".ACTION_GCM";
    	if(!config.getPushType().equals("GCM")) {
    	   bundleName = ".UPNS_SEND_MESSAGE";
    	   
    	   action = context.getPackageName() + ".ACTION_UPNS";
    	   
    	   info = new SendMessageInfo();
    	   info.setCuid(targetcuid);				       			
    	   info.setAppId(PushSettings.getAppId(context));
    	   info.setMessage(message);
    	   info.setSound(soundVal);
    	   info.setSendDate(sendDate);
    	   info.setType(sendType);
    	   info.setSender(sender);
    	   info.setExt(ext);
    	   info.setPriority(priority);
    	   info.setIsPublicPush(isPublicPush);
    	   info.setServiceCode(serviceCode);
    	   info.setUseBadgeNo(badgeNo);
    	   info.setPsid(PushSettings.getStringFromStorage(
				"UPNS_PSID", context));
    	   info.setReceivertServerUrl(config.getReceiverServerUrl());
    	   info.setUpnsServerUrl(config.getUpnsServerUrl());
    	   info.setUpnsRestartInterval(config.getUpnsRestartInterval());
    	   
    	}else {
    		info = new SendMessageInfo();
     	   	info.setCuid(targetcuid);				       			
     	   	info.setAppId(PushSettings.getAppId(context));
     	   	info.setMessage(message);
     	   	info.setSound(soundVal);
     	   	info.setSendDate(sendDate);
     	   	info.setType(sendType);
     	   	info.setSender(sender);
     	   	info.setExt(ext);
     	   	info.setPriority(priority);
     	   	info.setIsPublicPush(isPublicPush);
     	   	info.setServiceCode(serviceCode);
     	   	info.setUseBadgeNo(badgeNo);
     	   	info.setPsid(PushSettings.getStringFromStorage(
				"GCM_PSID", context));
     	   	info.setReceivertServerUrl(config.getReceiverServerUrl());
     	   	info.setUpnsServerUrl(config.getUpnsServerUrl());
     	   	info.setUpnsRestartInterval(config.getUpnsRestartInterval());
    	}
		Intent intent = new Intent(action);
		intent.putExtra("BUNDLE", bundleName);
		intent.putExtra("send_msg_info", info);
		PushSettings.sendBroadcast(context, intent);						
    }
    
    
}
