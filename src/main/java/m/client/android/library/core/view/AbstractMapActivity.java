/*
 * Base map screen that, on creation, records the screen size, reads a serialized ParamMap from the
 * launching Intent under "PARAMS", builds a second map from that map's "PARAMETERS" string, and
 * registers itself in ActivityStack. Each instance takes a fresh id from the shared counter
 * AppConfig.s_indexClassId when it is constructed. That id, plus a key (TARGET_URL or the class
 * name), is used to add the screen to the stack, and onDestroy removes it. Subclasses supply the
 * request, response, error and back handling, while the other lifecycle callbacks only defer to
 * MapActivity.
 */
package m.client.android.library.core.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

import k4.Logger2;

import l4.ActivityCallback;
import l4.ClassIdentifiable;
import l4.ParameterHolder;

import y3.AppConfig;
import y3.DataRequestListener;
import y3.ParamMap;

import b4.ActivityStack;

import d4.ErrorInfo;

public abstract class AbstractMapActivity  extends MapActivity implements ClassIdentifiable, ActivityCallback, ParameterHolder {
	private String tag = "AbstractMapActivity";
	
	/**
	 * Display width and height in pixels, read once in onCreate; nothing here refreshes them when
	 * the configuration changes.
	 */
	public int nLCD_W, nLCD_H;
	
	// 从Intent取得的参数Map
	protected ParamMap parameters = null;
	// 参数Map
	protected ParamMap paramsHashMap = null;
	
	//////////////////////////////
	// for Activity Stack Control
	public int classId = getNextClassId();
	//////////////////////////////
	
	
	// 子类必须实现以下方法
	@Override
	public abstract void handlingError(String requestURL, String errorCode, String errorMessage, String viewId, ErrorInfo errorInfo);
	@Override
	public abstract void responseData(int statusCode, String requestURL, String data, String viewId, ErrorInfo errorInfo);
	@Override
	public abstract void requestData(String actionKey, String requestData, DataRequestListener listener, ErrorInfo errorInfo);
	@Override
	public abstract void onBackPressed();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//通用处理
		//////////////////////////////////////////////////////////////////////////////////
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		nLCD_W = display.getWidth();
	    nLCD_H = display.getHeight();
	    
	    AppConfig.getInstance().setApplicationContext(this.getApplicationContext());
		// The cast fails if the extra is not a ParamMap; the exception is only logged and
		// parameters stays null, which the fallback below handles.
		try{
			parameters = (ParamMap)getIntent().getSerializableExtra("PARAMS");
		}catch(Exception e){
			Logger2.printTrace(e);
		}
		// An empty map keeps the later getParam calls in initParamsHashMap and addClassId from
		// failing when the Intent carries no "PARAMS".
		if (parameters == null) {
			parameters = new ParamMap();
		}
		
		// Must run after parameters is set, since it reads "PARAMETERS" from it.
		initParamsHashMap();
		
		//activity跟目标url做对应
		addClassId();
		//////////////////////////////////////////////////////////////////////////////////
	}
    
    //class标识判断
    @Override
    public void addClassId() {
    	String key = "";
    	
    	// The key is TARGET_URL when present, otherwise the fully qualified class name, so two
    	// instances of one class without a URL share a key but keep distinct class ids.
    	if (parameters != null && parameters.getParam("TARGET_URL") != null) {
    		key = (String)parameters.getParam("TARGET_URL");
    	} else {
    		key = this.getClass().getName();
    	}
    	
    	// 活动堆栈控制设定
    	ActivityStack.getInstance().addActivity(getClassId(), key, this);
    }

	@Override
	public int getClassId() {
		return classId;
	}

	/**
	 * Bumps the shared static counter before returning it, so each constructed instance gets a
	 * distinct, rising id; with the counter at 4, this instance gets 5 and the next gets 6.
	 */
	@Override
	public int getNextClassId() {
		AppConfig.s_indexClassId++;
		return AppConfig.s_indexClassId;
	}
	
	// 参数Map相关处理
	////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public ParamMap getParameters() {
		return parameters;
	}
	
	//网页参数初始化
	public void initParamsHashMap() {
		// The value may be null when the Intent gave no "PARAMETERS", and it goes straight to
		// putParams. An existing map is reused, so a second call merges into it rather than
		// resetting it.
		String tmpParam = (String)parameters.getParam("PARAMETERS"); 
		if (paramsHashMap == null) {
			paramsHashMap = new ParamMap();
		}
		paramsHashMap.putParams(tmpParam);
	}
	
	//参数更新
	public void addParamsHashMap(String url) {
		// Like the other paramsHashMap helpers, this is valid only after onCreate, because the map
		// stays null until initParamsHashMap runs.
		paramsHashMap.putParams(url);
	}
	
	public void setParamsHashMap(String key, String value) {
		Logger2.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = " + value + "]");
		paramsHashMap.putParam(key, value);
	}
	
	//获取参数数据
	public String getParamsHashMap() {
		String data = paramsHashMap.getParamString();
		Logger2.i("getParamsHashMap", data);
		return data;
	}
	
	//获取原始参数字符串
	public String getParamsString() {
		return ((String)parameters.getParam("PARAMETERS"));
	}
	
	public void removeParamsHashMap(String key) {
		paramsHashMap.remove(key);
	}
	
	//得到某参数值
	public String getParamsHashMap(String key) {
		// A missing key yields "" instead of null, and only found values are logged.
		String data = (String)paramsHashMap.getParam(key);
		if (data == null) {
			return "";
		} else {
			Logger2.i("WNGetParameter", "WNGetParameter[" + data + "]");
			return data;
		}
	}
	
	//删除所有参数数据
	public void removeAllParamsHashMap() {
		paramsHashMap.removeAll();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in addClassId.
		ActivityStack.getInstance().removeActivity(this, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
