/*
 * Bridges JavaScript in a web view to native code. The wnCommonInterface methods parse a JSON
 * array of arguments, map each element to a parameter type, and invoke the named method through
 * ClassManager on each configured addon, plugin and extension package in turn until one returns
 * non-null. When the method needs permissions, the calling thread polls the shared done flag until
 * the activity's permission callback stores an outcome in the shared result field. The class also
 * holds the activity and web view passed to every invocation, shows and closes a progress dialog
 * on the UI thread, and builds a listener that records resource update versions in config storage.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import update.ResourceUpdateManager;

import java.util.ArrayList;
import java.util.Arrays;

import k4.ActivityUtils;
import k4.Logger;
import k4.Logger2;
import util.PermissionUtils;

import l4.PermissionCallback;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import d4.ErrorInfo;

import y3.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네이티브 영역과 웹영역을 연결하는 컨트롤러 객체.<br>
 * 웹페이지에서 호출되는 인터페이스 메소드와 각 메소드간의 연결 참조용 오브젝트 관리역할을 수행한다.<br>
 */
public class WebNativeInterface {
    
    /**LOG TAG*/
	protected final String CLASS_TAG = "NAVITE_INTERFACE";
	
	/**
	 * URL Loading : TRUE 상태 값.
	 * URL Loading : FALSE 상태 값.
	 * URL Loading : 미설정 상태값.
	 */
    public static final int 			URL_LOADING_RETURN_STATUS_TRUE = 1, URL_LOADING_RETURN_STATUS_FALSE = 0, URL_LOADING_RETURN_STATUS_NONE = -1;
    
    /**Activity 객체. */
	protected AbstractActivity    		callerObject 		= null;
	/**WebView 객체. */
	protected MPWebView 	 			webView 			= null;
	/**Application Config 객체. */
	protected AppConfig 				commHandle 			= AppConfig.getInstance();
	/**Handler 객체. */
	protected Handler 					mHandler 			= new Handler();
	/**파일 리소스 업데이트 완료 개수. */
	protected int 						gUpdatedResCount 	= 0;
	/**리소스 코드 업데이트 완료 개수. */
	protected int 						gUpdatedpartitionCount		= 0;
	/**리소스 코드 업데이트 총 개수. */
	protected int						gUpdatedpartitionTotalCount = 0;
	/**리소스 업데이트 콜백 객체. */
	protected ResourceUpdateManager.UpdateListener		ucallBack					= null;
	/**확장형 콜백 객체. */
	protected ActivityUtils.ExtNativeCallback extNativeCallBack = null;
	/**어플리케이션 리소스 업데이트 정보 데이터 객체. */
	protected JSONObject				returnAppInfo				= null;
	/**로그인 후 정보 임시 데이터 객체. */
	protected JSONObject				returnLoginInfo				= null;
	/**프로그레스 다이얼로그. */
	protected ProgressDialog            progressDialog              = null;
	
	/**동작결과 문자열 */
	String result = null;
	
	/**권한 처리 완료 여부. */
	volatile boolean done = false;

	
	/**
	 * WebNativeInterface 생성자
	 * 액티비티와 웹뷰 객체를 입력받아 연결한다.<br>
	 */
	public WebNativeInterface(AbstractActivity activity, WebView webView) {
		// Both setters ignore null, so a null argument leaves that field at its default of null.
		setActivity(activity);
		setWebview(webView);
	}

	/**
	 * 액티비티 객체 입력.
	 * null 이 아닌 경우에만 설정한다.
	 */
	public void setActivity(Activity activity) {
		// Any Activity passed in must be an AbstractActivity, or the cast throws
		// ClassCastException.
		if (activity != null) {
			this.callerObject = (AbstractActivity) activity;
		}
	}

	/**
	 * WebView 객체 입력.<br>
	 * null 이 아닌 경우에만 설정한다.<br>
	 */
	public void setWebview(WebView webView) {
		if (webView != null) {
			// Same rule as setActivity: the view must be an MPWebView, or the cast throws.
			this.webView = (MPWebView) webView;
		}
	}
	
