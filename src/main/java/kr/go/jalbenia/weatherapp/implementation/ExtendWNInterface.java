/*
 * Bridges script running in the app's WebView to native Android features on the activity held in
 * callerObject. Page script calls a public method by name, and most methods answer by loading or
 * evaluating a javascript: URL that calls a page function, either a fixed one or one whose name
 * the page passed in. The permission methods check or request either the fixed PERMISSIONS list or
 * a comma-separated list, and record in the static per_dont_ask whether the first missing
 * permission had no rationale to show. The HTTP GET runs on its own thread and posts its result
 * back through the main looper to the top activity's WebView. The remaining methods start or stop
 * the geofencing service, share content, run social logins, and return small values directly.
 */
package kr.go.jalbenia.weatherapp.implementation;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b4.ActivityStack;

import com.kakao.util.helper.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import k4.ActivityUtils;
import k4.Logger2;

import kr.co.zenmedor.lib.geofencing.GeofencingService;
import kr.go.jalbenia.weatherapp.widget.AbstractWidgetProvider;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import permission.PermissionManager;
import permission.PermissionRequest;

import social.CallbackNames;
import social.FacebookCallbackHolder;
import social.KakaoLoginHelper;
import social.NaverLoginHelper;
import social.ShareManager;

/**
 * Each public method is an entry point from page script, so its name and parameter order are what
 * the page uses to call it.
 */
public class ExtendWNInterface extends InterfaceJavascript {
    private static final String TAG = "ExtendWNInterface";

    /**
     * Written only by hasPermissions, and only when a permission is missing: true when
     * shouldShowRequestPermissionRationale returned false for it, false when it returned true.
     * When every permission is granted it keeps the value from an earlier call.
     */
    public static boolean per_dont_ask = false;
    public static StringBuffer NOT_PERMISSIONS;
    /**
     * Default set used by the no-argument NA_PermissionCheck and NA_PermissionRegi; the overloads
     * that take a comma-separated list ignore it.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code sent with every requestPermissions call here, so the activity receives the
     * grant result under this code.
     */
    public static final int PERMISSION_ALL = 100;

    public ExtendWNInterface(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }

