/*
 * Bridges page calls to the native push library: the wn2Plugin* methods read JSON strings from the
 * page with org.json, delegate to PushManager, PushManager2 or PushSettings using the inherited
 * callerObject, and many answer with a JSON string holding "status" and, on failure, "error".
 * Local-notification calls act at once and report SUCCESS or FAIL. Most remote-server calls check
 * the network, post the work to the UI thread and return PROCESSING, so their outcome never
 * reaches the reply. ActivityUtils variables "payload", "type" and "status" link
 * wn2PluginPushRemoteSetEnabled to fireNotification, which delivers a pending payload and then
 * clears them.
 */
package m.client.library.plugin.push;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.UUID;

import m.client.android.library.core.control.ActivityNavigator;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.PushManager;

import app.push3.PushManager2;

import app.util.PushSettings;

import app.common.DebugLog;

import k4.ActivityUtils;
import k4.Logger;

import y3.AppConfig;

import y3.ParamMap;

import b4.ActivityStack;

/**
 * Plug-in object built around an activity and its WebView; every method passes the inherited
 * callerObject to the push classes, and the remote methods also use it to post work to the UI
 * thread through runOnUiThread.
 */
public class WNInterfacePush extends PluginInterface{
    /**
     * Request code computed once at class load as the Class object's hashCode plus a fixed offset;
     * that hash is the Object default, so the value can change between process runs, and the int
     * sum wraps on overflow.
     */
    public static final int ACTY_PUSH = WNInterfacePush.class.hashCode() + 0xFF01;
    /**
     * TAG : WNInterfacePush.class.getSimpleName()
     */
    private static final String TAG = WNInterfacePush.class.getSimpleName();

    /**
     * Only onPluginCreate reads these three strings, joining them into its startup log banner.
     */
    String versionInfo	   = "version [ 2.1.5.13 ]";
    String releaseDateInfo = "release_date	[ 2023.01.09]";
    String pluginNameInfo  = "name	[ Plug-In Push 5.0 ]";


    /**
     * Hands the activity and WebView to PluginInterface unchanged; the class keeps no other
     * per-instance state beyond the banner strings.
     */
    public WNInterfacePush(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }


    //--------------------------------------------------------------------------------------
    // Activity의 이벤트 핸들러
    //--------------------------------------------------------------------------------------
    @Override
    public void onPluginCreate(Activity activity) {

        // Writes the banner as a single warning entry: a separator line, then the name, version
        // and release lines, each joined by a newline.
        Logger.w("==================================" + "\n" + //
                 pluginNameInfo  + "\n"            + //
                 versionInfo     + "\n"            + //
                 releaseDateInfo);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String data) {

    }


    //------------------------------------------------------------------------------------
    // Following methods are plug-in interfaces for WingNity.
    // If you need communication between native app and web app,
    // you have to assign the postfix to the method name
    // such as wn2Plugin*(), to allow the method embeded into WingNity.
    //------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------
    public String wn2PluginGetUpnsAppID() {

        // Returns the stored value directly as a plain string, without the status JSON wrapper
        // that the later methods build.
        return PushSettings.getAppId(callerObject);
    }


    //------------------------------------------------------------------------------------
    public String wn2PluginGetUpnsCUID() {

        // CUID comes from PushManager, while wn2PluginGetUpnsUUID reads the device id from
        // PushSettings; the two values come from different classes.
        return PushManager.getInstance().getPushCUID(callerObject);
    }


    //------------------------------------------------------------------------------------
    public String wn2PluginGetUpnsUUID() {

        return PushSettings.getDeviceId(callerObject);
    }


    //------------------------------------------------------------------------------------
    public String wn2PluginUpnsPSID() {

        // PSID is read through PushManager here; wn2PluginPushRemoteIsRegisteredService reads a
        // PSID through PushManager2's getPushPsid instead.
        return PushManager.getInstance().getPushPSID(callerObject);
    }