	/**
	 * 진행창을 닫음.
	 */
	protected void progressClear() {
		// The dismissal is posted to the UI thread, so it may happen after this method returns;
		// the field is cleared only when dismiss does not throw.
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null ) {
					try {
						progressDialog.dismiss();
						progressDialog	= null;
					} catch (Exception e) {
						Logger2.printTrace(e);
					}
				}
			}
		});		
	}
	
	/**
	 * 진행창을 닫음.<br>
	 * 현재 스레드에서 바로 닫는다.<br>
	 */
	protected void progressClearDirect() {
		// Unlike progressClear, this dismisses on the calling thread at once, so the dialog is
		// gone when the method returns.
		if (progressDialog != null ) {
			try {
				Logger2.i("progress", "call progressClearDirect");
				progressDialog.dismiss();
				progressDialog	= null;
			} catch (Exception e) {
				Logger2.printTrace(e);
			}
		}	
	}
	
	/**
	 * 진행창을 생성함.
	 * @param title 타이틀
	 * @param message 메세지
	 * @param isLoading 진행 정도 미표시 여부.
	 * @param cancelable 취소 가능 여부.
	 */
	public void showProgressDialog(final String title, final String message, final boolean isLoading, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				// isLoading is passed as ProgressDialog's indeterminate flag; the field is
				// assigned only when the posted task runs on the UI thread.
				progressDialog    = ProgressDialog.show(callerObject, title , message, isLoading, cancelable);
			}
		});
	}
	
	/**
	 * 키보드를 닫음.
	 */
	public void hideKeybord() {
		InputMethodManager mImeMgr = (InputMethodManager) callerObject.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags value 0 hides the keyboard without the HIDE_IMPLICIT_ONLY or HIDE_NOT_ALWAYS
		// restrictions.
		mImeMgr.hideSoftInputFromWindow(this.webView.getWindowToken(), 0);
	}
	
	/**
	 * 상태 문자열을 JSON String 형태로 반환한다. 
	 */
	public String setResultString( String string ) {
		// Example: "SUCCESS" yields {"status":"SUCCESS"}; a null string makes JSONObject.put
		// remove the key, so the result is {}.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("status", string);
		} catch (JSONException e) {
			Logger2.printTrace(e);
		}
		return jobj.toString();
	}
	
	/**
	 * 리소스 업데이트 콜백.
	 * 리소스 업데이트 종료 후 실행되는 콜백 객체.
	 * @param isLogin 로그인 실행 여부.
	 * @return 리소스 업데이트 콜백 객체.
	 */
    protected ResourceUpdateManager.UpdateListener createResUpdateCallback(final boolean isLogin) {
		// isLogin only chooses which JavaScript progress function name onProgress builds.
		return new ResourceUpdateManager.UpdateListener() {
			@Override
			public void onFail(final String role_id, Exception e) {
				final StringBuffer element = new StringBuffer();
				// returnAppInfo must be set before a failure is reported, or this toString throws
				// NullPointerException.
				String info = returnAppInfo.toString();
				element.append("javascript:CBUpdateResourceFiles('")
					.append(role_id)
					.append("' , JSON.parse('"+info+"'));");
				callerObject.runOnUiThread(new Runnable() {
					public void run() {
						// The toast appears only when AppConfig.DEBUG is set, but the progress
						// dialog is closed either way.
						if(AppConfig.DEBUG) 
							Toast.makeText(callerObject, "리소스 업데이트 실패 reqID=>[" + role_id +"]", Toast.LENGTH_LONG).show();
						progressClear();
					}
				});
			}

			@Override
			public void onSuccess(String version_code, final String role_id) {
				/*
				 * 현재 버전 정보 입력. 
				 * - 기존 정보가 있다면 ( role_id 가 같다면 ) 교체 
				 * - 없다면 신규 add
				 */
			    boolean flagSuccess = true;
				// A null or empty role_id stores one global version; otherwise the per-role
				// version list is rewritten.
				if( role_id == null ||  (role_id != null && role_id.length() < 1) ) {
				    ActivityUtils.setConfigInfomation("CF_CURRENT_VERSION", version_code, callerObject);
				} else {
					// Copies every entry except this role's, then appends the new one, so each
					// role_id appears once and the updated role moves to the end. Example:
					// [{a,1},{b,1}] updated with b=2 becomes [{a,1},{b,2}]; updated with a=2 it
					// becomes [{b,1},{a,2}].
					String str_tempVersionList = ActivityUtils.getVariableFromStorage("CF_CURRENT_VERSION_LIST", callerObject.getApplicationContext());
					try {
						// If the stored text is not a valid JSON array, or an entry lacks role_id,
						// the JSONException sets flagSuccess false and none of the follow-up
						// config writes happen.
						JSONArray old_jarray_versionList = new JSONArray(str_tempVersionList);
						
						JSONArray new_jarray_versionList = new JSONArray();
						for( int inx=0; inx < old_jarray_versionList.length(); inx++ ) {
							JSONObject jObj = old_jarray_versionList.getJSONObject(inx);
							if( jObj.get("role_id").equals(role_id) == false ) {
								new_jarray_versionList.put(jObj);
							}
						}
						JSONObject new_jObj = new JSONObject();
						new_jObj.put("role_id", role_id);
						new_jObj.put("version", version_code);
						new_jarray_versionList.put(new_jObj);
						
						ActivityUtils.setConfigInfomation("CF_CURRENT_VERSION_LIST", new_jarray_versionList.toString(), callerObject);
					} catch( JSONException je ) {
						je.printStackTrace();
						flagSuccess = false;
					}
				}
				
				// The update time, the installed versionCode and the first-run flag are written
				// only after a successful version write. AppConfig's root directory is then nulled
				// before setApplicationContext is called again with the activity.
				if (flagSuccess == true) {
					ActivityUtils.setConfigInfomation("CF_LAST_UPDATE_DATE", String.valueOf(System.currentTimeMillis()), callerObject);
					// If the package lookup throws, versionCode stays 0 and "0" is stored.
					int versionCode = 0;
					try {
						PackageInfo pInfo = callerObject.getPackageManager().getPackageInfo(callerObject.getPackageName(), 0);
						versionCode = pInfo.versionCode;
					} catch (Exception e) {
						Logger2.e(CLASS_TAG, "versionCode error." );
					}
					ActivityUtils.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), callerObject);
					ActivityUtils.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", callerObject);
					commHandle.g_bFirstExecuting = false;
					commHandle.g_strRootDir = null;
					commHandle.setApplicationContext(callerObject);
				}
			}

            @Override
            public void onSuccess() {
                // This toast is always shown, unlike the debug-only failure toast; the progress
                // dialog is closed afterwards.
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
							Toast.makeText(callerObject, "리소스 업데이트 성공.", Toast.LENGTH_LONG).show();
                        progressClear();
                    }
                });
            }

            @Override
            public void onProgress(final int res_prog, final int res_prog_max, final int partition_individual_prog, final int partition_total_prog) {
                // Example: with res_prog 3, res_prog_max 10 and partition values 50 and 30, the
                // text is javascript:CBUpdateResourceFilesOnProgress(3, 10, 50, 30);.
                final StringBuffer element = new StringBuffer();
                if (isLogin == true) {
                    element.append("javascript:CBLoginUpdateResourceFilesOnProgress(");
                } else {
                    element.append("javascript:CBUpdateResourceFilesOnProgress(");
                }
                element.append(res_prog).append(", ");
                element.append(res_prog_max).append(", ");
                element.append(partition_individual_prog).append(", ");
                element.append(partition_total_prog).append(");");
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
		};
	}

	
	/* 네이티브 연동 함수 */

	/**
	 * 1. 공통 인터페이스 (비동기 호출용).
	 * @param method 메소드 스펙
	 * @param param 파라미터 스펙 
	 * @param extNativeCallback 확장형 콜백 객체 
	 */	
	public void asyncCommonInterface(final String method, final String param, final Object extNativeCallback) throws Exception {
		// Both arguments are required; a null value fails with a plain Exception before any
		// parsing.
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}
		Logger.v(method + ":" + param);
		// param must be JSON array text, otherwise JSONException reaches the caller; a supplied
		// callback is appended as the last argument.
		final JSONArray jsonArray = new JSONArray(param);
		if (extNativeCallback != null) jsonArray.put(extNativeCallback);

		// Boolean maps to boolean, Integer to int, and ErrorInfo and ExtNativeCallback to their
		// own classes. Everything else is passed as its String form. Example: [true, 5, 2.5, null]
		// gives (boolean true, int 5, String "2.5", String "null").
		Class<?>[] pt = new Class[jsonArray.length()];
		final Object[] pv = new Object[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			Object obj = jsonArray.get(i);
			if (obj instanceof Boolean) {
				pt[i] = boolean.class;
				pv[i] = obj;
			} else if (obj instanceof Integer ) {
				pt[i] = Integer.TYPE;
				pv[i] = obj;
			}else if (obj instanceof ErrorInfo ) {
				pt[i] = ErrorInfo.class;
				pv[i] = obj;
			}else if (obj instanceof ActivityUtils.ExtNativeCallback) {
				pt[i] = ActivityUtils.ExtNativeCallback.class;
				pv[i] = obj;
			} else {
				pt[i] = String.class;
				pv[i] = String.valueOf(obj);
			}
			Logger.v("["+String.format("%02d",i)+"]["+pt[i].getName()+"]["+pv[i]+"]");
		}

		// Packages are searched in order: addon packages, then plugin packages, and the extension
		// package is always last.
		final ArrayList<String> classPathList = new ArrayList<String>();
		if (AppConfig.getInstance().g_strAddonWNIClassPackageName != null) {
			classPathList.addAll(Arrays.asList(AppConfig.getInstance().g_strAddonWNIClassPackageName));
		}

		if (AppConfig.getInstance().g_strPluginWNIClassPackageName != null) {
			classPathList.addAll(Arrays.asList(AppConfig.getInstance().g_strPluginWNIClassPackageName));
		}

		classPathList.add(AppConfig.getInstance().g_strExtWNIClassPackageName);
		
		// Every invocation also receives the activity and web view as a separate typed pair,
		// besides the page arguments.
		Class<?>[] ptObject = new Class[]{AbstractActivity.class, WebView.class};
		Object[] pvObject = new Object[]{callerObject, webView};
		
		// If the method needs permissions, the invocation happens inside the permission callback
		// while this thread waits; otherwise it runs directly.
		String[] permissions = PermissionUtils.getNecessaryPermissions(callerObject, method);
		if(permissions != null && permissions.length > 0){
			// done is reset before the request so a true left by an earlier call cannot end the
			// wait early; because the field is volatile, the callback's write is seen by the
			// polling loop.
			done = false;
			callerObject.checkPermissionsFromInterface(permissions, 999, new PermissionCallback() {
				
				@Override
				public void permissionGranted() {
					try {
						Object returnObj = null;
						// An exception from one package is swallowed so the next package is tried;
						// the first non-null return wins.
						for( String strClassPath : classPathList.toArray(new String[0]) ) {
							try {
								returnObj = ClassManager.getInstance().invoke(strClassPath, method, pt, pv, ptObject, pvObject);
							} catch( Exception e ) {}
							if (returnObj != null) {
								Logger.v(strClassPath + "." + method + " : " + returnObj.toString());
								break;
							}           	
						}
						
						if( returnObj instanceof String ){
							result = (String)returnObj;
						}else{
							// If no package returned a value, result becomes the text "null".
							result = String.valueOf(returnObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Set in finally so the waiting thread is released even when the
						// invocation throws.
						done = true;
					}
				}
				
				@Override
				public void permissionDenied() {
					
					try {
						// When permission is denied, no invocation happens; result holds
						// {"status":"FAIL","error":"Permission Denied."}.
						JSONObject obj = new JSONObject();
						obj.put("status", "FAIL");
						obj.put("error", "Permission Denied.");
						result = obj.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						done = true;
					}
				}

			});
			
			// 권한 처리 결과가 나올 때까지 대기
			while(done == false){
				// Polls every 200 ms; the thread stays blocked until one of the two callbacks sets
				// done.
				Thread.sleep(200);
			}
			// The outcome is left only in the shared result field; nothing is returned to the
			// caller.
			return;
		}else{
			// This is the same package search as in the granted callback, run on the calling
			// thread.
			Object returnObj = null;
			for( String strClassPath : classPathList.toArray(new String[0]) ) {
				try {
					returnObj = ClassManager.getInstance().invoke(strClassPath, method, pt, pv, ptObject, pvObject);
				} catch( Exception e ) {}
				if (returnObj != null) {
					Logger.v(strClassPath + "." + method + " : " + returnObj.toString());
					break;
				}       	
			}
			
			if( returnObj instanceof String ){
				result = (String)returnObj;
			}else{
				result = String.valueOf(returnObj);
			}
		}
		return;
	}

	/**
	 * 1. 공통 인터페이스.
	 * 
	 * @param method 메소드 스펙
	 */
	@JavascriptInterface
    public synchronized String wnCommonInterface(final String method) throws Exception {
		// Delegates with an empty JSON argument array, so only the activity and web view pair
		// accompany the call.
		return this.wnCommonInterface(method, "[]");		
	}

	/**
	 * 1. 공통 인터페이스.
	 * 
	 * @param method 메소드 스펙
	 * @param param 파라미터 스펙 
	 */
	@JavascriptInterface
    public synchronized String wnCommonInterface(final String method, final String param) throws Exception {
		// Delegates with no extension callback.
		return this.wnCommonInterface(method, param, null);
	}

	/**
	 * 1. 공통 인터페이스.
	 * @param method 메소드 스펙
	 * @param param 파라미터 스펙 
	 * @param extNativeCallback 확장형 콜백 객체 
	 */
	@JavascriptInterface
    public synchronized String wnCommonInterface(final String method, final String param, final Object extNativeCallback) throws Exception {
		// These overloads are synchronized on this object, so page calls through them run one at a
		// time over the shared result and done fields.
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}
		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}
		// The arguments are parsed and logged before the callback is appended, so the log never
		// shows it.
		final JSONArray jsonArray = new JSONArray(param);
		Logger.v(method + "\n" + jsonArray.toString(2));
		if (extNativeCallback != null) jsonArray.put(extNativeCallback);

		Class<?>[] pt = new Class[jsonArray.length()];
		final Object[] pv = new Object[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			Object obj = jsonArray.get(i);
			if (obj instanceof Boolean) {
				pt[i] = boolean.class;
				pv[i] = obj;
			} else if (obj instanceof Integer ) {
				pt[i] = Integer.TYPE;
				pv[i] = obj;
			}else if (obj instanceof ErrorInfo ) {
				pt[i] = ErrorInfo.class;
				pv[i] = obj;
			}else if (obj instanceof ActivityUtils.ExtNativeCallback) {
				pt[i] = ActivityUtils.ExtNativeCallback.class;
				pv[i] = obj;
			} else {
				pt[i] = String.class;
				pv[i] = String.valueOf(obj);
			}
			Logger.v("["+String.format("%02d",i)+"]["+pt[i].getName()+"]["+pv[i]+"]");
		}

		final ArrayList<String> classPathList = new ArrayList<String>();
		if (AppConfig.getInstance().g_strAddonWNIClassPackageName != null) {
			classPathList.addAll(Arrays.asList(AppConfig.getInstance().g_strAddonWNIClassPackageName));
		}

		if (AppConfig.getInstance().g_strPluginWNIClassPackageName != null) {
			classPathList.addAll(Arrays.asList(AppConfig.getInstance().g_strPluginWNIClassPackageName));
		}

		classPathList.add(AppConfig.getInstance().g_strExtWNIClassPackageName);
		
		Class<?>[] ptObject = new Class[]{AbstractActivity.class, WebView.class};
		Object[] pvObject = new Object[]{callerObject, webView};
		
		String[] permissions = PermissionUtils.getNecessaryPermissions(callerObject, method);
		// Same permission flow as asyncCommonInterface, except that the stored result is returned
		// once the wait ends.
		if(permissions != null && permissions.length > 0){
			done = false;
			callerObject.checkPermissionsFromInterface(permissions, 999, new PermissionCallback() {
				
				@Override
				public void permissionGranted() {
					try {
						Object returnObj = null;
						// Here a failure in the result conversion is also caught, and the outer
						// finally still sets done.
						try {
							for( String strClassPath : classPathList.toArray(new String[0]) ) {
								try {
									returnObj = ClassManager.getInstance().invoke(strClassPath, method, pt, pv, ptObject, pvObject);
								} catch( Exception e ) {}
								Logger.d(""+returnObj);
								if (returnObj != null) {
									Logger.v(strClassPath + "." + method + " : " + returnObj.toString());
									break;
								}           	
							}
							
							if( returnObj instanceof String ){
								result = (String)returnObj;
							}else{
								result = String.valueOf(returnObj);
							}
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}finally{
						done = true;
					}
				}
				
				@Override
				public void permissionDenied() {
					
					try {
						JSONObject obj = new JSONObject();
						obj.put("status", "FAIL");
						obj.put("error", "Permission Denied.");
						result = obj.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						done = true;
					}
				}
			});
			
			// 권한 처리 결과가 나올 때까지 대기
			while(done == false){
				Thread.sleep(200);
			}
			// Returns the value the permission callback stored in the shared field.
			return result;
		}else{
			Object returnObj = null;
			for( String strClassPath : classPathList.toArray(new String[0]) ) {
				try {
					returnObj = ClassManager.getInstance().invoke(strClassPath, method, pt, pv, ptObject, pvObject);
				} catch( Exception e ) {}
				if (returnObj != null) {
					Logger.v(strClassPath + "." + method + " : " + returnObj.toString());
					break;
				}       	
			}
			
			// On the direct path, no matching package gives an empty string, whereas the
			// permission path gives "null".
			if (returnObj == null) {
				return "";
			}
			if( returnObj instanceof String ){
				result = (String)returnObj;
			}else{
				result = String.valueOf(returnObj);
			}
			return result;
		}
	}
}