    @Override
    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent intent) {
        Logger2.i("", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!  requestCode => [ " + requestCode + " ], resultCode => [ " + resultCode + " ]");
    }

    @Override
    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
        Logger2.i("", ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!");
    }

    @Override
    public void onExtendPageFinished(WebView view, String url) {
        Logger2.i("", ">>> 여기는 ExtendWNInterface onPageFinished!!!");
    }

    @Override
    public int extendShouldOverrideUrlLoading(WebView view, String url) {
        return -1;
    }

    @Override
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }


    public void wnCBSecurityKeyboard(Intent paramIntent) {
    }

    //위젯 새로고침
    public void exWNUpdateWidget()
    {
        Log.i(TAG,"exWNUpdateWidget");

        // Passes the current activity as the context for the widget refresh.
        AbstractWidgetProvider.doRefresh(callerObject);
    }

    public void exWNSaveAreaCode(String areaCode)
    {
        Log.i(TAG,"exWNSaveAreaCode");

        //값을 저장한다.
        ActivityUtils.setUserConfigInfomation("area_code",areaCode,callerObject);
    }

    /**
     * 권한 요청 후 , 허용 및 거부/다시묻지않기/ 결과 페이지로 확인 기능
     */
    public static boolean hasPermissions(Activity activity, String... permissions) {
        // A permission equal to this is skipped and can never make the check fail, so a list
        // holding only WRITE_EXTERNAL_STORAGE returns true.
        String desiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // A null activity or null list falls through to true, as does an empty list.
        if (activity != null && permissions != null) {
            for (String permission : permissions) {

                if(desiredPermission.equals(permission)){
                    continue;
                }


                // Stops at the first missing permission, so later entries are never checked and
                // per_dont_ask describes only that one.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        Log.i("GLOBAL_LOG_TAG", "permission not don't ask");
                        per_dont_ask = false;  //dont ask문구가 보이지 않음. 권한이 없거나, 사용자가 다시 묻지 않기 체크 하지 않고 거부함
                    } else {
                        Log.i("GLOBAL_LOG_TAG", "permission don't ask");
                        per_dont_ask = true; //사용자가 다시 묻지 않기를 체크하고 요청을 거부함
                    }
                    return false;
                }
            }

        }
        return true;
    }

    public void NA_AppSetting()
    {
        // Opens this app's page in the system app-details settings. NEW_TASK lets the intent start
        // even if the context is not used as an activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + callerObject.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callerObject.startActivity(intent);
    }

    public void NA_PermissionCheck(){

        // Switches to the UI thread because WebView.loadUrl must be called there, while bridge
        // calls may arrive on another thread.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                // The page's JS_PermissionCheck always receives 'YES' or 'NO'; the result is never
                // undefined.
                if (!hasPermissions(callerObject, PERMISSIONS)) {
                    url = String.format(("javascript:JS_PermissionCheck('NO')"));
                } else {
                    url = String.format(("javascript:JS_PermissionCheck('YES')"));
                }
                ((MainActivity) callerObject).getWebView().loadUrl(url);
            }
        });
    }

    public void NA_PermissionCheck(final String resultCallback, final String permissionList){

        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                // Splits on commas without trimming. For example,
                // "android.permission.CAMERA,android.permission.ACCESS_FINE_LOCATION" gives two
                // names, but a space after the comma stays part of the second name.
                String[] chkPermissionList = permissionList.split(",");
                Log.i(TAG,"notPermissionsStr chkPermissionList: " + chkPermissionList.toString());
                if (!hasPermissions(callerObject, chkPermissionList)) {
                    // The page-supplied function name is called with 'NO' or 'YES', the same
                    // protocol as JS_PermissionCheck.
                    url = String.format(("javascript:" +resultCallback +"('NO')"));
                } else {
                    url = String.format(("javascript:" +resultCallback +"('YES')"));
                }
                ((MainActivity) callerObject).getWebView().loadUrl(url);
            }
        });
    }

    public void NA_PermissionRegi(){

        // When anything is missing, the whole PERMISSIONS list is requested, including entries
        // already granted. Only the all-granted path calls JS_PermissionRegister('YES') here.
        if (!hasPermissions(callerObject, PERMISSIONS)) {
            ActivityCompat.requestPermissions(callerObject, PERMISSIONS, PERMISSION_ALL);
        } else {
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = String.format(("javascript:JS_PermissionRegister('YES')"));
                    ((MainActivity) callerObject).getWebView().loadUrl(url);
                }
            });
        }

    }

    public void NA_PermissionRegi(String permissionList){

        // split always returns at least one element, so the [0] in the log line below cannot go
        // out of bounds, even for an empty string.
        String[] chkPermissionList = permissionList.split(",");
        Log.i(TAG,"NA_PermissionRegi chkPermissionList: " + chkPermissionList[0].toString()+ "//"+PERMISSIONS[0].toString());
        if (!hasPermissions(callerObject, chkPermissionList)) {
            // Requests exactly the listed names under PERMISSION_ALL. When all are already
            // granted, the page instead gets JS_PermissionRegister('YES') and not a callback of
            // its own choosing.
            ActivityCompat.requestPermissions(callerObject, chkPermissionList, PERMISSION_ALL);
        } else {
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String url = String.format(("javascript:JS_PermissionRegister('YES')"));
                    ((MainActivity) callerObject).getWebView().loadUrl(url);
                }
            });
        }

    }


    /*
     * WebView(JavaScript) 함수 호출 하기 기능 시작 ############
     */

    /**
     * WebView(JavaScript) 함수 호출하기 (URL)
     * @param script
     */
    private void runScript(final String script) {


        Logger2.i(TAG, "callback(final String script) = " + script);

        // evaluateJavascript must run on the UI thread. The value the script returns is only
        // logged, never passed back to a caller.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) callerObject).getWebView().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Logger2.i(TAG, "onReceiveValue(String value) = " + value);
                    }
                });
            }
        });
    }

    /**
     * WebView(JavaScript) 함수 호출하기
     * @param result
     * @param resultCallback
     */
    private void callbackWithResult(final String resultCallback, final JSONObject result) {


        Logger2.i(TAG, "callback(final String resultCallback, final JSONObject result) resultCallback = " + resultCallback);

        // JSONObject.toString yields a JSON literal, which is also a valid JavaScript object
        // literal. For example, callback onPerm and result {"a":1} give
        // javascript:onPerm({"a":1});. Inside evaluateJavascript the leading javascript: is parsed
        // as a statement label, so the call still runs.
        runScript("javascript:" + resultCallback + "(" + result + ");");
    }

    /**
     * 발송 전문에 메소드이름 삽입하기
     * @param result
     * @param methodName
     */
    private void putMethodName(JSONObject result, String methodName) {
        try {
            // Added to the result so the page callback can tell which native method produced it.
            // The result object is changed in place.
            result.put("call_exWN_method_name", methodName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void callResultCallback(final String resultCallback, String resultCode, String resultData) {

        /*현재 액티비티 가져오기*/
        final MainActivity activity = (MainActivity) ActivityStack.getInstance().getTopActivity();
        if (activity == null || activity.getWebView() == null) return;

        // Posted to the main looper because this runs on the background HTTP thread, and WebView
        // calls must be made on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // resultData is inserted as a raw script value. For example, cb with SUCCESS and
                // {"t":1} gives javascript:cb('SUCCESS', {"t":1});. On failure resultData is
                // empty, which produces cb('FAIL', );.
                activity.getWebView().evaluateJavascript("javascript:" + resultCallback +  "('" + resultCode + "', " + resultData + ");", null);
            }
        });

    }


    /**
     * 응답 문자열을 JavaScript 값 표현으로 변환
     * JSON 객체/배열은 그대로 객체로, 그 외에는 문자열로 전달
     * @param text
     */
    private static String toScriptValue(String text) {
        try {
            // nextValue reads one value and reports its type. For example, {"a":1} returns a
            // JSONObject and is passed as an object, while 42 returns a number and falls through
            // to be quoted as the string "42".
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString();
            }
        } catch (JSONException e) {
            Logger2.d(TAG, "response is not JSON");
        }
        // quote escapes quotes, backslashes and control characters so the text can be embedded as
        // a string literal. Empty text becomes "".
        return JSONObject.quote(text);
    }


    /*
     * WebView(JavaScript) 함수 호출 하기 기능 끝 ############
     */


    /*
     * Network Connection 기능 시작 ############
     */

    /**
     * 앱 설정 화면으로 이동 함
     */
    public void exWNGoAppSettings() {

        // Unlike NA_AppSetting, this intent has no NEW_TASK flag or category and is started from
        // the activity's own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + callerObject.getPackageName()));
        callerObject.startActivity(intent);


    }

    /**
     * 서버에 데이터를 HTTP Get 전송 하고 그 결과값을 콜백 함수로 반환
          * [
     *      -> HTTP Get
     *      -> https://darksky.net/forecast/37.49,126.8,2017-06-16T00:00+0900?units=si&lang=ko
     *      react_resultCallback
     *      -> ('SUCCESS', json:wn_data)
     * ]
     * @param getURL
     * @param resultCallback

     <script>
     var gettingURL =  "https://darksky.net/forecast/37.49,126.8,2017-06-16T00:00+0900?units=si&lang=ko";
     WNInterface.exWNCustomHttpGet(gettingURL, 'react_asyncCallBack');
     function react_asyncCallBack(resultCode, resultData) {
     if(resultCode == 'SUCCESS') {
     console.log(JSON.stringify(resultData))
     } else if (resultCode == 'FAIL') {
     console.log('FAIL');
     }
     }
     </script>

     */
    public void exWNCustomHttpGet(String url, final String resultCallback) {


        final String httpGetURL = url;


        // A new thread per call, because Android throws NetworkOnMainThreadException for network
        // I/O on the main thread. The method returns before the response arrives, and the result
        // reaches the page only through callResultCallback.
        Thread httpGetTask = new Thread() {
            @Override
            public void run() {

                final String HTTP_GET = "GET";
                final int HTTP_RESULT_SUCCEEDED = 200;

                java.net.HttpURLConnection httpURLConnection = null;


                try {
                    java.net.URL httpGetRequestURL = new java.net.URL(httpGetURL);

                    //set the request method type (i.e. "GET" or "POST")
                    httpURLConnection = (java.net.HttpURLConnection) httpGetRequestURL.openConnection();
                    httpURLConnection.setRequestMethod(HTTP_GET);
                    httpURLConnection.setRequestProperty("Accept", "*/*");

                    // Only status 200 counts as success. Any other status, such as 204 or 404,
                    // reports FAIL with no data, and the response body is not read.
                    if (httpURLConnection.getResponseCode() == HTTP_RESULT_SUCCEEDED) {

                        // No charset is given, so the platform default is used, which is UTF-8 on
                        // Android.
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        StringBuffer getSb = new StringBuffer();


                        String line = null;
                        // readLine drops line terminators, so a multi-line body is joined without
                        // newlines. JSON is unaffected, but plain text "a\nb" arrives as "ab".
                        while ((line = br.readLine()) != null) {
                            getSb.append(line);
                        }

                        br.close();

                        // toScriptValue decides whether the page receives a parsed object or
                        // array, or a quoted string.
                        callResultCallback(resultCallback, "SUCCESS", toScriptValue(getSb.toString()));
                    } else {
                        callResultCallback(resultCallback, "FAIL", "");
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    callResultCallback(resultCallback, "FAIL", "");
                } catch (IOException e) {
                    e.printStackTrace();
                    callResultCallback(resultCallback, "FAIL", "");
                } finally {
                    // Runs on every path, including failures, so the connection is released
                    // whether or not the callback was sent.
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }


            }
        };
        httpGetTask.start();


    }



    /*
     * Network Connection 기능 끝 ############
     */



/**
 * 권한
 *
 */

/**
 * Function : 권한 체크
 * Parameter: 권한
 * Return   : Y (권한획득함) , N (권한획득안됨)
 */
public String exWNHasPermissionYN(String permission)
{
    Logger2.i(TAG, "exWNHasPermissionYN(String permission) = " + permission);

    // Answers synchronously with a string instead of a boolean, so page script gets "Y" or "N" as
    // the call's return value.
    boolean has = PermissionManager.getInstance().hasPermission(callerObject, permission);

    if(has)
    {
        return "Y";
    }

    return "N";
}



/**
 * Function : 권한 요청
 * Parameter: permissions, callback
 */
public void exWNRequestPermissions(final String params, final String resultCallback)
{
    Logger2.i(TAG, "exWNRequestPermissions(final String params, final String resultCallback)");
    Logger2.d(TAG, "params = " + params);
    Logger2.d(TAG, "resultCallback = " + resultCallback);

    // getEnclosingMethod on an anonymous class declared here returns this method, so methodName is
    // "exWNRequestPermissions" and follows any rename without a hard-coded string.
    final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();

    // PermissionManager parses params. Its listener receives a JSON result, which is tagged with
    // the method name and then passed as an object to the page callback.
    PermissionManager.getInstance().requestPermissions(callerObject, params, new PermissionRequest.PermissionResultListener() {
        @Override
        public void onResult(JSONObject result) {
            Logger2.i(TAG, "onResult(JSONObject result) = " + result);
            putMethodName(result, methodName);
            callbackWithResult(resultCallback, result);
        }
    });

}

/**
 * Function : 지오펜싱 동작여부 체크
 * Parameter: N/A
 * Return   : true (동작중) , false (동작중이 아님)
 */
public boolean exWNIsGeofencingServiceRunning()
{
    Logger2.i(TAG, "exWNIsGeofencingServiceRunning()");

    // Since API 26, getRunningServices returns only the caller's own services, which is still
    // enough to find GeofencingService running in this app's process.
    ActivityManager manager = (ActivityManager) callerObject.getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    {
        // Compares fully qualified class names, so only this exact service class counts as
        // running.
        if (GeofencingService.class.getName().equals(service.service.getClassName()))
        {
            return true;
        }
    }

    return false;
}


/**
 * Function : 지오펜싱 동작시작
 * Parameter: JSON
<code>
 {
 "cuid": "12345",
 "period": 20,
 "notiIconName": "ic_launcher_circle",
 "debugToast": "N"
 }
</code>
 */
public void exWNStartGeofencingService(final String params)
{
    Logger2.i(TAG, "exWNStartGeofencingService(final String params)");
    Logger2.d(TAG, "params = " + params);

    try
    {
        // serverUrl, cuid, period and notiIconName are all required. A missing key makes getString
        // or getInt throw, and the outer catch ends the method without starting the service.
        // getInt also accepts a numeric string such as "20".
        JSONObject paramJson = GeofencingService.getParamJson(params);

        String serverUrl = paramJson.getString("serverUrl");
        String cuid = paramJson.getString("cuid");
        int period = paramJson.getInt("period");
        String notiIconName = paramJson.getString("notiIconName");
        String debugToast = null;
        // debugToast is optional: when the key is absent it stays null, and null is put into the
        // intent extra.
        try
        {
            debugToast = paramJson.getString("debugToast");
        }
        catch (Exception e)
        {
            String errorMsg = "exWNStartGeofencingService Exception1:" + e.getMessage();
        }

        //foregroundservice 설정하기
        Intent serviceIntent = new Intent(callerObject, GeofencingService.class);
        serviceIntent.putExtra("serverUrl", serverUrl);
        serviceIntent.putExtra("cuid", cuid);
        serviceIntent.putExtra("period", period);
        serviceIntent.putExtra("notiIconName", notiIconName);
        serviceIntent.putExtra("debugToast", debugToast);

        //포그라운드 서비스 실행
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            callerObject.startForegroundService(serviceIntent);
        }
        else
        {
            callerObject.startService(serviceIntent);
        }
    }
    catch (Exception e)
    {
        String errorMsg = "exWNStartGeofencingService Exception2:" + e.getMessage();
    }
}


