/*
 * Runs the configuration screen for a home screen weather widget, and starts only once fine
 * location permission is held. It reads the widget id from the launching intent and loads that
 * widget's stored JSON config, decrypting the location code, or creates a default config. Replies
 * from a chain of server calls arrive in responseData. The join reply stores the user id and token
 * and starts location tracking. Each location reply requests the favorite list, and that reply
 * fills the horizontal location list on the UI thread. The background radios, dark switch and
 * alpha seek bar edit mWidgetConfigInfo and redraw the preview. Save encrypts the chosen location
 * code, stores the JSON, broadcasts a config-complete action to the widget's provider and returns
 * RESULT_OK.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Arrays;

import k4.DeviceUtil;
import k4.Logger2;

import kr.go.jalbenia.weatherapp.R;

import m.client.android.library.core.control.ActivityNavigator;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionManager;
import permission.PermissionRequest;
import prefs.WidgetConfigStore;

import kr.co.zenmedor.lib.geofencing.LocationTracker;

import util.CryptoUtil;
import debug.IntentDebugger;

import app.weather2.LocationItem;
import app.weather2.LocationListResponse;
import app.weather2.WidgetConfig;
import app.weather2.WidgetLocationInfo;

import y3.AppConfig;
import y3.DataRequestListener;
import y3.ParamMap;

import d4.ErrorInfo;

/*
AppWidgetConfigureActivity
    위젯 배경색과 투명도, 선택된 즐겨찾기 동네 정보를 관리함
*/
public class AppWidgetConfigureActivity extends AbstractActivity {
    private static final String TAG = AppWidgetConfigureActivity.class.getSimpleName();

    // 전역 변수로 선언
    // 페이지 초기화, 즐겨찾기 목록 조회 시 글자 조회 위해 사용
    private WidgetFavoriteLocationAdapter mFavoriteLocationAdapter;
    // 전체 위젯 설정 정보
    private WidgetConfig mWidgetConfigInfo;
    // 사용자 즐겨찾기 목록
    private LocationListResponse mFavoriteLocationInfoList;
    // 위젯 고유 키
    private int mWidgetId;
    // 정상적인 Config가 넘어오면 true, 처음 위젯 추가시 등 false 처리
    private boolean isWidgetConfigInfoInited;

    // 즐겨찾기 목록 조회 응답 원문
    private String mFavoriteLocationInfoListString;

    /**
     * Set from the join reply and sent as user_id in the favorite list request.
     */
    private String mUserId;
    /**
     * These API codes double as dispatch keys: responseData compares dhCode with them by equality
     * to pick the next step.
     */
    private final String CMD_LOC = "mobile/api/user/location";
    private final String CMD_FAVORITE_LIST = "mobile/api/favorite/list";

    // View 처리를 위한 Object 초기화
    // 미사용 Field는 지역변수로 지정함
    private ImageView previewImage;
    /**
     * Bound by the init methods called from initViews, so every update method and listener must
     * run after initViews.
     */
    private RadioGroup radBgType;
    private RadioButton radBlack, radWhite;
    private SeekBar alphaSeekBar;
    private TextView saveButton;
    private RecyclerView location_list;
    private TextView selectedLoc;
    private TextView alphaPercentText;
    private SwitchCompat swtDark;

    private void initPreview() {
        // 상단의 이미지 미리보기
        previewImage = findViewById(R.id.img_preview);
    }

