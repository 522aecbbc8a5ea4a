package app.push3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushTask;
import pushcommon.AgentInstaller;
import app.common.ConfirmMessage;
import app.common.DebugLog;
import app.common.PushConfig;
import pushnet.HttpClient2;
import pushnet.PurchaseListener;
import app.util.PushSettings;

/**
 * Singleton front end to PushManager. Most public methods run initPushConfig on first use, and the
 * unregister methods clear the flag again.
 */
public class PushManager2 {
	private static PushManager2 instance = null;
	private static final String LOG_TAG = "e";
	private boolean initialized = false;

	public static PushManager2 getInstance() {
		if(instance == null)
			instance = new PushManager2();
		return instance;
	}

	private void applyServerInfo(Context context, JSONObject info){
		String RECEIVER_SERVER_URL = "";
		String UPNS_SERVER_URL = "";
		if(info != null){
			DebugLog.i("SERVER_INFO [PARAMS]", info.toString());

			try {
				RECEIVER_SERVER_URL = info.has("CUSTOM_RECEIVER_SERVER_URL") ? info.getString("CUSTOM_RECEIVER_SERVER_URL") : "";
				UPNS_SERVER_URL = info.has("CUSTOM_UPNS_SERVER_URL") ? info.getString("CUSTOM_UPNS_SERVER_URL") : "";

				// Both custom URLs are stored even when absent or empty, so a call without them
				// clears values saved earlier.
				PushSettings.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", RECEIVER_SERVER_URL, context);
				PushSettings.setStringToStorage("CUSTOM_UPNS_SERVER_URL", UPNS_SERVER_URL, context);

				if(!TextUtils.isEmpty(RECEIVER_SERVER_URL)){
					String receiverUrl = RECEIVER_SERVER_URL;

					// Normalizes the receiver URL to end with a slash. Example: "host/api" becomes
					// "host/api/".
					if(!receiverUrl.endsWith("/")){
						receiverUrl += "/";
					}
					PushConfig pushConfig = PushManager.getInstance().getPushConfigInfo(context);
					// The receiver URL is applied to the live config and to RECEIVER_SERVER_URL
					// only when a config exists. The UPNS URL is only stored here.
					if(pushConfig != null){
						DebugLog.i("SERVER_INFO", "UPMC SET ["+receiverUrl+"]");
						pushConfig.setReceiverServerUrl(receiverUrl);
						PushSettings.setStringToStorage("RECEIVER_SERVER_URL", receiverUrl, context);
					}
				}else{
					DebugLog.i("SERVER_INFO", "UPMC CUSTOM URL is NULL");
				}
			} catch (JSONException e) {
				DebugLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
			}
		}

		// Runs even when info is null, in which case it logs "null".
		try {
			DebugLog.i("custom setting info", info != null ? info.toString(2) : "null");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Removes the config held by PushManager when this object is finalized.
		PushManager.getInstance().removePushConfigInfo();
		super.finalize();
	}

	private void startAlive(Context context) {
		PushManager.getInstance().getResigterService(context);
		PushManager.getInstance().reqAppAlive(context);
	}

	private void initPushConfig(Context context) {
		PushManager.getInstance().initPushConfigInfo(context);
		initialized = true;
	}

	private void applyPushConfig(Context context, JSONObject custom_param) {
		PushManager.getInstance().initPushConfigInfo(context, custom_param);
	}

	/**
	 * getPushRegStatus()
	 * param : context
	 * desc : 푸시 등록 상태를 응답한다.
	 * return : 0 - UPNS PSID 가 저장된 상태
	 *          1 - 앱 등록중 인 상태
	 *          2 - UPNS PSID 가 없는 상태
	 */
	public int getPushRegStatus(Context context){
		if(!initialized) initPushConfig(context);
		String psId = PushSettings.getStringFromStorage("UPNS_PSID", context);
		AsyncTask<Void, Void, Void> mPushRegTask = PushTask.mPushRegTask;
		// A running registration task takes precedence, so 1 is returned even when a PSID is
		// already stored.
		if(mPushRegTask != null && mPushRegTask.getStatus() == AsyncTask.Status.RUNNING){
			return 1;
		}else{
			if(!TextUtils.isEmpty(psId)) return 0;
			else return 2;
		}
	}

	/**
	 * getPushCuid()
	 * param : context
	 * desc : 등록시 지정한 CUID 값을 응답한다.
	 *
	 */
	public String getPushCuid(Context context) {
		if (!initialized) {
			PushManager2.getInstance().initPushServer(context);
		}

		return PushManager.getInstance().getPushCuid(context);
	}

	/**
	 * getPushPsid()
	 * param : context
	 * desc : PSID 를 응답한다.
	 *
	 */
	public String getPushPsid(Context context) {
		if (!initialized) {
			PushManager2.getInstance().initPushServer(context);
		}

		return PushManager.getInstance().getPushPsid(context);
	}

	/**
	 * initPushServer()
	 * param : context
	 * desc : 푸시 설정 정보를 초기화한다.
	 */
	public void initPushServer(Context context) {
		initPushServer(context, null);
	}

	/**
	 * initPushServer()
	 * param : context, custom_param
	 * desc : 서버 정보를 반영하고, 아직 초기화되지 않았다면 푸시 설정 정보를 초기화한다.
	 */
	public void initPushServer(Context context, JSONObject custom_param) {
		// Server info is applied before the initialized check, so custom URLs passed on a repeated
		// call still take effect even though the rest of this method is skipped.
		applyServerInfo(context, custom_param);
		if (initialized) {
			DebugLog.d(LOG_TAG, "[initPushServer] Already Registered.");
			return;
		}
		// This call is what sets initialized: getPushConfigInfo runs initPushConfig on first use,
		// so the custom parameters below are applied on top of a freshly initialized config.
		getInstance().getPushConfigInfo(context);
		PushSettings.encryptSharedInfo(context);
		applyPushConfig(context, custom_param);
		PushSettings.setEtcParamSettings(context, custom_param);
	}

	/**
	 * initPushServer()
	 * param : context, custom_param, STBID
	 * desc : STB ID 를 저장한 뒤 initPushServer(Context, JSONObject) 를 수행한다.
	 */
	@Deprecated
	public void initPushServer(Context context, JSONObject custom_param, String STBID) {
		if(!TextUtils.isEmpty(STBID)){
			PushSettings.setStringToStorage("STB_ID", STBID, context);
			PushSettings.setStbId(STBID);
		}else{
			DebugLog.e(LOG_TAG, "[initPushServer] stbId is null.");
		}
		initPushServer(context, custom_param);
	}


	/**
	 * changePushService()
	 * param : context, jsonObject
	 * desc : 푸시서비스 유형이 변경 되었을때, 하나의 인터페이스로 처리 한다.
	 * param - EDIT_PUSH_TYPE
	 */
	public void changePushService(Context context, JSONObject json) {
		// A missing EDIT_PUSH_TYPE is only logged, and the change is still forwarded.
		try {
			DebugLog.e(LOG_TAG, "[changePushService] "+json.getString("EDIT_PUSH_TYPE"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		PushManager.getInstance().changePushService(context, json);
	}

	/**
	 * isGCMTokenChanged()
	 * param : context, checkHandler
	 * desc : 서버 상태 체크를 요청하고, 결과는 Handler 를 통해서 응답받는다.
	 */
	public void isGCMTokenChanged(Context context, Handler checkHandler) {
		if(!initialized) initPushConfig(context);
		PushManager.getInstance().isGCMTokenChanged(context, checkHandler);
	}

	/**
	 * checkUpnsId()
	 * param : context
	 * desc : 저장된 UPNS PSID 가 있는지 체크한다.
	 */
	public boolean checkUpnsId(Context context) {
		if (!initialized) {
			initPushConfig(context);
		}
		String upnsId = PushSettings.getStringFromStorage("UPNS_PSID", context);
		if(TextUtils.isEmpty(upnsId)){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * upnsSubscribe() param : Context desc : 푸시서비스 - UPNS 구독 요청을 브로드캐스트한 뒤
	 * startPushService() 를 수행한다.
	 */
	public void upnsSubscribe(Context context) {
		if (!initialized) {
			initPushConfig(context);
		}

		Intent upns_receive_subscribe = new Intent(context.getPackageName() + ".ACTION_UPNS");
		upns_receive_subscribe.putExtra("BUNDLE", ".UPNS_SUBSCRIBE");
		PushSettings.sendBroadcast(context, upns_receive_subscribe);

		PushManager.getInstance().startPushService(context);
	}

	/**
	 * upnsMessageReceiveConfirm() param : Message 수신 완료시 Message Key desc :
	 * 푸시서비스 - UPNS 수신 완료 보고
	 *
	 * 수신 확인 유형이 비어있지 않고 auto 가 아닌 경우에만 동작함
	 */
	public void upnsMessageReceiveConfirm(Context context, String msgKey) {
		if(!initialized) initPushConfig(context);
		String receiveConfirmType = getPushConfigInfo(context).getReceiveConfirmType();
		// Confirmation is sent only for a non-empty type other than "auto". Status "1" marks a
		// receive confirm sent through the UPNS broadcast.
		if(!TextUtils.isEmpty(receiveConfirmType) &&
				!"auto".equals(receiveConfirmType)) {
			ConfirmMessage confirmMsg = new ConfirmMessage();
			confirmMsg.setStatus("1");
			confirmMsg.setMsgUniqueKey(msgKey);
			confirmMsg.setPnsid("UPNS");

			//바로 수신 확인 메시지를 날려준다.
			Intent upns_pkt_receive_confirm = new Intent(context.getPackageName() + ".ACTION_UPNS");
			upns_pkt_receive_confirm.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
			upns_pkt_receive_confirm.putExtra("receive_msg_info", confirmMsg);
			PushSettings.sendBroadcast(context, upns_pkt_receive_confirm);
		}else{
			DebugLog.d(LOG_TAG, "[upnsMessageReceiveConfirm] Not Supported type.");
		}
	}

	/**
	 * unregisterPushUser 
	 * desc : 푸시 유저 관계를 해지한다.
	 */
	public void unregisterPushUser(Context context, JSONObject json) {
		if (!initialized) {
			initPushConfig(context);
		}
		try {
			// Missing CUID or CNAME keys become empty strings rather than failing.
			String cuid = json.has("CUID") ? json.getString("CUID") : "";
			String cname = json.has("CNAME") ? json.getString("CNAME") : "";
			PushManager.getInstance().unregistPushUser(context, cuid, cname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * unregisterPushUser
	 * param : context, cuid, cname
	 * desc : 푸시 유저 관계를 해지한다.
	 */
	public void unregisterPushUser(Context context, String cuid, String cname) {
		if(!initialized)
			initPushConfig(context);
		PushManager.getInstance().unregistPushUser(context, cuid, cname);
	}

	/**
	 * unregisterPushService param : Context, jsonObject desc : 추가 설정값을 반영한 뒤
	 * 푸시서비스 등록을 해지한다.
	 */
	public void unregisterPushService(Context context, JSONObject json) {
		if (!initialized) {
			initPushConfig(context);
		}
		PushSettings.setEtcParamSettings(context, json);

		PushManager.getInstance().unregisterPushService(context);
		// Clearing the flag makes the next call re-run initPushConfig.
		initialized = false;
	}

	/**
	 * unregisterPushService param : Context desc : 푸시서비스 등록 해지
	 */
	public void unregisterPushService(Context context) {
		if (!initialized) {
			initPushConfig(context);
		}

		PushManager.getInstance().unregisterPushService(context);
		// Clearing the flag makes the next call re-run initPushConfig.
		initialized = false;
	}

	/**
	 * unregisterPushService param : Context, String STBID desc : STB ID 를 저장한 뒤
	 * 푸시서비스 등록을 해지한다.
	 *
	 * @param STBID
	 */
	@Deprecated
	public void unregisterPushService(Context context, String STBID) {
		if (!initialized) {
			initPushConfig(context);
		}

		if(!TextUtils.isEmpty(STBID)){
			PushSettings.setStringToStorage("STB_ID", STBID, context);
			PushSettings.setStbId(STBID);
		}else{
			DebugLog.e(LOG_TAG, "[unregisterPushService] stbId is null.");
		}

		PushManager.getInstance().unregisterPushService(context);
		// Clearing the flag makes the next call re-run initPushConfig.
		initialized = false;
	}

	/**
	 * sendPushMessage - 푸시 메시지 전송 요청 param :
	 * Context, String message, String Badgeno, String CUID
	 *
	 * @deprecated sendPushMessage(Context context, String CUID, String PKG,
	 *             String message, String messageKey, String messageTitle,
	 *             String messageType, String sendType, String Badgeno,
	 *             String messagePriority, String messageInvsible, String messageID) 을 사용
	 */
	@Deprecated
	public void sendPushMessage(Context context, String message, String Badgeno, String CUID)
	{
		if(!initialized) initPushConfig(context);

		final String PUSH_MESSAGE = "alert.aif";		// MESSAGE_KEY
		final String PUSH_PLATFORM_TYPE = "device-android";
		final String PUSH_SEND_TYPE = "E";
		final String PUSH_PRIORITY = "3";
		final String DEFAULT_UNVISIBLE = "N";
		final String DEFAULT_IMPORTANCE = "0002";
		// An empty or null CUID falls back to the CUID stored at registration.
		if(TextUtils.isEmpty(CUID)){
			CUID = PushSettings.getStringFromStorage("CUID",context);
		}
		PushManager.getInstance().sendPushMessage(context, CUID, context.getPackageName(), message,
				PUSH_MESSAGE, "", PUSH_SEND_TYPE, PUSH_PLATFORM_TYPE, Badgeno, PUSH_PRIORITY, DEFAULT_UNVISIBLE, DEFAULT_IMPORTANCE);

	}
	
	/**
	 * sendPushMessage
	 * param : Context, String message, String Badgeno, String CUID, String messageID, String extra
	 * extra 는 전달되지 않는다.
	 */
	public void sendPushMessage(Context context, String message, String Badgeno, String CUID, String messageID,String extra){
		if(!initialized) initPushConfig(context);

		final String PUSH_MESSAGE = "alert.aif";		// MESSAGE_KEY
		final String PUSH_PLATFORM_TYPE = "device-android";
		final String PUSH_SEND_TYPE = "E";
		final String PUSH_PRIORITY = "3";
		final String DEFAULT_UNVISIBLE = "N";

		// An empty or null CUID falls back to the CUID stored at registration.
		if(TextUtils.isEmpty(CUID)){
			CUID = PushSettings.getStringFromStorage("CUID",context);
		}

		PushManager.getInstance().sendPushMessage(context, CUID, context.getPackageName(), message,
				PUSH_MESSAGE, "", PUSH_SEND_TYPE, PUSH_PLATFORM_TYPE, Badgeno, PUSH_PRIORITY, DEFAULT_UNVISIBLE, messageID);
	}


	/**
	 * sendPushMessage
	 * param : Context, String message, String Badgeno, String CUID, String messageID
	 */
	public void sendPushMessage(Context context, String message, String Badgeno, String CUID, String messageID){
		if(!initialized) initPushConfig(context);

		final String PUSH_MESSAGE = "alert.aif";		// MESSAGE_KEY
		final String PUSH_PLATFORM_TYPE = "device-android";
		final String PUSH_SEND_TYPE = "E";
		final String PUSH_PRIORITY = "3";
		final String DEFAULT_UNVISIBLE = "N";

		// An empty or null CUID falls back to the CUID stored at registration.
		if(TextUtils.isEmpty(CUID)){
			CUID = PushSettings.getStringFromStorage("CUID",context);
		}

		PushManager.getInstance().sendPushMessage(context, CUID, context.getPackageName(), message,
				PUSH_MESSAGE, "", PUSH_SEND_TYPE, PUSH_PLATFORM_TYPE, Badgeno, PUSH_PRIORITY, DEFAULT_UNVISIBLE, messageID);

	}

	/**
	 * sendPushMessage
	 * CUID 가 비어있으면 저장된 CUID 를 사용한다.
	 *
	 * @param messageKey (ex : alert.aif)
	 * @param messagePriority (ex : 3)
	 * @param messageInvsible (ex : N)
	 */
	public void sendPushMessage(Context context, String CUID, String PKG, String message, String messageKey, 
			String messageTitle, String messageType, String sendType, String Badgeno, String messagePriority, String messageInvsible, String messageID)
	{
		if(!initialized) initPushConfig(context);
		if(TextUtils.isEmpty(CUID)){
			CUID = PushSettings.getStringFromStorage("CUID",context);
		}


		PushManager.getInstance().sendPushMessage(context, CUID, PKG, message, messageKey, messageTitle, messageType, sendType, Badgeno, messagePriority, messageInvsible, messageID);
	}


	/**
	 * sendPushMessage
	 * CUID 가 비어있으면 저장된 CUID 를 사용한다.
	 *
	 * @param messageKey (ex : alert.aif)
	 * @param messagePriority (ex : 3)
	 * @param messageInvsible (ex : N)
	 * extra - 함께 전달한다.
	 */
	public void sendPushMessage(Context context, String CUID, String PKG, String message, String messageKey,
								String messageTitle, String messageType, String sendType, String Badgeno, String messagePriority, String messageInvsible, String messageID, String extra)
	{
		if(!initialized) initPushConfig(context);
		if(TextUtils.isEmpty(CUID)){
			CUID = PushSettings.getStringFromStorage("CUID",context);
		}


		PushManager.getInstance().sendPushMessage(context, CUID, PKG, message, messageKey, messageTitle, messageType, sendType, Badgeno, messagePriority, messageInvsible, messageID, extra);
	}

	/**
	 * setCurrentCallback() param : Context, String, callback desc : MANIFEST 에 적용하지 않고,
	 * Push Message 수신 Callback 을 다이랙트로 셋팅하거나 변경 시 사용할 수 있다.
	 */
	public void setCurrentCallback(Context context, String callback) {
		PushManager.getInstance().setCurrentCallback(context, callback);
	}

	/**
	 * getCurrentCallback() param : Context desc : 현재 리시브 콜백이 어떤걸로 구성되어있는지 체크하기 위해서 이용
	 *
	 *
	 */
	public String getCurrentCallback(Context context) {
		return PushManager.getInstance().getCurrentCallback(context);
	}


	/**
	 * setKeepAliveInterval() param : Context, interval desc : Keep Alive 주기를 설정한다.
	 */
	public void setKeepAliveInterval(Context context, long interval) {
		PushManager.getInstance().setKeepAliveInterval(context, interval);
	}


	/**
	 * setMqttKeepAliveInterval() param : Context, interval desc : MQTT Keep Alive 주기를 설정한다.
	 */
	public void setMqttKeepAliveInterval(Context context, long interval) {
		PushManager.getInstance().setMqttKeepAliveInterval(context, interval);
	}


	/**
	 * setUserInfo
	 * param : Context, cuid, age, gender
	 * desc : 사용자 정보를 저장한다.
	 */
	public void setUserInfo(Context context, String CUID, String age, String gender) {
		PushManager.getInstance().setUserInfo(context, CUID, age, gender);
	}

	public void setManifestFile(Context context,String name){

		if(!initialized) initPushConfig(context);
		// The name is stored with a "res/" prefix. Example: "push.xml" becomes "res/push.xml".
		PushSettings.setUserStringToStorage("KEY_MANIFEST_FILE", "res/"+name,context);
	}

	public JSONObject getUserInfo(Context context) {
		return PushManager.getInstance().getUserInfo(context);
	}

	public void removeUserInfo(Context context) {
		PushManager.getInstance().removeUserInfo(context);
	}

	/**
	 * getIsUpnsStop() param : Context desc : UPNS 서비스가 중지되었는지
	 *
	 */
	public boolean getIsUpnsStop(Context context) {
		if(!initialized) initPushConfig(context);
		return PushSettings.getBoolFromStorage("UPNS_STOP", context, false);
	}

	/**
	 * startPushService() param : Context desc : 푸시서비스 시작
	 */
	public void startPushService(Context context) {
		PushManager.getInstance().startPushService(context);
	}

	/**
	 * stopPushService() param : Context desc : 푸시서비스 중지
	 */
	public void stopPushService(Context context) {
		PushManager.getInstance().stopPushService(context);
	}

	/**
	 * getPushJsonData() param : Context desc : 저장된 푸시 데이터를 조회한다.
	 *
	 */
	public String getPushJsonData(Context context) {
		return PushManager.getInstance().getPushJsonData(context);
	}

	/**
	 * hasPushJsonData() param : Context desc : 저장된 푸시 데이터가 있는지 체크한다.
	 */
	public String hasPushJsonData(Context context) {
		return PushManager.getInstance().hasPushJsonData(context);
	}

	/**
	 * setPushJsonData() param : Context, data desc : 푸시 데이터를 저장한다.
	 */
	public void setPushJsonData(Context context, String data) {
		PushManager.getInstance().setPushJsonData(context, data);
	}

	/**
	 * removePushJsonData() param : Context desc : 저장된 푸시 데이터를 초기화한다.
	 */
	public void removePushJsonData(Context context) {
		PushManager.getInstance().removePushJsonData(context);
	}

	/**
	 * setDeviceBadgeCount() param : context, param_count desc : 디바이스의 런처 뱃지카운트를 설정하는 브로드캐스트를 보낸다.
	 */
	public void setDeviceBadgeCount(Context context, String param_count) {
		if(!initialized) initPushConfig(context);

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", PushSettings.getLauncherClassName(context));
		// param_count must be a decimal integer. Otherwise NumberFormatException reaches the
		// caller before any broadcast.
		int count = Integer.parseInt(param_count);
		intent.putExtra("badge_count", count);

		context.sendBroadcast(intent);
	}

	/**
	 * initBadgeNo() param : context, badgeNo desc : 뱃지카운트 초기값을
	 * 지정한다. 0 미만은 0, 999 초과는 1000 으로 보정한다.
	 *
	 */
	public void initBadgeNo(Context context, String badgeNo) {
		if(!initialized) initPushConfig(context);

		try{
			int totalCount = Integer.valueOf(badgeNo);

			// Example: "-5" becomes "0" and "1500" becomes "1000". Text that does not parse is
			// passed on unchanged.
			if(totalCount < 0) badgeNo = "0";
			if(totalCount > 999) badgeNo = "1000";
		}catch(Exception e){
			e.printStackTrace();
		}
		PushManager.getInstance().initBadgeNo(context, badgeNo);
	}

	/**
	 * setPushDebugOn() param : param desc : Debug 로그 출력 on/off
	 *
	 */
	public void setPushDebugOn(boolean param) {
		DebugLog.setDebugOn(param);
	}

	public PushConfig getPushConfigInfo(Context context) {
		if(!initialized) initPushConfig(context);
		return PushManager.getInstance().getPushConfigInfo(context);
	}

	/**
	 * stopPushAgent() param : Context desc : Agent 종료
	 */
	public void stopPushAgent(Context context) {
		if(!initialized) initPushConfig(context);
		PushManager.getInstance().stopPushAgent(context);
	}

	/**
	 * runPushAgent() param : Context desc : Agent 엔진 구동
	 *
	 */
	public void runPushAgent(Context context) {
		if(!initialized) initPushConfig(context);
		PushManager.getInstance().runPushAgent(context);
	}

	/**
	 * installPushAgent() param : Context desc : Agent 앱을 설치한다.
	 *
	 */
	public void installPushAgent(Context context) {
		// No lazy initialization here, so the config must already be available from PushManager.
		AgentInstaller installer = new AgentInstaller(context);
		PushConfig config = PushManager.getInstance().getPushConfigInfo(context);
		installer.installPushAgent(config.getAgentApkName());
	}

	/**
	 * isInstalledPushAgent() param : Context desc : Agent 앱이 설치되어
	 * 있는지 체크한다.
	 */
	public boolean isInstalledPushAgent(Context context) {
		// No lazy initialization here, so the config must already be available from PushManager.
		AgentInstaller installer = new AgentInstaller(context);
		PushConfig config = PushManager.getInstance().getPushConfigInfo(context);
		return installer.isInstalledPushAgent(config.getAgentPackageName());
	}

	/**
	 * Notification enabled check. Android N 미만에서는 항상 true 를 응답한다.
	 * param : context
	 * desc : If it returns false, we need to guide to change app notification option of systems settings.
	 * */
	public boolean isSystemNotiCheck(Context context) {
		// areNotificationsEnabled exists only from API 24, so older devices always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NotificationManager nfm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			return nfm.areNotificationsEnabled();
		} else {
			return true;
		}
	}

	/**
	 * pushMessageReceiveConfirm() param : Context, currentJSONData desc : PUSH 메시지
	 * 수신 완료 보고
	 */

	public void pushMessageReceiveConfirm(Context context, String currentJSONData) {
		if(!initialized) initPushConfig(context);

		JSONObject object;
		try {
			object = new JSONObject(currentJSONData);
			String mPsid = "", mCuid = "", mMessageId = "", mSeqNo = "", mSenderCode = "", mSendDate = "";

			ConfirmMessage confirmMsg = new ConfirmMessage();
			// The presence of "mps" selects the message format. Without it the ids come from the
			// UPNS message itself. With it, PSID and CUID come from storage and the rest from the
			// "mps" object.
			if(!object.has("mps")){
				mCuid 		= PushSettings.getStringJson(object, "CUID");
				mPsid 		= PushSettings.getStringJson(object, "PSID");
				mMessageId 	= PushSettings.getStringJson(object, "MESSAGEID");
				mSeqNo 		= PushSettings.getStringJson(object, "SEQNO");
				mSenderCode	= PushSettings.getStringJson(object, "SENDERCODE");
				mSendDate 	= PushSettings.getStringJson(object, "SENDDATE");

				PushSettings.getStringJson(object, "DB_IN", "");

				confirmMsg.setPnsid("UPNS");
			}else{
				JSONObject mpsObject = object.getJSONObject("mps");

				mPsid 		= PushSettings.getStringFromStorage("GCM_PSID", context);
				mCuid 		= PushSettings.getStringFromStorage("CUID", context);
				mMessageId 	= PushSettings.getStringJson(mpsObject, "messageuniquekey");
				mSeqNo 		= PushSettings.getStringJson(mpsObject, "seqno");
				mSenderCode	= PushSettings.getStringJson(mpsObject, "sender");
				mSendDate 	= PushSettings.getStringJson(mpsObject, "senddate");

				PushSettings.getStringJson(mpsObject, "db_in");

				confirmMsg.setPnsid("GCM");
			}

			confirmMsg.setAppId(PushSettings.getAppId(context));
			// Status "2" marks a receive confirm, as opposed to "1" for the UPNS broadcast and "3"
			// for a read confirm.
			confirmMsg.setStatus("2");
			confirmMsg.setSeqNo(mSeqNo);
			confirmMsg.setSenderCode(mSenderCode);
			confirmMsg.setSendDate(mSendDate);
			confirmMsg.setMsgUniqueKey(mMessageId);
			confirmMsg.setPsid(mPsid);
			confirmMsg.setCuid(mCuid);
			confirmMsg.setVersion(PushManager.getInstance().getPushConfigInfo(context).getVersion());

			// {status: 2, appId: appId, seqNo: seqNo, senderCode: sender,
			// sendDate: senddate, msgKey: messageuniquekey}
			PushManager.getInstance().pushMessageReceiveConfirm(context, confirmMsg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * pushMessageReadConfirm() param : Context, String currentJSONData desc : PUSH 메시지
	 * 읽음 완료 보고
	 *
	 */
	public void pushMessageReadConfirm(Context context, String currentJSONData) {
		if(!initialized) initPushConfig(context);
		// Passing "-1" means the reported badge number is "-1", not the message's own.
		pushMessageReadConfirm(context,  currentJSONData, "-1");
	}

	/**
	 * pushMessageReadConfirm()
	 * param : Context, String currentJSONData, String BADGE_NO_TYPE
	 * desc : PUSH 메시지 읽음 완료 보고
	 *
	 * @param BADGE_NO_TYPE  - 1: 메시지의 뱃지 번호 사용, 그 외: 전달된 값을 그대로 사용
	 */
	public void pushMessageReadConfirm(Context context, String currentJSONData, String BADGE_NO_TYPE){
		// Unlike the other methods, this one runs full initPushServer with no custom parameters
		// when not yet initialized.
		if(!initialized) getInstance().initPushServer(context);
		JSONObject object = null;
		ConfirmMessage confirmMsg = new ConfirmMessage();
		try {
			object = new JSONObject(currentJSONData);
			String mPsid 		= "", mCuid 		= "", mMessageId 	= "", mSeqNo 		= "",
					mSenderCode	= "", mSendDate = "",  mDbIn = "" ;
			String currentBadgeNo 	= "0";

			if(object.has("mps") == false){
				mCuid 		= PushSettings.getStringJson(object, "CUID");
				mPsid 		= PushSettings.getStringJson(object, "PSID");
				mMessageId 	= PushSettings.getStringJson(object, "MESSAGEID");
				mSeqNo 		= PushSettings.getStringJson(object, "SEQNO");
				mSenderCode	= PushSettings.getStringJson(object, "SENDERCODE");
				mSendDate 	= PushSettings.getStringJson(object, "SENDDATE");
				mDbIn 		= PushSettings.getStringJson(object, "DB_IN");
				// Only "1" reads the badge number from the message, defaulting to "0". Any other
				// value is reported as given. A null BADGE_NO_TYPE throws here and nothing is
				// sent.
				if(BADGE_NO_TYPE.equals("1"))
					currentBadgeNo 	= PushSettings.getStringJson(object, "BADGENO", "0");
				else
					currentBadgeNo = BADGE_NO_TYPE;
				confirmMsg.setPnsid("UPNS");
			}else{
				JSONObject mpsObject = object.getJSONObject("mps");

				mPsid 		= PushSettings.getStringFromStorage("GCM_PSID", context);
				mCuid 		= PushSettings.getStringFromStorage("CUID", context);
				mMessageId 	= PushSettings.getStringJson(mpsObject, "messageuniquekey");
				mSeqNo 		= PushSettings.getStringJson(mpsObject, "seqno");
				mSenderCode	= PushSettings.getStringJson(mpsObject, "sender");
				mSendDate 	= PushSettings.getStringJson(mpsObject, "senddate");
				mDbIn 		= PushSettings.getStringJson(mpsObject, "db_in");
				confirmMsg.setPushKey(PushSettings.getStringJson(mpsObject, "pushkey"));
				if(BADGE_NO_TYPE.equals("1"))
					currentBadgeNo 	= PushSettings.getStringJson(mpsObject, "badgeno", "0");
				else
					currentBadgeNo = BADGE_NO_TYPE;
				confirmMsg.setPnsid("GCM");
			}
			
			
			confirmMsg.setCuid(mCuid);
			confirmMsg.setPsid(mPsid);
			confirmMsg.setSeqNo(mSeqNo);
			confirmMsg.setAppId(PushSettings.getAppId(context));
			confirmMsg.setSenderCode(mSenderCode);
			confirmMsg.setSendDate(mSendDate);
			confirmMsg.setDbIn(mDbIn);
			// Status "3" marks a read confirm.
			confirmMsg.setStatus("3");
			confirmMsg.setCurrentBadgeNo(currentBadgeNo);
			confirmMsg.setMsgUniqueKey(mMessageId);
			confirmMsg.setReceivertServerUrl(PushManager.getInstance().getPushConfigInfo(context).getReceiverServerUrl());
			confirmMsg.setUpnsServerUrl(PushManager.getInstance().getPushConfigInfo(context).getUpnsServerUrl());
			confirmMsg.setUpnsRestartInterval(PushManager.getInstance().getPushConfigInfo(context).getUpnsRestartInterval());
			
			PushManager.getInstance().pushMessageReadConfirm(context, confirmMsg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * registerPushService() param : Context, cmd desc : 추가 설정값을 반영한 뒤 푸시서버에 앱 등록
	 */
	public void registerPushService(Context context, JSONObject cmd) {
		// The network check comes before initialization, so an offline call returns without
		// initializing or registering.
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerPushService] network is not connected.");
			return;
		}
		if (!initialized) {
			initPushConfig(context);
		}
		PushSettings.setEtcParamSettings(context, cmd);
		PushManager.getInstance().registerPushService(context);
	}

	/**
	 * registerPushService()
	 * param : Context
	 * return : void
	 * desc : 푸시서버에 앱 등록
	 * 등록된 서비스가 있다면 다시 등록하지 않고 alive 요청만 한다.
	 */
	public void registerPushService(Context context) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerPushService] network is not connected.");
			return;
		}
		if (!initialized) {
			initPushConfig(context);
		}

		//등록된 서비스가 있다면 중복으로 등록하지 않도록 체크해야한다.
		if (!PushSettings.isDoneRegisterService(context)){
			PushManager.getInstance().registerPushService(context);
		} else {
			PushManager2.getInstance().startAlive(context);
		}
	}

	/**
	 * registerPushService() param : Context, stbID
	 * desc : STB ID 를 저장한 뒤 registerPushService(Context) 를 수행한다.
	 */
	@Deprecated
	@SuppressWarnings("static-access")
	public void registerPushService(Context context, String stbID) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerPushService] network is not connected.");
			return;
		}
		if(!initialized) initPushConfig(context);
		if(!TextUtils.isEmpty(stbID)){
			PushSettings.setStringToStorage("STB_ID", stbID, context);
			PushSettings.setStbId(stbID);
		}else{
			DebugLog.e(LOG_TAG, "[registerPushService] stbId is null.");
		}
		registerPushService(context);
	}

	/**
	 * registerPushService() param : Context, stbID, stbID2
	 * desc : stbID 를 저장한 뒤 registerPushService(Context, String) 에 stbID2 를 넘겨 수행한다.
	 */
	@Deprecated
	public void registerPushService(Context context, String stbID, String stbID2) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerPushService] network is not connected.");
			return;
		}
		if(!initialized) initPushConfig(context);
		if(!TextUtils.isEmpty(stbID)){
			PushSettings.setStringToStorage("STB_ID", stbID, context);
			PushSettings.setStbId(stbID);
		}else{
			DebugLog.e(LOG_TAG, "[registerPushService] stbId is null.");
		}
		// stbID is stored first, and stbID2 then overwrites STB_ID when it is not empty.
		registerPushService(context, stbID2);
	}

	/**
	 * registerServiceAndUser() param : Context, cuid, cname, stbID
	 * desc : STB ID 를 저장한 뒤 registerServiceAndUser(Context, String, String) 를 수행한다.
	 */
	@Deprecated
	@SuppressWarnings("static-access")
	public void registerServiceAndUser(Context context, String cuid, String cname, String stbID) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerServiceAndUser] network is not connected.");
			return;
		}
		if(!initialized) initPushConfig(context);
		if(!TextUtils.isEmpty(stbID)){
			PushSettings.setStringToStorage("STB_ID", stbID, context);
			PushSettings.setStbId(stbID);
		}else{
			DebugLog.e(LOG_TAG, "[registerServiceAndUser] stbId is null.");
		}
		registerServiceAndUser(context, cuid, cname);
	}