/**
 * Function : 지오펜싱 동작중지
 * Parameter: N/A
 */
public void exWNStopGeofencingService()
{
    Logger2.i(TAG, "exWNStopGeofencingService()");
    Intent serviceIntent = new Intent(callerObject, GeofencingService.class);
    // The explicit intent names the same class used to start the service. Stopping a service that
    // is not running has no effect.
    callerObject.stopService(serviceIntent);
}


/**
 * 공유
 *
 */

/**
 * Function : SMS 공유
 * Parameter: 공유정보
 */
public void exWNSMSShare(final String contents)
{
    Logger2.i(TAG, "exWNSMSShare(String contents) = " + contents);
    // The share methods only log and delegate to the ShareManager singleton with the current
    // activity. No result is reported back to the page.
    ShareManager.getInstance().shareSMS(callerObject, contents);
}

/**
 * Function : 밴드 공유
 * Parameter: 서비스 도메인명, 공유정보
 */
public void exWNBandShare(final String serviceDomain, final String encodedText)
{
    Logger2.i(TAG, "exWNBandShare(String serviceDomain, String encodedText)");
    Logger2.d(TAG, "serviceDomain = " + serviceDomain);
    Logger2.d(TAG, "encodedText = " + encodedText);

    ShareManager.getInstance().shareBand(callerObject, serviceDomain, encodedText);
}