    private void initCloseButton() {
        // 왼쪽 상단 X 버튼 처리
        ImageView img_close = findViewById(R.id.img_close);
        // Finishes without calling setResult, so the host receives RESULT_CANCELED rather than the
        // RESULT_OK that completeConfig sets.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 액티비티 종료
                finish();
            }
        });
    }

    private void initAlphaSeekBar() {
        alphaPercentText = findViewById(R.id.txt_transparency_percent);
        alphaSeekBar = findViewById(R.id.seek_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            // 이벤트 발생 시마다 실행됨
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger2.d(TAG, "onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)");
                Logger2.d(TAG, "progress = " + progress);
                Logger2.d(TAG, "fromUser = " + fromUser);
                // This also fires when updateAlphaText calls setProgress, which writes the loaded
                // value back unchanged and redraws the preview.
                mWidgetConfigInfo.alphaPercent = progress;
                applyAlpha(mWidgetConfigInfo.alphaPercent);
                alphaPercentText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 미사용
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 미사용
            }
        });
    }

    /**
     * Must run after setContentView and loadWidgetConfig, because initBgTypeGroup reads
     * mWidgetConfigInfo and the listeners set here write into it.
     */
    private void initViews() {
        // 위젯설정 활성화 함수
        initCloseButton();
        initPreview();
        initFavoriteList();
        initBgTypeGroup();
        initAlphaSeekBar();
        initDarkSwitch();
        initButtons();
    }

    /**
     * Returns true after finishing, so initWidgetConfig stops before inflating the layout or
     * loading any config.
     */
    private boolean hasNoWidgetId() {
        // 앱위젯 매니저가 전달한 위젯 ID가 없는 경우 설정 화면 종료
        if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a stored config was parsed; false means a fresh default config was
     * built for this widget id.
     */
    private boolean loadWidgetConfig() {
        // 저장된 위젯 설정 확인
        String mWidgetConfigInfoJson = WidgetConfigStore.getWidgetConfigInfo(this, mWidgetId);
        // json을 위젯 설정 정보 객체로 변환
        mWidgetConfigInfo = new Gson().fromJson(mWidgetConfigInfoJson, WidgetConfig.class);
        // If nothing usable is stored and Gson yields null, this dereference throws inside the
        // try. The catch absorbs it, so the null check below can still create a default.
        try {
            mWidgetConfigInfo.widgetLocationInfo.locCode = CryptoUtil.decrypt(mWidgetConfigInfo.widgetLocationInfo.locCode);
        } catch (Exception e) {
            new StringBuilder().append("appWidgetConfigureActivity.java : ").append(e);
        }

        // 설정 정보가 없는 경우(위젯 처음 추가) 기본 설정을 생성한다.
        if (mWidgetConfigInfo == null) {
            mWidgetConfigInfo = new WidgetConfig(mWidgetId);
            return false;
        }
        return true;
    }

    private void initWidgetConfig() {
        mWidgetId = getWidgetIdFromIntent();
        if (hasNoWidgetId()) {
            return;
        }

        // 위젯 설정 화면 레이아웃 요청
        setContentView(R.layout.activity_app_widget_configure);

        // This flag later decides whether updateFavoriteLocationView restores the saved location
        // or falls back to slot 0.
        isWidgetConfigInfoInited = loadWidgetConfig();

        Logger2.e(TAG, "mWidgetConfigInfo = " + mWidgetConfigInfo);

        // 사용자 등록 요청 (응답 후 위치 추적, 즐겨찾기 목록 조회 순으로 진행)
        requestJoin();

        initViews();
        updateViews();
    }

    /**
     * Called only from completeConfig, which is reachable only once the save button is enabled, so
     * the adapter exists here.
     */
    private void saveWidgetConfig() {
        // 위젯 아이디 설정
        mWidgetConfigInfo.appWidgetId = mWidgetId;

        // 다크모드일 때는 투명도 0 처리
        if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_SYSTEM_DARK_MODE) {
            // Dark mode discards the chosen transparency, so the saved value matches the
            // zero-alpha preview that setDarkMode draws.
            mWidgetConfigInfo.alphaPercent = 0;
        }

        if (mWidgetConfigInfo.widgetLocationInfo == null) {
            mWidgetConfigInfo.widgetLocationInfo = new WidgetLocationInfo();
        }

        // 동네 코드는 암호화하여 저장
        try {
            // loadWidgetConfig reverses this encryption on the next open. A failure is rethrown
            // unchecked, so nothing is stored when encryption fails.
            mWidgetConfigInfo.widgetLocationInfo.locCode = CryptoUtil.encrypt(mFavoriteLocationAdapter.getSelectedLocCode());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        mWidgetConfigInfo.widgetLocationInfo.isFixedLocation = mFavoriteLocationAdapter.isFixedLocation();

        // 위젯 설정 정보를 객체를 json 형식으로 변환하여 저장
        String widgetConfigInfo = new Gson().toJson(mWidgetConfigInfo, WidgetConfig.class);
        WidgetConfigStore.setWidgetConfigInfo(this, mWidgetId, widgetConfigInfo);
    }

    /**
     * Gives every API call here the same ErrorInfo, with the same target server name and the
     * indicator off, and sends it through the overridden requestData.
     */
    private void requestApi(String apiCode, JSONObject param) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.targetServerName = "GW_PRO_SER";
        errorInfo.indicator = false;
        // The request body travels in the DataRequestListener built from param, and the send-data
        // string is left empty.
        AppWidgetConfigureActivity.this.requestData(apiCode, "", new DataRequestListener(param), errorInfo);
    }

    /**
     * Every location result posts a fresh location request, and each successful reply makes
     * responseData fetch the favorite list again.
     */
    private void startLocationTracking() {
        // 사용자 현재 위치 처리를 위해 선언
        LocationTracker gpsTracker = new LocationTracker(this);
        gpsTracker.setOnTrackingResultListener(new LocationTracker.TrackingResultListener() {
            @Override
            public void onResult(Location location) {
                Logger2.i(TAG, "gpsTracker.onResult(Location location)");
                Logger2.d(TAG, "location = " + location);

                JSONObject mReqData = new JSONObject();
                try {
                    mReqData.put("loc_lat", String.valueOf(location.getLatitude()));
                    mReqData.put("loc_lon", String.valueOf(location.getLongitude()));
                    mReqData.put("device_id", DeviceUtil.getDeviceId(getApplicationContext()));
                    requestApi(CMD_LOC, mReqData);

                } catch (JSONException e) {
                    Logger2.printTrace(e);
                }

            }
        });
        gpsTracker.startTracking(getApplicationContext());
    }

    /**
     * The alpha argument is a transparency percent, so it is inverted into an opacity percent
     * first. For example, 30 passes 70 to the converter.
     */
    private void applyAlpha(int alpha) {
        Drawable background = getResources().getDrawable(R.drawable.widget_bg);

        // Every type other than white, including system dark mode, tints the background black.
        @ColorInt
        int tintColor = mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_WHITE ? Color.WHITE : Color.BLACK;
        DrawableCompat.setTint(background, tintColor);

        // 투명도 제어값 16진수로 변경하여 적용(0~255(ff))
        background.setAlpha(IntentDebugger.convertAlphaPercentToHex(100 - alpha));
        previewImage.setBackground(background);
    }

    /**
     * Checking a button here also fires the group listener from initBgTypeGroup, which writes the
     * same type back and redraws the preview. Dark mode leaves both buttons as they are and only
     * disables the group.
     */
    private void updateBgTypeRadio() {
        if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_BLACK) {
            radBlack.setChecked(true);
            radWhite.setChecked(false);
        } else if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_WHITE) {
            radBlack.setChecked(false);
            radWhite.setChecked(true);
        } else if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_SYSTEM_DARK_MODE) {
            IntentDebugger.setRadioGroupEnabled(radBgType, false);
        }
    }

    /**
     * setChecked fires the switch listener, so a saved dark-mode config goes through
     * setDarkMode(true), which applies the disabled styling and the zero-alpha preview.
     */
    private void updateDarkSwitch() {
        if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_SYSTEM_DARK_MODE) {
            swtDark.setChecked(true);
        }
    }

    /**
     * Called both with the favorite list API reply and with the JSON returned in onActivityResult.
     * The string is reparsed into mFavoriteLocationInfoList each time because
     * findSelectedLocationIndex reads that field.
     */
    private void updateFavoriteLocationView(String jsonString) {
        Logger2.i(TAG, "updateFavoriteLocationView(String favoriteListJsonString) = " + jsonString);
        mFavoriteLocationInfoList = new Gson().fromJson(jsonString, LocationListResponse.class);

        // 어댑터가 없으면 생성하고, 있으면 데이터만 갱신
        if (mFavoriteLocationAdapter == null) {
            mFavoriteLocationAdapter = new WidgetFavoriteLocationAdapter(this, mFavoriteLocationInfoList, new WidgetFavoriteLocationAdapter.OnLocationSelectListener() {
                @Override
                public void onInitView(int position) {
                    Logger2.e(TAG, "onInitView(int position) = " + position);
                }

                @Override
                public void onItemClick(View view, String name) {
                    // 클릭이벤트 발생할 경우
                    // 상단의 선택된 즐겨찾기 동네 텍스트 업데이트
                    selectedLoc.setText(name);
                    // 선택한 항목의 위치로 이동
                    location_list.scrollToPosition(mFavoriteLocationAdapter.getPosition());
                }
            });
            location_list.setAdapter(mFavoriteLocationAdapter);

        } else {
            mFavoriteLocationAdapter.setData(jsonString);
        }

        int selectedItemPosition;
        // A saved selection is restored only when a config was loaded and it pinned a fixed
        // location. Otherwise slot 0, the current location, is shown.
        if (isWidgetConfigInfoInited && mWidgetConfigInfo.widgetLocationInfo.isFixedLocation) {
            // 0은 내위치, 1부터 즐겨찾기 순서로 처리
            selectedItemPosition = findSelectedLocationIndex();
            mFavoriteLocationAdapter.setSelected(selectedItemPosition);
        } else {
            // 아무 설정도 없는 경우 최초 내위치 표시
            mFavoriteLocationAdapter.setSelected(0);
        }
        // 화면 상단에 선택된 즐겨찾기 동네 텍스트 출력
        selectedLoc.setText(mFavoriteLocationAdapter.getSelectedName());
        // 동네 정보가 로드되었으므로 저장 버튼 활성화
        saveButton.setEnabled(true);
    }

    /**
     * Redraws with the stored alpha. setDarkMode instead calls updatePreview(0) directly while
     * leaving alphaPercent untouched.
     */
    private void refreshPreview() {
        // 이미지 미리보기 화면 갱신
        updatePreview(mWidgetConfigInfo.alphaPercent);
    }

    /**
     * The preview image depends on both the widget id and the background type. applyAlpha then
     * sets the tinted, faded background behind it.
     */
    private void updatePreview(int alpha) {
        // 배경 타입별 이미지 로드 / 세팅
        int resId = IntentDebugger.getPreviewImageResId(this, mWidgetId, mWidgetConfigInfo.bgType);
        previewImage.setImageResource(resId);

        // 투명도 적용
        applyAlpha(alpha);
    }

    /**
     * This method only disables the seek bar. Re-enabling it happens only in setDarkMode(false).
     */
    private void updateAlphaText() {
        Logger2.d(TAG, "mWidgetConfigInfo.alphaPercent = " + mWidgetConfigInfo.alphaPercent);

        // 다크모드 사용시 alphaSeekBar 비활성화
        if (mWidgetConfigInfo.bgType == WidgetConfig.BG_TYPE_SYSTEM_DARK_MODE) {
            alphaSeekBar.setEnabled(false);
        }

        alphaPercentText.setText(mWidgetConfigInfo.alphaPercent + "%");

        // The animated setProgress overload exists from API 24 (N) onward, so older devices use
        // the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alphaSeekBar.setProgress(mWidgetConfigInfo.alphaPercent, true);
        } else {
            alphaSeekBar.setProgress(mWidgetConfigInfo.alphaPercent);
        }
    }

    /**
     * The dark switch is updated last, because its listener runs setDarkMode, which overrides the
     * preview and control states set by the steps before it.
     */
    private void updateViews() {
        // 미리보기 업데이트
        refreshPreview();
        // 배경 타입 라디오 선택 업데이트
        updateBgTypeRadio();
        // 투명도 글자 업데이트
        updateAlphaText();
        // 다크모드 스위치 업데이트
        updateDarkSwitch();
    }

    private final String CMD_JOIN = "mobile/api/user/join";

    /**
     * Starts the server call chain. The body carries the device id plus fixed type and agreement
     * flags, and the reply is dispatched in responseData.
     */
    private void requestJoin() {
        JSONObject mReqData = new JSONObject();
        try {
            mReqData.put("device_id", DeviceUtil.getDeviceId(getApplicationContext()));
            mReqData.put("type_cd", "K");
            mReqData.put("agree_yn", "Y");
            requestApi(CMD_JOIN, mReqData);
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
    }

    @Override
    public void onApplicationWillTerminate() {

    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onRestoreActivity(ParamMap param) {

    }

    /**
     * Every request from this screen is routed through the AppConfig singleton, with this activity
     * passed along.
     */
    @Override
    public void requestData(String dhCode, String dhSendData, DataRequestListener apiCompletionListener, ErrorInfo errorInfo) {
        AppConfig.getInstance().requestDataUsingNetworkInfo(dhCode, dhSendData, apiCompletionListener, this, errorInfo);
    }

    /**
     * Replies that fail to parse, or whose result_cd is not "0000", are dropped silently. The
     * chain then stops, and the save button never gets enabled.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void responseData(int nRequestID, String dhCode, String dhSendData, String dhRecvData, ErrorInfo errorInfo) {

        new StringBuilder().append("############### dhRecvData = ").append(dhRecvData);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(dhRecvData);

            if (!jsonObject.optString("result_cd").equals("0000")) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        Runnable run;
        // The join reply stores the user id and sets the auth token as the "x-auth-token" variable
        // on AppConfig before location tracking starts.
        if (dhCode.equals(CMD_JOIN)) {
            mUserId = jsonObject.optString("user_id");
            AppConfig.getInstance().setVariable("x-auth-token", jsonObject.optString("auth_tkn"));
            run = new Runnable() {
                @Override
                public void run() {
                    startLocationTracking();
                }
            };

        } else if (dhCode.equals(CMD_LOC)) {
            Log.e(TAG, "## mUserId = " + mUserId);
            requestFavoriteList(mUserId);
            return;
        } else if (dhCode.equals(CMD_FAVORITE_LIST)) {
            // The raw reply is kept in a field that the runnable reads when it runs.
            mFavoriteLocationInfoListString = dhRecvData;
            Logger2.e(TAG, "## favoriteListJsonString = " + mFavoriteLocationInfoListString);
            run = new Runnable() {
                @Override
                public void run() {
                    updateFavoriteLocationView(mFavoriteLocationInfoListString);
                }
            };

        } else {
            return;
        }

        // ui 처리는 UI 스레드에서 실행
        runOnUiThread(run);

    }

    /**
     * Errors are only logged, so a failed call leaves the screen as it is with the save button
     * disabled. The local TAG shadows the class constant.
     */
    @Override
    public void handlingError(String postAction, String errorCode, String errorMessage, String showMessage, ErrorInfo errorInfo) {
        String TAG = "CLASS_TAG";
        Logger2.w(TAG, getClass().getName() + " " + errorCode + " " + errorMessage + " " + showMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger2.e(TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");
        Logger2.d(TAG, "requestCode = " + requestCode);
        Logger2.d(TAG, "resultCode = " + resultCode);
        Logger2.d(TAG, "data = " + data);

        // Any requestCode is accepted, and only the "result" extra matters. It is parsed in the
        // same JSON shape as the favorite list API reply.
        IntentDebugger.debugIntent(TAG, data);

        final String favoriteListJsonString = data == null ? null : data.getStringExtra("result");
        Logger2.e(TAG, "favoriteListJsonString = " + favoriteListJsonString);
        // Backing out of the favorite page returns no list, so the one shown stays.
        if (favoriteListJsonString == null) {
            return;
        }

        updateFavoriteLocationView(favoriteListJsonString);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Logger2.i(TAG, "onCreate(@Nullable Bundle savedInstanceState) = " + savedInstanceState);
        Logger2.e(TAG, "AppCompatDelegate.getDefaultNightMode() = " + AppCompatDelegate.getDefaultNightMode());
        super.onCreate(savedInstanceState);
        IntentDebugger.debugIntent(TAG, getIntent());

        // Without the permission, no layout is set and no config is loaded until the permission
        // callback below calls initWidgetConfig.
        if (PermissionManager.getInstance().hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            initWidgetConfig();
        } else {
            // 이하 필요 권한 선언
            String PERMISSIONS = Arrays.toString(new String[] {Manifest.permission.ACCESS_FINE_LOCATION});
            Logger2.d(TAG, "ACCESS_FINE_LOCATION = " + PERMISSIONS);

            PermissionManager.getInstance().requestPermissions(this, PERMISSIONS, new PermissionRequest.PermissionResultListener() {
                @Override
                public void onResult(JSONObject result) {
                    Logger2.i(TAG, "onResult(JSONObject result) = " + result);
                    // If the code cannot be read, -1 remains, and a denial then takes the plain
                    // finish branch instead of showing the dialog.
                    int callerCode = -1;

                    try {
                        callerCode = PermissionRequest.getCode(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The grant is rechecked directly instead of being read from the result JSON.
                    boolean PERMISSION_GRANTED = PermissionManager.getInstance().hasPermission(AppWidgetConfigureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    Logger2.d(TAG, "PERMISSION_GRANTED = " + PERMISSION_GRANTED);

                    if (PERMISSION_GRANTED) {
                        initWidgetConfig();

                    } else if (callerCode == PermissionManager.REQUEST_CODE) {
                        // The dialog cannot be dismissed. Its only button opens this app's system
                        // settings page and closes the configuration screen.
                        new AlertDialog.Builder(AppWidgetConfigureActivity.this)
                                .setCancelable(false)
                                .setTitle("알림")
                                .setMessage("위젯 사용을 위해 위치권한이 필요합니다. 위치권한을 허용해주세요")
                                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results carrying PermissionManager.REQUEST_CODE are forwarded to the manager.
        if (requestCode == PermissionManager.REQUEST_CODE) {
            PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initBgTypeGroup() {
        radBgType = findViewById(R.id.rg_bg_type);
        radBlack = findViewById(R.id.rb_black);
        radWhite = findViewById(R.id.rb_white);
        radBgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Logger2.d(TAG, "onCheckedChanged(RadioGroup group, int checkedId) = " + checkedId);
                // bg_type값을 변경하고 상단 이미지 다시 출력

                if (checkedId == R.id.rb_black) {

                    mWidgetConfigInfo.bgType = WidgetConfig.BG_TYPE_BLACK;

                } else if (checkedId == R.id.rb_white) {

                    mWidgetConfigInfo.bgType = WidgetConfig.BG_TYPE_WHITE;
                } else {

                    // 초기값 BK 셋팅
                    mWidgetConfigInfo.bgType = WidgetConfig.BG_TYPE_BLACK;
                }
                refreshPreview();
            }
        });
        Logger2.d(TAG, "mWidgetConfigInfo.bgType = " + mWidgetConfigInfo.bgType);
    }

    private void initButtons() {
        TextView cancelButton = findViewById(R.id.txt_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 취소 버튼은 아무 동작도 하지 않고 화면만 종료
                finish();
            }
        });

        saveButton = findViewById(R.id.txt_save);
        // 여기서는 비활성화 후 즐겨찾기 목록을 받아오면 활성화하도록 처리한다.
        saveButton.setEnabled(false);
        // Enabled only in updateFavoriteLocationView, right after mFavoriteLocationAdapter
        // exists; saveWidgetConfig reads that adapter.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger2.d(TAG, "onClick(View v)");
                Logger2.d(TAG, "mWidgetConfigInfo.bgType = " + mWidgetConfigInfo.bgType);
                Logger2.d(TAG, "mWidgetConfigInfo.alphaPercent = " + mWidgetConfigInfo.alphaPercent);

                // 저장 시점에 설정 내용을 저장한다.
                completeConfig();
            }
        });
    }

    private void initDarkSwitch() {
        swtDark = findViewById(R.id.sw_dark_on_off);
        // The listener also fires when updateDarkSwitch checks the switch programmatically, not
        // only on user taps.
        swtDark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger2.i(TAG, "onCheckedChanged(CompoundButton buttonView, boolean isChecked) = " + isChecked);
                setDarkMode(isChecked);
            }
        });
    }

    private void setDarkMode(boolean isDarkMode) {
        // This is computed before the branch and used only when leaving dark mode. If neither
        // radio is checked, as after loading a dark-mode config, it becomes white.
        int newBgType= R.id.rb_black == radBgType.getCheckedRadioButtonId() ? WidgetConfig.BG_TYPE_BLACK : WidgetConfig.BG_TYPE_WHITE;
        if (isDarkMode) {
            mWidgetConfigInfo.bgType = WidgetConfig.BG_TYPE_SYSTEM_DARK_MODE;
            // 다크모드일 때는 배경타입 라디오그룹 비활성화 및 투명도 조정 비활성화
            IntentDebugger.setRadioGroupEnabled(radBgType, false);
            radBlack.setBackground(getResources().getDrawable(R.drawable.widget_left_radio_button_disable));
            radBlack.setTextColor(getResources().getColorStateList(R.color.widget_selector_radio_text_disable));
            radWhite.setBackground(getResources().getDrawable(R.drawable.widget_right_radio_button_disable));
            radWhite.setTextColor(getResources().getColorStateList(R.color.widget_selector_radio_text_disable));
            alphaSeekBar.setEnabled(false);
            alphaSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.widget_config_seekbar_bg_disable));
            alphaSeekBar.setThumb(getResources().getDrawable(R.drawable.widget_config_seekbar_thumb_disable));
            // This previews zero transparency to match the alpha that saveWidgetConfig will store,
            // while alphaPercent keeps the user's value.
            updatePreview(0);
        } else {
            mWidgetConfigInfo.bgType = newBgType;
            IntentDebugger.setRadioGroupEnabled(radBgType, true);
            radBlack.setBackground(getResources().getDrawable(R.drawable.widget_left_radio_button));
            radBlack.setTextColor(getResources().getColorStateList(R.color.widget_selector_radio_text));
            radWhite.setBackground(getResources().getDrawable(R.drawable.widget_right_radio_button));
            radWhite.setTextColor(getResources().getColorStateList(R.color.widget_selector_radio_text));
            alphaSeekBar.setEnabled(true);
            alphaSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.widget_config_seekbar_bg));
            alphaSeekBar.setThumb(getResources().getDrawable(R.drawable.widget_config_seekbar_thumb));
            // Leaving dark mode redraws with the untouched alphaPercent, so the earlier
            // transparency comes back.
            refreshPreview();
        }
    }

    /**
     * Order matters: the config must be stored before the broadcast so the provider can read it
     * when updating the widget.
     */
    private void completeConfig() {
        // 입력한 위젯 설정 값을 저장하고 위젯에 적용하기 위한 브로드캐스트를 전송하도록 한다
        saveWidgetConfig();
        Intent intent = new Intent(AbstractWidgetProvider.ACTION_CONFIG_COMPLETE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // The broadcast is addressed explicitly to the provider component registered for this
        // widget id.
        intent.setComponent(AppWidgetManager.getInstance(this).getAppWidgetInfo(mWidgetId).provider);
        sendBroadcast(intent);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // RESULT_OK with the widget id tells the host to keep the newly added widget.
        setResult(RESULT_OK, resultValue);
        // 처리가 마무리 되었으므로 위젯 설정 화면 종료.
        finish();
    }

    /**
     * Gives only the right edge a gap, so every item, including the last, gets that spacing on its
     * right side.
     */
    class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // 오른쪽에만 간격 적용
            outRect.right = spacing;
        }
    }

    /**
     * The position is the list index plus one because adapter slot 0 is the current location, so a
     * match at index 2 selects 3; without a bookmark it is the index itself. No match returns 0.
     * This expects locCode already decrypted.
     */
    private int findSelectedLocationIndex() {
        int selectedItemPosition = 0;
        // Expects mFavoriteLocationInfoList to be already parsed; updateFavoriteLocationView does
        // this before calling.
        for (int i = 0; i < mFavoriteLocationInfoList.list.size(); i++) {
            LocationItem data = mFavoriteLocationInfoList.list.get(i);
            if (mWidgetConfigInfo.widgetLocationInfo.locCode.equals(data.loc_cd)) {
                selectedItemPosition = i + (null != mFavoriteLocationInfoList.widgetBookmark ? 1 : 0);
                break;
            }
        }
        return selectedItemPosition;
    }

    private void initFavoriteList() {
        selectedLoc = findViewById(R.id.txt_selected_location);

        // 즐겨찾기 동네 관리시 화면 이동을 위한 텍스트 버튼
        TextView addLocation = findViewById(R.id.txt_add_location);
        addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 텍스트 클릭 시 즐겨찾기 화면으로 이동
                openFavoriteListPage();
            }
        });

        location_list = findViewById(R.id.rv_favorite_location_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A horizontal list; the gap between items comes from SpacingDecoration.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        location_list.setLayoutManager(layoutManager);
        location_list.setItemAnimator(new DefaultItemAnimator());

        int spacing = getResources().getDimensionPixelSize(R.dimen.widget_config_favorite_location_list_space);
        Logger2.e(TAG, "spacing = " + spacing);
        location_list.addItemDecoration(new SpacingDecoration(spacing));
    }

    /**
     * Returns INVALID_APPWIDGET_ID when there is no intent or the id extra is missing, and
     * hasNoWidgetId then closes the screen.
     */
    private int getWidgetIdFromIntent() {
        // 인텐트로 전달된 widgetID 중 유효한 값이 아니면 초기값으로 처리
        if (getIntent() == null) {
            return AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * If the join reply lacked user_id, optString gave an empty string, and that empty id is sent
     * here.
     */
    private void requestFavoriteList(String userId) {

        JSONObject mReqData = new JSONObject();
        try {
            mReqData.put("user_id", userId);

            requestApi(CMD_FAVORITE_LIST, mReqData);
        } catch (JSONException e) {
            Logger2.printTrace(e);
        }
    }

    private final String FAVORITE_LOCATION_LIST_URL = "www/html/SCR_PSH5490.html";

    private void openFavoriteListPage() {
        Logger2.i(TAG, "goFavoriteLocationListPage()");

        Logger2.d(TAG, "CommonLibHandler.getInstance().g_strHTMLDirForWeb = " + AppConfig.getInstance().g_strHTMLDirForWeb);
        // App initialisation runs before the HTML directory is read to build the page URL.
        AppConfig.getInstance().processAppInit(this, false);

        String TARGET_URL = AppConfig.getInstance().g_strHTMLDirForWeb + FAVORITE_LOCATION_LIST_URL;

        Logger2.d(TAG, "TARGET_URL nextOpenHtml = " + TARGET_URL);

        ParamMap inputParam = new ParamMap();
        // The favorite page receives a "from" marker of "widget_config", passed as a string inside
        // the PARAMETERS entry.
        inputParam.putParam("from", "widget_config");
        ParamMap param = new ParamMap();
        param.putParam("TARGET_URL", TARGET_URL);
        param.putParam("PARAMETERS", inputParam.toString());

        ActivityNavigator.getInstance().actionMoveActivity(61442, 0, this, "DEFAULT", param);

    }

}