	/**
	 * registerServiceAndUser() param : Context, cuid, cname desc : Push 메시지 등록요청 및
	 * CUID 등록을 한번에 수행한다.
	 */
	public void registerServiceAndUser(Context context, String cuid, String cname) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerServiceAndUser] network is not connected.");
			return;
		}
		if(!initialized) initPushConfig(context);
		PushManager.getInstance().registerServiceAndUser(context, cuid, cname);
	}

	/**
	 * registerServiceAndUser(Context context, JSONObject json) desc : 서버 정보와 추가 설정값을
	 * 반영한 뒤 서비스 등록요청 작업과 CUID 등록작업을 한꺼번에 수행한다.
	 *
	 * @param json
	 *            {
	 *            "CUID" : "1234", "CNAME" : "1234",
	 *            "CUSTOM_RECEIVER_SERVER_URL" : "RECEIVER_SERVER_HOST",
	 *            "CUSTOM_UPNS_SERVER_URL" : "UPNS_SERVER_HOST"
	 *            }
	 */
	public void registerServiceAndUser(Context context, JSONObject json) {
		if(!PushSettings.checkNetwork(context)){
			DebugLog.e(LOG_TAG, "[registerServiceAndUser] network is not connected.");
			return;
		}
		try {
			DebugLog.i("custom setting info", json != null ? json.toString(2) : "null");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(!initialized) initPushConfig(context);
		// json must not be null: json.has below would throw NullPointerException, which only
		// JSONException is caught for. Missing CUID or CNAME keys become "".
		try {
			applyServerInfo(context, json);
			PushSettings.setEtcParamSettings(context, json);
			String cuid = json.has("CUID") ? json.getString("CUID") : "";
			String cname = json.has("CNAME") ? json.getString("CNAME") : "";
			PushManager.getInstance().registerServiceAndUser(context, cuid, cname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * registerPushUser()
	 * param : Context
	 * return : void
	 * desc : 사용자 아이디 등록(CUID, CNAME)
	 */
	public void registerPushUser(Context context, JSONObject json) {
		if(!initialized) initPushConfig(context);
		try {
			PushSettings.setEtcParamSettings(context, json);
			// Missing CUID or CNAME keys become empty strings. A null json throws
			// NullPointerException, which is not caught.
			String cuid = json.has("CUID") ? json.getString("CUID") : "";
			String cname = json.has("CNAME") ? json.getString("CNAME") : "";
			PushManager.getInstance().registPushUser(context, cuid, cname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * registerPushUser()
	 * param : Context, cuid, cname
	 * desc : 사용자 아이디 등록(CUID, CNAME)
	 * @deprecated registerPushUser(Context context, JSONObject json)사용
	 */
	@Deprecated
	public void registerPushUser(Context context, String cuid, String cname) {
		if(!initialized) initPushConfig(context);
		PushManager.getInstance().registPushUser(context, cuid, cname);
	}

	/**
	 * registerUserGroup() param : Context desc : 그룹 등록
	 */
	@SuppressWarnings("static-access")
	public void registerUserGroup(Context context, String cmd) {
		if (!initialized) {
			initPushConfig(context);
		}
		PushManager.getInstance().registerUserGroup(context, cmd);
	}

	/**
	 * unregisterUserGroup() param : Context desc : 그룹 해지
	 */
	@SuppressWarnings("static-access")
	public void unregisterUserGroup(Context context, String cmd) {
		if (!initialized) {
			initPushConfig(context);
		}
		PushManager.getInstance().unregisterUserGroup(context, cmd);
	}

	/**
	 * updatePurchase
	 * desc : UMPC 구매 정보를 갱신한다.
	 * @param context
	 * @param parameters
	 * @param listener
	 */
	public void updatePurchase(Context context, JSONObject parameters, PurchaseListener listener){

		if (!initialized) {
			initPushConfig(context);
		}
		Map<String, String> params = new HashMap<>();
		String url = parameters.optString("url");
		int timeout = parameters.optInt("timeout");
		String cuid = parameters.optString("cuid");
		String campaignId = parameters.optString("id");

		String cacheCampainIds = PushSettings.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");
		if(!TextUtils.isEmpty(cacheCampainIds)){
			String[] ids = cacheCampainIds.split(",");
			ArrayList<String> idList = new ArrayList<String>(Arrays.asList(ids));
			// A campaign id already in the local cache is answered with code 201 and no request is
			// sent. If building that reply fails, the request goes out anyway.
			if (idList.contains(campaignId)) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", 201);
					jsonObject.put("message", "campain id " + campaignId + " is already purchase");
					listener.onResult(jsonObject);
					return;
				} catch(JSONException je){
				}
			}
		}

		if(TextUtils.isEmpty(url)){
			url = PushSettings.getStringFromStorage("UMPC_SERVER_URL", context, "");
		}
		// optInt gives 0 when "timeout" is absent, so 0 or a negative value falls back to the
		// stored timeout, default 10000 ms.
		if(timeout <= 0){
			timeout = PushSettings.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
		}

		// The base URL must end with "/". Example: base "x/" becomes "x/mobile/purchase".
		url += "mobile/purchase";
		params.put("url", url);
		params.put("timeout", timeout+"");

		//요청 feild 설정
		params.put("appId", PushSettings.getAppId(context));
		params.put("cuid", cuid);
		params.put("id", campaignId);

		RequestTask task = new RequestTask(context);
		task.setListener(listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}


	public void updatePurchase(Context context, String id, String cuid, PurchaseListener listener) {
		if (!initialized) {
			initPushConfig(context);
		}
		try {
			// timeout
			int timeout = PushSettings.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
			String url = PushSettings.getStringFromStorage("UMPC_SERVER_URL", context, "");
			// With no stored server URL this returns silently and the listener is never called.
			if(TextUtils.isEmpty(url)){
				return;
			}
			Map<String, String> params = new HashMap<>();
			url += "mobile/purchase";
			params.put("url", url);
			params.put("timeout", timeout+"");

			//요청 feild 설정
			params.put("appId", PushSettings.getAppId(context));
			params.put("cuid", cuid);
			params.put("id", id);

			String cacheCampainIds = PushSettings.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");
			if(!TextUtils.isEmpty(cacheCampainIds)){
				String[] ids = cacheCampainIds.split(",");
				ArrayList<String> idList = new ArrayList<String>(Arrays.asList(ids));
				if (idList.contains(id)) {
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", 201);
						jsonObject.put("message", "campain id " + id + " is already purchase");
						listener.onResult(jsonObject);
						return;
					} catch(JSONException je){
					}
				}
			}

			RequestTask task = new RequestTask(context);
			task.setListener(listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		} catch (Exception e) {
		}
	}

	/**
	 * updateSession()
	 * desc : 최신 사용자의 앱 사용 정보를 갱신한다.
	 * @param context
	 * @param parameters
	 * @param listener
	 */
	public void updateSession(Context context, JSONObject parameters, PurchaseListener listener) {
		if (!initialized) {
			initPushConfig(context);
		}
		Map<String, String> params = new HashMap<>();
		String url = parameters.optString("url");
		// optInt gives 0 when "timeout" is absent, so the stored timeout, default 10000 ms, is
		// used instead.
		int timeout = parameters.optInt("timeout");
		String cuid = parameters.optString("cuid");

		if(TextUtils.isEmpty(url)){
			url = PushSettings.getStringFromStorage("UMPC_SERVER_URL", context, "");
		}
		if(timeout <= 0){
			timeout = PushSettings.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
		}

		// The base URL must end with "/". Example: base "x/" becomes "x/last-session" under
		// "mobile/".
		url += "mobile/last-session";
		params.put("url", url);
		params.put("timeout", timeout+"");

		//요청 feild 설정
		params.put("appId", PushSettings.getAppId(context));
		params.put("cuid", cuid);

		RequestTask task = new RequestTask(context);
		task.setListener(listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
	}

	/**
	 * updateSession
	 * desc : 최신 사용자의 앱 사용 정보를 갱신한다.
	 * @param context
	 * @param cuid
	 * @param listener
	 */
	public void updateSession(Context context, String cuid, PurchaseListener listener) {
		if (!initialized) {
			initPushConfig(context);
		}
		try {
			// timeout
			int timeout = PushSettings.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10000);
			String url = PushSettings.getStringFromStorage("UMPC_SERVER_URL", context, "");
			// With no stored server URL this returns silently and the listener is never called.
			if(TextUtils.isEmpty(url)){
				return;
			}
			Map<String, String> params = new HashMap<>();
			url += "mobile/last-session";
			params.put("url", url);
			params.put("timeout", timeout+"");

			//요청 feild 설정
			params.put("appId", PushSettings.getAppId(context));
			params.put("cuid", cuid);

			RequestTask task = new RequestTask(context);
			task.setListener(listener);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		} catch (Exception e) {
		}
	}

	/**
	 * Posts the parameter map as JSON on a background thread and hands the parsed reply to the
	 * listener on the main thread. The purchase cache is updated before the listener runs.
	 */
	class RequestTask extends AsyncTask<Map<String, String>, Integer, JSONObject>{
		Context context;
		PurchaseListener listener;
		public RequestTask(Context context){
			this.context = context;
		}
		@Override
		protected JSONObject doInBackground(Map<String, String>... params) {
			HttpClient2 client = new HttpClient2();
			// Callers build the map as a HashMap, and this cast relies on that.
			HashMap<String, String> tempParams = (HashMap<String, String>) params[0];
			String url = tempParams.get("url");
			int timeout = 30000;

			if(Build.VERSION.SDK_INT >= 24){
				timeout = Integer.parseInt(tempParams.getOrDefault("timeout", "30000"));
			}else{
				// Below API 24 a missing or non-numeric timeout throws here and is ignored, so the
				// 30000 ms default stays.
				try {timeout = Integer.parseInt(tempParams.get("timeout"));}catch(Exception e){}
			}

			client.setTimeout(timeout);
			// These entries only configure the request, so they are removed from the shared map
			// before it becomes the JSON body. What remains is appId, cuid and, for purchases, id.
			// id stays in the map, so it can still be read after the post.
			params[0].remove("url"); //URL은 요청으로 전송할 필요가 없음
			params[0].remove("timeout"); // timeout도
			JSONObject resultObject = null;

			try {
				String result = client.postJSON(url, new JSONObject(params[0]), context, "application/json; charset=utf-8");
				resultObject = new JSONObject(result);
				resultObject.put("url", url);
				if(Build.VERSION.SDK_INT >= 24) {
					resultObject.put("id", tempParams.getOrDefault("id", "-1"));
				} else {
					try {//request or response의 id 없다거나 할 수도 있으므로
						resultObject.put("id", tempParams.get("id"));
					}catch (Exception e){
						resultObject.put("id", "-1");
					}
				}
			} catch (IOException ioe) {
				// On a network failure the listener gets code 9999 with the exception message
				// instead of a server response.
				try{
					if(resultObject == null) resultObject = new JSONObject();
					resultObject.put("code", 9999);
					resultObject.put("message", ioe.getMessage());
				}catch (Exception tempE){}
				ioe.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resultObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result means the response was not valid JSON. In that case the listener is
			// not called at all.
			if(result==null) return;
			// Purchase and session results share this task, so the request URL tells them apart.
			// Only purchase results update the campaign-id cache.
			if(result.optString("url").contains("mobile/purchase")){
				String responseId = result.optString("id");
				String cacheCampainIds = PushSettings.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");
				StringBuffer buffer = new StringBuffer();
				// With an empty cache the stored value is just the response id. If the id is
				// already cached, the list is written back unchanged.
				if(!TextUtils.isEmpty(cacheCampainIds)){
					String[] ids = cacheCampainIds.split(",");
					ArrayList<String> idList = new ArrayList<String>(Arrays.asList(ids));
					if (!idList.contains(responseId)) {
						idList.add(responseId);
						// Keeps at most 10 cached ids by dropping the oldest. Example: with ten
						// ids cached, an eleventh pushes out the first.
						if(idList.size()>10){ //maxlimit
							idList.remove(0); //remove first;
						}
					}
					// Rebuilds the cache as a comma-separated list with the newest id last: all
					// but the final entry get a trailing comma, and the final entry becomes
					// responseId for the append below. Example: cache "a,b" and response "c" give
					// "a,b,c".
					for(int i=0;i<idList.size()-1;i++){
						buffer.append(idList.get(i)).append(",");
					}
					responseId = idList.get(idList.size()-1);
				}

				PushSettings.setStringToStorage("UMPC_CAMPAIN_IDS", buffer.append(responseId).toString(), context);
			}
			try{
				// url and id were added only for the cache step above and are removed before the
				// listener sees the result.
				result.remove("url");
				result.remove("id");
			}catch (Exception e){}
			listener.onResult(result);
		}
		public void setListener(PurchaseListener listener){
			this.listener = listener;
		}
	}
}