/**
 * Function : Kakao 공유
 * Parameter: 공유정보
 */
public void exWNKakaoShare(final String params)
{
    Logger2.i(TAG, "exWNKakaoShare(String params) = " + params);
    ShareManager.getInstance().shareKakaoTalk(callerObject, params);
}

/**
 * Function : Facebook 공유
 * Parameter: 공유URL정보
 */
public void exWNFacebookShare(final String contentUrl)
{
    Logger2.i(TAG, "exWNFacebookShare(String contentUrl) = " + contentUrl);
    ShareManager.getInstance().shareFacebook(callerObject, contentUrl);
}

/**
 * Function : 즐겨찾기 리스트 보내기
 * Parameter: 즐겨찾기 지역 리스트
 */
public void exWNFavoriteChanged(final String favoriteListJsonString)
{
    Logger2.i(TAG, "exWNFavoriteChanged(String favoriteListJsonString)");
    Logger2.d(TAG, "favoriteListJsonString = " + favoriteListJsonString);


    // The list goes back to whichever activity started callerObject for a result, under the extra
    // key "result". setResult must come before finish for that caller to receive it.
    Intent intent = new Intent();
    intent.putExtra("result", favoriteListJsonString);
    callerObject.setResult(Activity.RESULT_OK, intent);
    callerObject.finish();
}


