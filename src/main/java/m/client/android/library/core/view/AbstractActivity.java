/*
 * Base activity for the app's screens. On creation it reads launch parameters from the "PARAMS"
 * intent extra, builds paramsMap from their "PARAMETERS" string, takes a new class id from a
 * global counter and registers itself in ActivityStack. It also makes sure the app-wide AppConfig
 * is initialized. The param methods below read and write paramsMap, not the launch params. The
 * shared screen receiver is registered in onStart and unregistered in onStop, and onDestroy clears
 * the activity's socket and realtime registrations and removes it from the stack. Subclasses
 * supply the restore, data and error callbacks.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b4.ActivityStack;
import b4.PluginManager;

import d4.ErrorInfo;

import java.util.ArrayList;

import k4.ActivityUtils;
import k4.DeviceUtil;
import k4.Logger;
import k4.Logger2;

import l4.ActivityCallback;
import l4.ClassIdentifiable;
import l4.ParameterHolder;
import l4.PermissionCallback;

import m.client.android.library.core.control.PluginInterface;
import app.client.android.library.core.networks.socket.RealtimePacketManager;
import app.client.android.library.core.networks.socket.SocketPacketManager;

import y3.AppConfig;
import y3.DataRequestListener;
import y3.ErrorMessages;
import y3.ParamMap;

public abstract class AbstractActivity extends Activity implements ClassIdentifiable, ActivityCallback, ParameterHolder{
	private String logTag = "AbstractActivity";

	/**
	 * Screen width and height in pixels, set in onCreate and refreshed on every configuration
	 * change.
	 */
	public int nLCD_W ;
	public int nLCD_H ;
	public int classId;

	/**
	 * Stays -1 until addClassId sets it: 0 for a screen opened with a TARGET_URL, 1 otherwise.
	 */
	protected int activityType = -1;
	protected int animationType = 1;
	public String screenName = null;

	boolean clearTop = false;

	protected ParamMap params = null;
	/**
	 * Null until initParamsHashMap runs in onCreate, so the param methods below need onCreate to
	 * have run first.
	 */
	protected ParamMap paramsMap = null;

	PermissionCallback permissionCallback = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Application display metrics are read so the sizes reflect the new orientation, and the
		// library messages are reloaded for the new configuration.
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		nLCD_W = metrics.widthPixels;
		nLCD_H = metrics.heightPixels;
		ErrorMessages.setLibDefinitionsMessage(this);
		super.onConfigurationChanged(newConfig);
		Logger.print("called !!");

	}

	public void setParamters(ParamMap params) {
		this.params = params;
	}

	public void setParamsHashMap(String key, String value) {
		Logger2.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = " + value + "]");
		paramsMap.putParam(key, value);
	}

	public void removeParamsHashMap(String key) {
		paramsMap.remove(key);
	}

	public void removeAllParamsHashMap() {
		paramsMap.removeAll();
	}

	public void addParamsHashMap(String addParams) {
		paramsMap.putParams(addParams);
	}

	/**
	 * Returns an empty string instead of null for a missing key. The cast means a stored value
	 * must be a String.
	 */
	public String getParamsHashMap(String key) {
		String value = (String) paramsMap.getParam(key);
		if (value == null) return "";

		Logger2.i("WNGetParameter", "WNGetParameter[" + value + "]");
		return value;
	}

	public String getParamsHashMap() {
        String value = paramsMap.getParamString();
        Logger2.i("getParamsHashMap", value);
        return value;
    }

	/**
	 * An existing paramsMap is kept, so new "PARAMETERS" entries are merged into it rather than
	 * replacing it.
	 */
	public void initParamsHashMap() {
		String paramsString = (String) this.params.getParam("PARAMETERS");
		if (paramsMap == null) paramsMap = new ParamMap();
		paramsMap.putParams(paramsString);
	}

	public String getParamsString() {
		return (String) this.params.getParam("PARAMETERS");
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			// A missing extra gives an empty ParamMap. Otherwise the animation type is taken from
			// ANI_TYPE.
			params = (ParamMap) this.getIntent().getSerializableExtra("PARAMS");
			if (params == null) {
				params = new ParamMap();
			} else {
				String animType = (String)params.getParam("ANI_TYPE");
				animationType = ActivityUtils.getAnimationType(animType);
			}
		} catch (Exception e) {
			Logger2.printTrace(e);
		}

		// Order matters here: paramsMap is built from params, and classId must be set before
		// addClassId registers the activity under it.
		initParamsHashMap();
		classId = getNextClassId();
		addClassId();
		WindowManager ww = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = ww.getDefaultDisplay();
		nLCD_W = d.getWidth();
		nLCD_H = d.getHeight();
		AppConfig acp = AppConfig.getInstance();
		// Runs full app initialization when either config value is missing; otherwise it only
		// refreshes the stored application context.
		if (acp.netConnInfos == null || acp.g_strExtWNIClassPackageName == null) {
			Logger.print(logTag + " onCreate netConnInfos: " + acp.netConnInfos);
			Logger.print(logTag + " onCreate g_strExtWNIClassPackageName: " + acp.g_strExtWNIClassPackageName);
			acp.processAppInit(this, false);
		} else {
			acp.setApplicationContext(this.getApplicationContext());
		}

		acp.willMoveOtherActivity = false;
		Logger.print(logTag + " onCreate called !!");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered on every start and paired with the unregister in onStop, so the receiver is
		// active only while the activity is visible.
		IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON); 
		theFilter.addAction(Intent.ACTION_SCREEN_OFF); 
		registerReceiver(AppConfig.getInstance().receiver, theFilter);
		Logger.print(logTag + " onStart called !!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(AppConfig.getInstance().receiver);
		Logger.print("called !!");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// When SHOULD_REMOVE_ACTS is "Y", the activities up to this one's stack index are
			// removed. Index 0 removes nothing. The flag is then cleared to "", so later focus
			// changes do not repeat the removal.
			if (params != null && 
				params.getParam("SHOULD_REMOVE_ACTS") != null && 
				((String)params.getParam("SHOULD_REMOVE_ACTS")).equals("Y")) {
				int actIndex = ActivityStack.getInstance().getCurrentAcitvityIndex(this);
				if (actIndex > 0) 
					ActivityStack.getInstance().removeActivitiesUtilIndex(actIndex);
				params.putParam("SHOULD_REMOVE_ACTS", "");
			}
		}
	}

	public abstract void onApplicationWillTerminate();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onRestoreActivity gets the back parameter before the super call. A non-empty back
		// parameter string is also merged into paramsMap.
		onRestoreActivity(new ParamMap(AppConfig.getInstance().getBackParameter()));
		super.onActivityResult(requestCode, resultCode, data);
		String backParamString = AppConfig.getInstance().getBackParameter();
		if (backParamString != null && backParamString.length() > 0)
		this.addParamsHashMap(AppConfig.getInstance().getBackParameter());
	}

	/**
	 * Increments the global AppConfig counter and returns the new value; for example, 5 becomes 6,
	 * and 6 is both stored and returned.
	 */
	@Override
	public int getNextClassId() {
		Integer qID = AppConfig.s_indexClassId;
		++qID;
		AppConfig.s_indexClassId = qID;
		return qID.intValue();
	}

	@Override
	public void addClassId() {
		// Screens without TARGET_URL are named by class name, and URL screens by the path from
		// DeviceUtil.makePath. ActivityStack stores the activity under this name and classId.
		if (params == null || params.getParam("TARGET_URL") == null) {
			screenName = getClass().getName(); // class name
			activityType = 1;
		} else {
			screenName = DeviceUtil.makePath((String) params.getParam("TARGET_URL")); 
			// url path
			activityType = 0;
		}
		Logger2.i("addClassId", "screenName[" + screenName + "], activityType[" + activityType + "]");
		ActivityStack.getInstance().addActivity(classId, screenName, this);
	}
	
	@Override
	public int getClassId() {
		return classId;
	}
	
	@Override
	protected void onDestroy() {
		Logger.print("called !!");
		// Cleanup happens before super.onDestroy so that no request registered under this classId
		// or window outlives the activity.
		SocketPacketManager.getInstance().removePacketInfoByClassId(getClassId());
		RealtimePacketManager.getInstance().removeRealtimeDistributionInfo(this);
		
		ActivityStack.getInstance().removeActivity(this, false);
		ActivityStack.getInstance().printStack();
		
		super.onDestroy();
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.print("called !!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.print("called !!");
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume removes any loading dialog held by ActivityStack.
		ActivityStack.getInstance().removeLoadingDialog();
		Logger.print(logTag + " onResume called !!");	
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.print(logTag + " onRestart called !!");		
	}

	public abstract void onRestoreActivity(ParamMap params);
	@Override
	public abstract void handlingError(String method, String strErrCode, String srvErrCode, String strErrMsg, ErrorInfo errInfo);
	@Override
	public abstract void responseData(int requestId, String tag, String method, String data, ErrorInfo errorInfo);
	@Override
	public abstract void requestData(String tag, String method, DataRequestListener listener, ErrorInfo errorInfo);
	public abstract void onFinishedCaptureView();
	public void onExitProgram() {}

	@Override
	public ParamMap getParameters() {
		return this.params;
	}

	public int getAnimationType() {
		return animationType;
	}
	
	public int getActivityType() {
		return activityType;
	}
	
	public void setIsClearTop(boolean clear) {
		this.clearTop = clear;
    }
	
	public void setActivityOrientation() {
		// Orientation comes from the launch parameter ORIENT_TYPE.
		ActivityUtils.setOrientation(this, (String)getParameters().getParam("ORIENT_TYPE"));
	}
	
	public View getRootView(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	public void setViewForMovingScreen(View view) {
		
	}
		
	public void hideKeyPad() {
		if (getCurrentFocus() !=null) {
			InputMethodManager inm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Below Android M, when every permission is already granted, or on any exception, the callback
	 * is told the permissions were granted at once. Otherwise only the denied permissions are
	 * requested with reqCode.
	 */
	public void checkPermissionsFromInterface(String[] permissionArray, int reqCode, PermissionCallback permissionCallback) {
		this.permissionCallback = permissionCallback;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				ArrayList<String> arrDenied = new ArrayList<>();

				for (String permission : permissionArray) {
					Log.e("permission::", permission);
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						Logger.v("deniedPermission + [" + permission + "]");
						arrDenied.add(permission);
					}
				}

				if (arrDenied.size() > 0) {
					String[] deniedArray = new String[arrDenied.size()];
					arrDenied.toArray(deniedArray);

					ActivityCompat.requestPermissions(this, deniedArray, reqCode);
				} else {
					this.permissionCallback.permissionGranted();
					return;
				}
			} catch (Exception e) {
				this.permissionCallback.permissionGranted();
			}
		} else {
			this.permissionCallback.permissionGranted();
		}
	}

	public void startActivityForResultFromPluginInterface(PluginInterface plClass, Intent intent, int requestCode) {
		// The plugin is recorded in PluginManager's shared state before the launch, so a later
		// result can be matched to it.
		PluginManager.getInstance().setClass(plClass);

		startActivityForResult(intent, requestCode);
	}

	public void startActivityForResultFromPlugin(String targetPlugin, Intent intent, int requestCode) {
		PluginManager.getInstance().setTargetPlugin(targetPlugin);

		startActivityForResult(intent, requestCode);
	}
}