    //------------------------------------------------------------------------------------
    // 푸시 사용자 정보를 반환합니다.
    //
    // @return 사용자 정보 String
    @JavascriptInterface
    public String wn2PluginPushInfo() {
        
        // Converts the user-info object PushManager returns to a string, so the page receives its
        // toString form rather than a status wrapper.
        return PushManager.getInstance().getPushUserInfo(callerObject).toString();
    }

    //------------------------------------------------------------------------------------
    // 아이디 등록 예제입니다.
    //
    // @param  userInfo   : 사용자 정보 (cuid, cname, phonenumber)
    @JavascriptInterface
    public void wn2PluginPushInfoSet(String userInfo) {

        // Input must be a JSON object with "cuid" and "cname"; "phonenumber" is optional and
        // defaults to an empty string, e.g. {"cuid":"u1","cname":"name1"} stores u1, name1 and "".
        // A missing cuid or cname, or unparsable text, throws JSONException before setPushUserInfo
        // runs, so nothing is saved and the only trace is the log entry, since the method returns
        // nothing.
        try {
            Logger.i(userInfo);
            JSONObject userInfoObj = new JSONObject(userInfo);
            String cuid = userInfoObj.getString("cuid");
            String cname = userInfoObj.getString("cname");
            String phonenumber = "";
            if(userInfoObj.has("phonenumber")) {
                phonenumber = userInfoObj.getString("phonenumber");
            }
            PushManager.getInstance().setPushUserInfo(callerObject, cuid, cname, phonenumber);
            
        } catch (JSONException ex ) {
            Log.e(TAG, "wn2PluginPushInfoSet:: " + ex.getMessage());
        }
    }