//region 카카오톡 소셜로그인 기능
/**
 * 카카오톡 소셜로그인 기능
 *
 * Function : 로그인 여부 체크
 * Parameter: N/A
 * Return   : true (로그인됨) , false (로그인되지않음)
 */
public boolean exWNIsKakaoLogin()
{
    // A new helper is built on every call with the current activity, so login state is not held by
    // this class.
    return new KakaoLoginHelper(callerObject).isKakaoLogin();
}

/**
 * Function : 로그인 요청
 * Parameter: 콜백명
 */
public void exWNKakaoLogin(final String callbackName)
{
    // The callback name goes into a static field shared by all helper instances, so it must be set
    // before the request starts. A second login call overwrites the first call's name.
    KakaoLoginHelper.KAKAO_LOGIN_CALLBACK_NM = callbackName;
    new KakaoLoginHelper(callerObject).reqKakaoLogin();
}

/**
 * Function : 로그아웃 요청
 * Parameter: N/A
 */
public void exWNKakaoLogout()
{
    new KakaoLoginHelper(callerObject).reqKakaoLogout();
}
//endregion

//region 네이버 소셜로그인 기능
/**
 * 네이버 소셜로그인 기능
 *
 * Function : 로그인 여부 체크
 * Parameter: N/A
 * Return   : true (로그인됨) , false (로그인되지않음)
 */
