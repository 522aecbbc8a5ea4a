/*
 * Launch activity that prepares the app before its web content runs. onCreate looks for signs of a
 * rooted device; if any are found, it shows a notice, blocks touches and kills the process five
 * seconds later, while the rest of onCreate still runs. It then stores the home screen widget
 * location code, writes fixed storage values, runs the app initializer, creates the push message
 * table and saves any detail_url query parameter from a launching link. A security provider
 * install failure opens the Play services error dialog with request code 1. That dialog's result
 * sets a flag that onPostResume uses to retry the install, and a successful install reruns the
 * initializer.
 */
package kr.go.jalbenia.weatherapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import app.push2.PushMessageDb;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;

import k4.ActivityUtils;

import debug.IntentDebugger;

import y3.AppConfig;

public class Startup extends Activity implements ProviderInstaller.ProviderInstallListener {
    public final static String EXTRA_widgetLocCd = "widgetLocCd";
    private String tag = "Startup";
    /**
     * Set when the Play services error dialog (request code 1) returns, and consumed by
     * onPostResume, so each returned dialog causes one retry.
     */
    private boolean needsProviderRetry;
    /**
     * Singleton obtained at construction; its processAppInit runs in onCreate and again after the
     * security provider installs.
     */
    private AppConfig appInitializer;

    public Startup() {
        // Initialization
        appInitializer = AppConfig.getInstance();
    }

    /**
     * Returns true on the first sign found. The signs are a build tagged test-keys,
     * /system/app/Superuser.apk, an su, busybox or Superuser.apk file in any listed directory, or
     * su starting as a process. Any exception from these checks lands in the empty catch and
     * yields false.
     */
    private boolean isDeviceRooted() {
        try {
            String buildTags = android.os.Build.TAGS;
            if (buildTags != null && buildTags.contains("test-keys")) {
                return true;
            }

            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }

            String[] paths = { "/data/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/system/bin/", "/system/xbin/",
                    "/system/bin/failsafe/", "/system/bin/.ext/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/app/", "/sbin/", "/su/bin/",
                    "/cache/", "/dev/" };
            for (String pathDir : paths) {
                if (new File(pathDir + "su").exists() || new File(pathDir + "busybox").exists() || new File(pathDir + "Superuser.apk").exists()) {
                    return true;
                }
            }

            // Reaching this line means no file was found. exec throws if no su binary can be
            // launched, which yields false, and returns normally if it can, which counts as
            // rooted.
            Runtime.getRuntime().exec("su");

            return true;
        }
        catch (Exception e) {
        }

        return false;
    }


    /**
     * Non-cancelable dialog asking the user to update Google Play and relaunch. Its only button
     * exits the program, so there is no way to continue without leaving.
     */
    private void showUpdateDialog() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage("구글플레이를 업데이트 한 후 앱을 재실행 해주세요.").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtils.exitProgram(Startup.this);
            }
        });

        final AlertDialog alert = dlg.create();

        alert.setTitle("알림");
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1 is the request code passed to showErrorDialogFragment in onProviderInstallFailed, so
        // this marks the return from that dialog.
        if (requestCode==1) {
            needsProviderRetry = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(tag, "onCreate(Bundle savedInstanceState) = " + savedInstanceState);


        Log.e(tag, "CommonLibUtil.getVariable(test_key1) = " + ActivityUtils.getVariable("test_key1"));
        super.onCreate(savedInstanceState);

        if (isDeviceRooted()) {

            // This device is rooted!!
            Toast.makeText(this, "잘못된 접근입니다. 앱을 종료합니다.", Toast.LENGTH_SHORT).show();

            // Touches stay blocked while the toast shows. After 5000 ms the delayed task sends the
            // task to the back, removes it and kills the process.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            moveTaskToBack(true);
                            finishAndRemoveTask();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }, 5000);
        }

        Log.e(tag, "go_favorite = " + ActivityUtils.getUserConfigInfomation("go_favorite", this));

        IntentDebugger.debugIntent(tag, getIntent());

        Log.e(tag, "Before EXTRA_widgetLocCd = " + ActivityUtils.getUserConfigInfomation("widgetLocCd", this));
        /** 홈화면 위젯용 */
        if (getIntent() != null) {
            // The stored code is cleared on every launch that has an intent, so a launch without
            // the widget extra does not keep a code from an earlier widget tap. A non-empty extra
            // replaces it.
            ActivityUtils.removeUserConfigInfomation("widgetLocCd", this);
            // Bundle로 부터 데이터 추출
            String widgetLocCd = getIntent().getStringExtra("widgetLocCd");

            // 데이터 값이 있는 경우 사용자 설정 정보 영역에 저장
            if (TextUtils.isEmpty(widgetLocCd) == false) {
                ActivityUtils.setUserConfigInfomation("widgetLocCd", widgetLocCd, this);
            }
            Log.e(tag, "After EXTRA_widgetLocCd = " + ActivityUtils.getUserConfigInfomation("widgetLocCd", this));
        }
        ActivityUtils.setVariableToStorage("KEY_IS_FOR_KIDS", "true", this);

        // Web content debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Morpheus 설정 초기화 및 업데이트
        appInitializer.processAppInit(this);
        ActivityUtils.setVariableToStorage("KEY_USE_LOCAL_SERVER", "false", this);
        ActivityUtils.setVariableToStorage("KEY_THEME", "16974132", this);

        PushMessageDb.createTable(this);

        // For a link launch whose query carries detail_url, the value is kept as a variable for
        // later pages. getQueryParameter returns null when the parameter is absent, and that null
        // is what gets stored.
        if (getIntent().getData() != null) {
            String param = getIntent().getData().getQueryParameter("detail_url");

            Log.i(tag, "detail_url : " + param);

            ActivityUtils.setVariable("detail_url", param);
        }
    }


    @Override
    protected void onDestroy() {
        Log.e(tag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(tag, "onNewIntent(Intent intent) = " + intent);

        IntentDebugger.debugIntent(tag, intent);

        Log.e(tag, "getIntent() = " + getIntent());


        IntentDebugger.debugIntent(tag, getIntent());

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Log.i(tag, "onPause()");
        super.onPause();
    }

    /**
     * The flag is read and then always cleared, so one dialog return triggers one asynchronous
     * retry. Its outcome arrives in onProviderInstalled or onProviderInstallFailed.
     */
    @Override
    protected void onPostResume() {
        Log.e(tag, "onPostResume()");

        super.onPostResume();

        if (needsProviderRetry) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        needsProviderRetry = false;
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, this, 1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showUpdateDialog();
                }
            });
        }
        else {
            showUpdateDialog();
        }
    }

    /**
     * Repeats the initializer and theme setup from onCreate once the provider is available.
     */
    @Override
    public void onProviderInstalled() {
        // Morpheus 설정 초기화 및 업데이트
        appInitializer.processAppInit(this);
        ActivityUtils.setVariableToStorage("KEY_THEME", "16974132", this);
    }

    @Override
    protected void onResume() {
        Log.i(tag, "onResume()");
        super.onResume();
    }
}