    //------------------------------------------------------------------------------------
    public String wn2PluginPushLocalCancel(String messageInfo) {

        // Expects {"messageUID": id}; the literal id "ALL" cancels every scheduled local
        // notification instead of one. Any exception, including a missing key, turns the reply
        // into {"status":"FAIL","error":message}.
        JSONObject resultObj = new JSONObject();
        Logger.i(messageInfo);

        try {
            JSONObject infoObj = new JSONObject(messageInfo);
            String messageUID = infoObj.getString("messageUID");
            // SUCCESS is put before the cancel call; if the call throws, the catch overwrites
            // status with FAIL, so the reply never shows SUCCESS for a call that threw.
            resultObj.put("status", "SUCCESS");

            if (messageUID.equals("ALL")) {
                PushManager.getInstance().pushLocalScheduleCancelAll(callerObject);
            } else {
                PushManager.getInstance().pushLocalScheduleCancel(callerObject, messageUID);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushLocalCancel:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    public String wn2PluginPushLocalCancelAll() {
        
        // Takes no input, so the only way to reach FAIL is an exception from
        // pushLocalScheduleCancelAll; the same cancel is also reached by passing "ALL" to
        // wn2PluginPushLocalCancel.
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("status", "SUCCESS");
            PushManager.getInstance().pushLocalScheduleCancelAll(callerObject);
        }
        catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushLocalCancelAll:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    public String wn2PluginPushLocalNotifications(String messageInfo) {

        // messageInfo is only logged; pushLocalNotifications takes no argument, so the reply does
        // not depend on what the page sends.
        Logger.i("wn2PluginPushLocalNotifications: " + messageInfo);
        JSONObject resultObj = new JSONObject();


        try {
            JSONArray notifications = PushManager.getInstance().pushLocalNotifications();
            resultObj.put("status", "SUCCESS");
            // The JSONArray is nested as a real array under "notifications", not as a string, so
            // the page reads it as a list.
            resultObj.put("notifications", notifications);
            Logger.i("wn2PluginPushLocalNotifications: " + resultObj.toString());
        }
        catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushLocalNotifications:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    public String wn2PluginPushLocalPresent(String messageInfo) {

        // Like the cancel call it needs only "messageUID", which it hands to pushLocalReSchedule
        // with the fixed third argument "0".
        JSONObject resultObj = new JSONObject();
        Logger.i(messageInfo);

        try {
            JSONObject infoObj = new JSONObject(messageInfo);
            String messageUID = infoObj.getString("messageUID");
            
            resultObj.put("status", "SUCCESS");
            PushManager.getInstance().pushLocalReSchedule(callerObject, messageUID, "0");
        }
        catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushLocalPresent:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return resultObj.toString();
    }

    /// localSchedule json format
    /// {
    ///   "message": "test1 message",
    ///   "ext": "test1 extension",
    ///   "wait": "10",
    ///   "badge": "1",
    ///   "icon": "default"
    /// }

    public String wn2PluginPushLocalSchedule(String messageInfo) {
        
        // All five keys in the documented format are required strings; getString throws on any
        // missing key, so the call ends as FAIL before an id is made or anything is scheduled.
        JSONObject resultObj = new JSONObject();
        Logger.i(messageInfo);

        try {
            JSONObject params = new JSONObject(messageInfo);
            String message = params.getString("message");
            String ext = params.getString("ext");
            String wait = params.getString("wait");
            // badge 값은 필수 항목이지만 사용하지 않음
            params.getString("badge");
            String icon = params.getString("icon");

            // The extra JSON repeats message, ext and wait under upper-case keys next to the new
            // id, and is passed as a string along with the fixed receiver name
            // "MessageArrivedReceiver".
            JSONObject message_extra = new JSONObject();
            // LocalNotification UUID 정의
            String messageUID = createLocalNotificationId();
            message_extra.put("messageUID", messageUID);
            message_extra.put("MESSAGE", message);
            message_extra.put("EXT", ext);
            message_extra.put("WAIT", wait);

            // The reply holds only status, not the generated messageUID, so the page gets no id
            // from this reply to pass to the cancel or present calls.
            resultObj.put("status", "SUCCESS");
            PushManager.getInstance().pushLocalSchedule(callerObject, messageUID, message, ext, wait, icon, "MessageArrivedReceiver", message_extra.toString());

        }
        catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushLocalSchedule:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return resultObj.toString();
    }

    /**
     * Builds a local id from a random UUID with its four hyphens removed, giving 32 hex characters
     * after the "L_" prefix, 34 characters in all.
     */
    public String createLocalNotificationId()
    {
        String id = UUID.randomUUID().toString().replace("-", "");
        return "L_" + id;
    }


    @JavascriptInterface
    public void wn2PluginPushNotificationCenterClear() {
        // Delegates removal of posted push notifications to PushManager; nothing is returned to
        // the page.
        PushManager.getInstance().removePushNotification(callerObject);
    }


    //------------------------------------------------------------------------------------
    @JavascriptInterface
    public String wn2PluginPushNotificationCenterHasNotification() {
        // The answer is whatever string PushManager gives, passed back as is.
        return PushManager.getInstance().hasPushNotification(callerObject);
    }


    //------------------------------------------------------------------------------------
    // 받은 최근 메시지 요청 예제입니다.
    //
    // @param  requestObject   : requestObject
    // @return responseString
    //    {
    //        status : "SUCCESS",
    //        notification : 최근 메시지
    //    }
    //
    @JavascriptInterface
    public String wn2PluginPushNotificationCenterLastOne(String requestObject) {

        // The request must parse as a JSON object with a "status" key, whose value is read and
        // discarded; e.g. {"status":"x"} passes, while a missing key or bad JSON gives FAIL with
        // the fixed error "JSON Exception occurred.".
        JSONObject resultObj = new JSONObject();

        try {
            JSONObject requestObj  = new JSONObject(requestObject);
            requestObj.getString("status");

            String lastPushNotification = PushManager.getInstance().getLastPushNotification(callerObject);
        
            // A null or empty string and the literal "{}" both count as no notification and give
            // FAIL with "notification is empty."; any other text is returned as the string value
            // of "notification", not parsed into an object.
            if(!TextUtils.isEmpty(lastPushNotification) && !lastPushNotification.equals("{}")) 
            {
                resultObj.put("status", "SUCCESS");
                resultObj.put("notification", lastPushNotification);
            } else {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "notification is empty.");
            }
        } catch (JSONException e) {
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Logs the final reply on every path, success or failure.
        DebugLog.d("NAVITE_INTERFACE", "wn2PluginPushNotificationCenterLastOne:: " + resultObj.toString());

        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    // Badge count 저장 예제입니다.
    //
    @JavascriptInterface
    public void wn2PluginPushNotificationCenterSetBadgeNumber(String badgeCount) {

        // Just forwards, so it inherits the network check and UI-thread posting of
        // wn2PluginPushRemoteDeviceBadgeCount and likewise returns nothing.
        wn2PluginPushRemoteDeviceBadgeCount(badgeCount);
    }

    //------------------------------------------------------------------------------------
    // 디바이스 Badge count 설정 (UI 스레드에서 처리)
    //
    @JavascriptInterface
    public void wn2PluginPushRemoteDeviceBadgeCount(String badgeCount) {

        // The method is void, so the page learns nothing either way; when checkNetwork is false no
        // work is queued at all.
        JSONObject resultObj = new JSONObject();

        try
        {
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // JavascriptInterface calls arrive on the WebView's bridge thread, so the badge
                // update is posted to callerObject's UI thread; badgeCount goes through as the raw
                // string and any exception inside is only printed.
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Logger.i("wn2PluginPushRemoteDeviceBadgeCount : " + badgeCount);
                        try {
                            PushManager.getInstance().setDeviceBadgeCount(callerObject, badgeCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteDeviceBadgeCount:: " + ex.getMessage());
        }
    }

    //------------------------------------------------------------------------------------
    public boolean wn2PluginPushAreNotificationsEnabled(){
        // Returns a bare boolean from PushManager2 rather than a JSON string.
        return PushManager2.getInstance().isSystemNotiCheck(callerObject);
    }
    //------------------------------------------------------------------------------------
    // 푸시 에이전트 설치 여부
    //
    public String wn2PluginPushAgentIsInstalled() {

        // The install check's answer is passed back unchanged as a string.
        return PushManager.getInstance().checkPushAgentInstalled(callerObject);
    }


    //------------------------------------------------------------------------------------
    // 푸시 에이전트 설치
    //
    public void wn2PluginPushAgentInstall() {

        // Starts the agent install through PushManager with no reply.
        PushManager.getInstance().installPushAgent(callerObject);
    }


    //------------------------------------------------------------------------------------
    // 푸시 설정 조회 예제입니다.
    //
    // @return
    //    {
    //        status : "SUCCESS",
    //        enabled: true
    //    }
    //
    public String wn2PluginPushRemoteGetEnabled() {

        // Reads the flag saved under "PUSH_ENABLED" by wn2PluginPushRemoteSetEnabled.
        JSONObject resultObj = new JSONObject();

        try {
            boolean enabled = PushSettings.getBoolFromStorage("PUSH_ENABLED", callerObject);
            // status mirrors the flag: a read that yields false still answers
            // {"status":"FAIL","enabled":false}, so a page must read "enabled" rather than treat
            // FAIL as an error.
            resultObj.put("status", enabled ? "SUCCESS" : "FAIL");
            resultObj.put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    // Badge 번호 초기화 요청 (UI 스레드에서 처리)
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteInitBadgeNo(String badgeObject) {

        // Answers at once: PROCESSING when the work was queued, or FAIL with "network is not
        // connected." when checkNetwork is false. The queued initBadgeNo result is never reported,
        // and exceptions inside it are only printed.
        JSONObject resultObj = new JSONObject();

        try
        {
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                
                        Logger.i("wn2PluginPushRemoteInitBadgeNo : " + badgeObject);
                        try {
                            // badgeObject reaches initBadgeNo as raw text; nothing here checks
                            // that it is JSON.
                            PushManager.getInstance().initBadgeNo(callerObject, badgeObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteInitBadgeNo:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    public String wn2PluginPushRemoteIsRegisteredService() {
        // registered is true only when PushManager2 holds a non-empty PSID; null and "" both give
        // false.
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("status", "SUCCESS");

            resultObj.put("registered", !TextUtils.isEmpty(PushManager2.getInstance().getPushPsid(callerObject)));
        } catch (Exception ex) {
            Log.e(TAG, "wn2PluginPushRemoteIsRegisteredService: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", ex.getMessage());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    // 메시지 읽음 확인 요청 (UI 스레드에서 처리)
    //
    // @param  json format : {"messageUID" : messageUID}
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteReadNotification(String messageUID) {

        // Same queue-and-answer pattern as wn2PluginPushRemoteInitBadgeNo: PROCESSING means only
        // that sendMessageReadConfirm was posted to the UI thread. The text, documented as
        // {"messageUID": id}, is forwarded unparsed, so a malformed value is not caught here.
        JSONObject resultObj = new JSONObject();

        try
        {
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushRemoteReadNotification : " + messageUID);
                        try {
                            PushManager.getInstance().sendMessageReadConfirm(callerObject, messageUID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteReadNotification:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    // 푸시 사용자 정보 삭제
    //
    @JavascriptInterface
    public void wn2PluginRemovePushInfo()
    {
        // Undoes wn2PluginPushInfoSet by asking PushManager to drop the stored user info.
        PushManager.getInstance().removePushUserInfo(callerObject);
    }


    //------------------------------------------------------------------------------------
    // 서비스 등록 요청 (UI 스레드에서 처리)
    //
    // @param  json format 서비스 등록 정보
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterService(String paramObject) {

        JSONObject resultObj = new JSONObject();

        try
        {
            // The text is parsed before the network check, so malformed JSON answers FAIL with
            // "JSON exception occurred." even when offline; the parsed object is final so the
            // Runnable can read it later.
            final JSONObject params = new JSONObject(paramObject);
            resultObj.put("status", "PROCESSING");
            // Offline replaces the PROCESSING status with FAIL and queues nothing.
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        // Runs later on the UI thread; the outcome of pushRegisterService is not
                        // fed back to the page, and any exception is only printed.
                        Logger.i("wn2PluginPushNetworkRegisterService : " + paramObject);
                        try {
                            PushManager.getInstance().pushRegisterService(callerObject, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushNetworkRegisterService:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    // 서비스 및 사용자 등록 요청 (UI 스레드에서 처리)
    //
    // @param  json format 서비스 및 사용자 등록 정보
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterServiceAndUser(String paramObject) {
        // The input is logged once on entry and again when the queued task runs, so the gap
        // between the two entries shows the wait for the UI thread.
        Logger.i("wn2PluginPushRemoteRegisterServiceAndUser : " + paramObject);

        JSONObject resultObj = new JSONObject();


        try
        {
            // Same flow as wn2PluginPushRemoteRegisterService, but the parsed object goes to
            // pushRegisterServiceAndUser; JSON validity is checked before the network.
            final JSONObject params = new JSONObject(paramObject);
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushRemoteRegisterServiceAndUser : " + paramObject);
                        try {
                            PushManager.getInstance().pushRegisterServiceAndUser(callerObject, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteRegisterServiceAndUser:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    // 사용자 등록 예제입니다.
    //
    // @param  json format 사용자 정보
    // @return string format
    //    {
    //        status : "PROCESSING" or "FAIL",
    //        error:
    //    }
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterUser(String userInfoObject) {
        
        JSONObject resultObj = new JSONObject();

        try
        {
            // Parses the user info before the network check; the JSONObject reaches
            // pushRegisterUser unchanged, so which keys are required is decided there.
            final JSONObject params = new JSONObject(userInfoObject);
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushRemoteRegisterUser : " + userInfoObject);
                        try {
                            PushManager.getInstance().pushRegisterUser(callerObject, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteRegisterUser:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    // 사용자 그룹 등록 예제입니다.
    //
    // @param  userGroup : 사용자 그룹 정보
    // @return string format
    //    {
    //        status : "PROCESSING" or "FAIL",
    //        error:
    //    }
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterUserGroup(String userGroup) {
        
        JSONObject resultObj = new JSONObject();

        try
        {
            // userGroup is not parsed, so it cannot cause a JSON error; the catch can only fire
            // from the put calls on resultObj.
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushRemoteRegisterUserGroup : " + userGroup);
                        try {
                            PushManager.getInstance().registerUserGroup(callerObject, userGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteRegisterUserGroup:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return resultObj.toString();
    }


    //------------------------------------------------------------------------------------
    // 사용자 그룹 등록 해지 예제입니다.
    //
    // @param  userGroup : 사용자 그룹 정보
    // @return string format
    //    {
    //        status : "PROCESSING" or "FAIL",
    //        error:
    //    }
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteUnregisterUserGroup(String userGroup) {
        
        JSONObject resultObj = new JSONObject();

        try
        {
            // Mirror of the group registration: same gating and replies, with unregisterUserGroup
            // as the queued call.
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushRemoteUnregisterUserGroup : " + userGroup);
                        try {
                            PushManager.getInstance().unregisterUserGroup(callerObject, userGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteUnregisterUserGroup:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return resultObj.toString();
    }

    //------------------------------------------------------------------------------------
    // Badge 번호 설정 (wn2PluginPushRemoteInitBadgeNo 와 동일)
    //
    // @return string format
    //    {
    //        status : "PROCESSING" or "FAIL",
    //        error:
    //    }
    //
    @JavascriptInterface
    public String wn2PluginPushRemoteSetBadgeNumber(String badgeNumJson) {

        return wn2PluginPushRemoteInitBadgeNo(badgeNumJson);
    }


    //------------------------------------------------------------------------------------
    // 푸시 설정 예제입니다.
    //
    // @param  json format : {"enabled" : "Y" or "N"}
    // @return string format
    //    {
    //        status : "SUCCESS",
    //        error:
    //    }
    //
    public String wn2PluginPushRemoteSetEnabled(String pushEnabled) {
        // Expects {"enabled": "Y" or "N"}; only the exact string "Y" stores true, so "y", "yes" or
        // "N" all store false.
        JSONObject resultObj = new JSONObject();
        Logger.i(pushEnabled);

        try
        {
            JSONObject params = new JSONObject(pushEnabled);
            String enabled = params.getString("enabled");
            resultObj.put("status", "SUCCESS");

            // 파라미터 체크, 성공
            // 푸시 enabled 정보를 저장
            PushSettings.setBoolToStorage("PUSH_ENABLED", enabled.equals("Y"), callerObject);

            // A payload left in the shared "payload" variable is delivered only when push is
            // switched on; switching off leaves it in place for a later "Y".
            String payloadInfo = ActivityUtils.getVariable("payload");

            if (enabled.equals("Y") && !TextUtils.isEmpty(payloadInfo)) {
                // Delivery starts on the calling thread before SUCCESS is returned;
                // fireNotification clears the shared variables, so a second "Y" call does not fire
                // the same payload again.
                fireNotification(payloadInfo);
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushRemoteSetEnabled:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return resultObj.toString();
    }

    public void fireNotification(String payloadInfo) {

        // The configured push page decides the path: a non-empty page opens a new activity, an
        // empty one hands the payload to the top activity's script.
        String autoViewTarget = PushManager2.getInstance().getPushConfigInfo(callerObject).getPushPage();

        if(!TextUtils.isEmpty(autoViewTarget)) {

            DebugLog.d("fireNotification", "fireNotification activity:: " + payloadInfo);
            // 이동 타입 : 로컬 페이지(61455), 외부 URL(61442)
            int type = 61455;
            String target = AppConfig.getInstance().g_strHTMLDirForWeb + autoViewTarget;
            if(autoViewTarget.startsWith("http://") || autoViewTarget.startsWith("https://")) {
                type = 61442;
                target = autoViewTarget;
            }

            // 파라미터 준비
            ParamMap params = new ParamMap();
            params.putParam("payload"      , payloadInfo);
            params.putParam("push-type"    , ActivityUtils.getVariable("push-type"));
            params.putParam("ORIENT_TYPE"  , "DEFAULT"); // 화면회전 설정
            params.putParam("TARGET_URL"   , target);
            params.putParam("status"       , "START");
            // PARAMETERS holds params.toString() taken after the first five entries were put, so
            // it contains those five but not itself.
            params.putParam("PARAMETERS"   , params.toString());

            // Clearing before navigation means a later wn2PluginPushRemoteSetEnabled with "Y"
            // finds no payload and does not fire again.
            ActivityUtils.setVariable("payload", "");
            ActivityUtils.setVariable("type", "");
            ActivityUtils.setVariable("status", "");

            // Navigation uses the action type resolved from "NO_HISTORY", with "NONE" as the
            // fourth argument to actionMoveActivity.
            int actionType = ActivityUtils.getActionType("NO_HISTORY");

            // activity 이동 요청
            ActivityNavigator.getInstance().actionMoveActivity(type, actionType, callerObject,
                    "NONE", params);
        } else {
            DebugLog.d("fireNotification", "fireNotification script:: " + payloadInfo);

            // Script path: the top of ActivityStack is cast to MainActivity, and its WebView is
            // the one that receives the call.
            final MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getTopActivity();
            // "type" is read here, as the task may be queued until after the clears below.
            final String type = ActivityUtils.getVariable("type");
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject resultObj = new JSONObject();
                    try {
                        TextUtils.isEmpty(ActivityUtils.getVariable("push-type"));
                        resultObj.put("payload", payloadInfo);
                        resultObj.put("type", type);
                        resultObj.put("status", "START");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Calls the page function onReceiveNotification with an object literal such as
                    // {"payload":...,"type":...,"status":"START"}; payloadInfo is the method
                    // argument, so the clears below do not change it.
                    mainActivity.getWebView().loadUrl("javascript:onReceiveNotification(" + resultObj.toString() + ")");
                }
            });

            // Clears the shared variables whether or not the posted call has run yet.
            ActivityUtils.setVariable("payload", "");
            ActivityUtils.setVariable("type", "");
            ActivityUtils.setVariable("status", "");
        }
    }

    //------------------------------------------------------------------------------------
    public String wn2PluginPushRemoteSendNotification(String messageInfo) {
        
        // Requires cuid, serviceCode, message, ext and callback; a missing one gives FAIL. Unlike
        // the other remote calls there is no network check or UI-thread posting:
        // sendPushNotification runs on the calling thread and PROCESSING is returned after it
        // returns.
        JSONObject resultObj = new JSONObject();
        Logger.i(messageInfo);

        try {
            JSONObject params   = new JSONObject(messageInfo);
            String cuid			= params.getString("cuid");
            String serviceCode	= params.getString("serviceCode");
            String message		= params.getString("message");
            String ext			= params.getString("ext");
            String callback		= params.getString("callback");
            // badge defaults to "1"; a present badge that cannot be read as a string is printed
            // and the default kept.
            String badge		= "1";

            
            if(params.has("badge")) {
                try {
                    badge	= params.getString("badge");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            resultObj.put("status", "PROCESSING");

            PushManager.getInstance().sendPushNotification(callerObject, cuid, message, serviceCode,	ext, badge, callback);

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushNetworkSendNotification:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }



    //------------------------------------------------------------------------------------
    // 서비스 등록 해지 요청 (UI 스레드에서 처리)
    //
    // @param  paramObject   : 서비스 해지 정보 (json)
    // @return PROCESSING or FAIL
    @JavascriptInterface
    public String wn2PluginPushRemoteUnregisterService(String paramObject) {

        JSONObject resultObj = new JSONObject();

        try
        {
            // Unregistration follows the register flow: parse first, then the network check, then
            // a queued pushUnregisterService whose result is not reported.
            final JSONObject params = new JSONObject(paramObject);
            resultObj.put("status", "PROCESSING");
            if(PushSettings.checkNetwork(callerObject)) 
            {
                // thread로 등록
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            
                        Logger.i("wn2PluginPushNetworkUnregisterService : " + paramObject);
                        try {
                            PushManager.getInstance().pushUnregisterService(callerObject, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    
                    }
                });
            } else {

                try {
                    resultObj.put("status", "FAIL");
                    resultObj.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException ex)
        {
            Log.e(TAG, "wn2PluginPushNetworkUnregisterService:: " + ex.getMessage());
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "JSON Exception occurred.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObj.toString();
    }

}