public boolean exWNIsNaverLogin()
{
    return new NaverLoginHelper(callerObject).isNaverLogin();
}

/**
 * Function : 로그인 요청
 * Parameter: 콜백명
 */
public void exWNNaverLogin(final String callbackName)
{
    // Same order as the other logins: set the static callback name first, then start the request.
    NaverLoginHelper.NAVER_LOGIN_CALLBACK_NM = callbackName;
    new NaverLoginHelper(callerObject).reqNaverLogin();
}

/**
 * Function : 로그아웃 요청
 * Parameter: N/A
 */
public void exWNNaverLogout()
{
    new NaverLoginHelper(callerObject).reqNaverLogout();
}
//endregion

//region 구글 소셜로그인 기능
/**
 * 구글 소셜로그인 기능
 *
 * Function : 로그인 여부 체크
 * Parameter: N/A
 * Return   : true (로그인됨) , false (로그인되지않음)
 */
public boolean exWNIsGoogleLogin()
{
    return new CallbackNames(callerObject).isGoogleLogin();
}

/**
 * Function : 로그인 요청
 * Parameter: 콜백명
 */
public void exWNGoogleLogin(final String callbackName)
{
    // Same order: set the static callback name first, then start the Google request.
    CallbackNames.GOOGLE_LOGIN_CALLBACK_NM = callbackName;
    new CallbackNames(callerObject).reqGoogleLogin();
}

/**
 * Function : 로그아웃 요청
 * Parameter: N/A
 */
public void exWNGoogleLogout()
{
    new CallbackNames(callerObject).reqGoogleLogout();
}
//endregion

//region 페이스북 소셜로그인 기능
/**
 * 페이스북 소셜로그인 기능
 *
 * Function : 로그인 여부 체크
 * Parameter: N/A
 * Return   : true (로그인됨) , false (로그인되지않음)
 */
public boolean exWNIsFacebookLogin()
{
    return new FacebookCallbackHolder(callerObject).isFacebookLogin();
}

/**
 * Function : 로그인 요청
 * Parameter: 콜백명
 */
public void exWNFacebookLogin(final String callbackName)
{
    // Same order: set the static callback name first, then start the Facebook request.
    FacebookCallbackHolder.FACEBOOK_LOGIN_CALLBACK_NM = callbackName;
    new FacebookCallbackHolder(callerObject).reqFacebookLogin();
}

/**
 * Function : 로그아웃 요청
 * Parameter: N/A
 */
public void exWNFacebookLogout()
{
    new FacebookCallbackHolder(callerObject).reqFacebookLogout();
}
//endregion

//region 앱 종료
/**
 * 앱 종료
 *
 * Function : 앱 종료
 * Parameter: N/A
 */
public void exWNExitApp()
{
    Logger2.i(TAG, "exWNExitApp");

    // moveTaskToBack(true) sends the whole task to the background even if this is not its root
    // activity. finish then ends only this activity.
    callerObject.moveTaskToBack(true);
    callerObject.finish();
}
//endregion

public String exWNTestReturnString(String param)
{
    return "I received [" + param + "]";
}

//서명 키 해시 구하는 루틴
public String getKeyHash()
{
    // GET_SIGNATURES asks for the signing certificates. A null package info returns null right
    // away.
    PackageInfo packageInfo = Utility.getPackageInfo(callerObject, PackageManager.GET_SIGNATURES);
    if (packageInfo == null)
        return null;

    // Returns on the first signature, so with several signers only the first one's hash is
    // produced.
    for (Signature signature : packageInfo.signatures) {
        try {
            // "SHA" resolves to SHA-1, a 20-byte digest, which NO_WRAP Base64 turns into a
            // 28-character string with one '=' of padding and no trailing newline.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            String errorMsg = "Unable to get MessageDigest. signature=" + signature;
        }
    }

    // Reached only when there are no signatures or no digest could be created for any of them.
    return null;
}

}
