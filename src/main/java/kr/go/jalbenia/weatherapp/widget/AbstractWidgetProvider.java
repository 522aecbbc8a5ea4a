/*
 * Drives home-screen weather widgets: custom click actions and the platform update broadcast
 * arrive in onReceive, which lazily creates the Gson, requester and tracker objects before
 * dispatching. A refresh loads each widget's stored JSON config. It then either asks for weather
 * by the stored area code or, for GPS configs, gets a location, looks up a new area code, saves it
 * and then asks for weather. Each weather reply is parsed into the static weatherData that all
 * subclasses share, and the widget is redrawn from it into the layout the subclass supplies.
 * Stored configs keep locCode encrypted, and their readers decrypt a copy before using it.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import kr.go.jalbenia.weatherapp.R;
import kr.go.jalbenia.weatherapp.Startup;

import app.weather.WeatherRequester;
import prefs.WidgetConfigStore;
import util.CryptoUtil;
import debug.IntentDebugger;
import app.weather2.CurrentWeather;
import app.weather2.Forecast;
import app.weather2.WidgetConfig;
import app.weather2.WeatherData;

import kr.co.zenmedor.lib.geofencing.LocationTracker;

import org.json.JSONObject;

/**
 * 날씨 위젯의 공통 동작(날씨 요청, 화면 구성, 클릭 처리)을 담당하는 기본 AppWidgetProvider 입니다.
 */
public abstract class AbstractWidgetProvider extends AppWidgetProvider {

    private static final String TAG = AbstractWidgetProvider.class.getSimpleName();

    /**
     * Sent once widget configuration finishes; onReceive then reads that widget's stored config
     * and asks for its weather directly, without going through the GPS lookup.
     */
    public static final String ACTION_CONFIG_COMPLETE = "kr.go.jalbenia.weatherapp.widget.action.CONFIG_COMPLETE";
    /**
     * Static, so it is shared by every provider subclass in the process. It starts true, and the
     * first successful weather reply whose locCode is longer than eight characters clears it while
     * triggering one extra refresh of that widget.
     */
    private static boolean isFirstUpdate = true;

    /**
     * This is shared by every provider subclass in the process. Each successful weather response
     * replaces it just before updateWidget renders from it, and a failed response leaves the
     * previous value in place.
     */
    protected static WeatherData weatherData;

    private Gson gson;
    
    /**
     * Created in onReceive when null, then replaced with a fresh tracker by each updateGPSLocation
     * call, so it ends up referring to the last GPS widget's tracker.
     */
    private LocationTracker locationTracker;
    /**
     * Created lazily by whichever of onReceive, requestAreaCode or requestWidgetWeather runs
     * first, and reused for every area-code and weather request from this instance.
     */
    private WeatherRequester weatherRequester;

    /**
     * Filled by loadWidgetConfigs and walked by requestWeather. Loading only appends, so
     * requestWeather on this instance covers every config loaded so far, each with its locCode
     * already decrypted unless decryption threw.
     */
    private ArrayList<WidgetConfig> widgetConfigs = new ArrayList<>();

    /**
     * Set by updateWidget right before it renders, and written by buildRemoteViews into the
     * last-refreshed label.
     */
    private String refreshTime;

    /**
     * Each tracking result is logged, but it feeds handleLocation only when needRequestAreaCode is
     * true. requestWeather passes false when it has already started an area-code request from the
     * saved coordinates.
     */
    private void updateGPSLocation(final Context context, final WidgetConfig widgetConfigInfo, final boolean needRequestAreaCode) {
        Log.i(TAG, "updateGPSLocation(final Context context, final WidgetConfigInfo widgetConfigInfo, final boolean needRequestAreaCode)");

        Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);
        Log.v(TAG, "needRequestAreaCode = " + needRequestAreaCode);

        // One tracker per widget, as a tracker holds a single listener.
        locationTracker = new LocationTracker(context);
    	locationTracker.setOnTrackingResultListener(new LocationTracker.TrackingResultListener() {
            @Override
            public void onResult(Location location) {
                Log.i(TAG, "onResult(Location location) = " + location);
            	if(needRequestAreaCode) {
            		handleLocation(context, location, widgetConfigInfo);
            	}
            }
        });
        locationTracker.startTracking(context);
    }

    /**
     * Draws one widget from the shared weatherData. Both the success and failure callbacks of
     * requestWidgetWeather call it, so after a failed reply the widget shows the previous data, or
     * the error view if no reply has arrived yet in this process.
     */
    private void updateWidget(final Context context, final WidgetConfig widgetConfigInfo) {

        Log.i(TAG, "updateWidget(Context context, WidgetConfigInfo widgetConfigInfo) = " + widgetConfigInfo);

        // Taken before buildRemoteViews, which writes this string into the refresh-time label near
        // its end.
        refreshTime = formatRefreshTime();

        final int appWidgetId = widgetConfigInfo.appWidgetId;
        RemoteViews views = createRemoteViews(context, appWidgetId, null);
        buildRemoteViews(context, views, appWidgetId);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * The configs must be loaded first, because requestWeather iterates widgetConfigs.
     */
    private void refreshWidgets(final Context context, final int[] appWidgetIds) {
        loadWidgetConfigs(context, appWidgetIds);
        requestWeather(context);
    }

    /**
     * Static entry point: for each listed size subclass it broadcasts the standard widget update
     * with that subclass's current widget ids. AppWidgetProvider.onReceive turns each such
     * broadcast into an onUpdate call on that subclass, which runs refreshWidgets.
     */
    public static void doRefresh(final Context context) {

        // A provider subclass left out of this array is not refreshed by doRefresh.
        Class<? extends AppWidgetProvider>[] appWidgetProviders = new Class[] {
                WidgetProvider_2x2.class,
                WidgetProvider_4x1.class,
                WidgetProvider_4x2.class,
                WidgetProvider_4x2_2.class,
                WidgetProvider_4x3.class
        };

        for(Class<? extends AppWidgetProvider> appWidgetProvider : appWidgetProviders) {
            sendUpdateBroadcast(context, appWidgetProvider);
        }
    }

    /**
     * The pattern gives a two-digit month and day, the short weekday name of the device's default
     * locale in parentheses, then 24-hour hours and minutes.
     */
    private static String formatRefreshTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return new SimpleDateFormat("MM.dd(EE) HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver's Context
     * rather than an Activity. Together with FLAG_ACTIVITY_CLEAR_TASK, any existing task for it is
     * cleared first, so Startup becomes the root of a fresh task.
     */
    private static Intent createStartupIntent(final Context context) {
        Intent startupIntent = new Intent(context, Startup.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return startupIntent;
    }

    /**
     * Targets getClass(), so the click comes back to the concrete size subclass that drew the
     * widget. The widget id is also the request code: PendingIntent matching ignores extras, so
     * without it every widget of a class would share one intent per action, and
     * FLAG_UPDATE_CURRENT would overwrite the earlier widget's id. RUN_APP and REFRESH intents for
     * one widget stay separate because their actions differ. With -1 the extra is left out and the
     * receiver falls back to INVALID_APPWIDGET_ID.
     */
    private PendingIntent createBroadcastIntent(final Context context, final String action, final int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        if(appWidgetId != -1) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only logs the new options; a resize does not trigger a redraw here.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
               AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        Log.i(TAG, "onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)");
        Log.v(TAG, "appWidgetId = " + appWidgetId);
        Log.v(TAG, "newOptions = " + newOptions);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        if(newOptions != null) {
            Set<String> keys = newOptions.keySet();
            Log.v(TAG, "Bundle extras keys.size() = " + keys.size());
            for(String key : keys) {
                Log.v(TAG, "key / value = " + key + " / " + newOptions.get(key));
            }
        }
    }

    /**
     * Reads each id's stored JSON and skips ids whose JSON Gson turns into null, as it does for a
     * null or empty string. For the rest it decrypts locCode in place and appends the config to
     * widgetConfigs.
     */
    private void loadWidgetConfigs(final Context context, final int[] appWidgetIds) {

        for(int i = 0; i < appWidgetIds.length; i++) {

            String widgetConfigSetting = WidgetConfigStore.getWidgetConfigInfo(context, appWidgetIds[i]);

            WidgetConfig widgetConfigInfo = gson.fromJson(widgetConfigSetting, WidgetConfig.class);
            Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);

            if(widgetConfigInfo == null) {
                continue;
            }
            try {
                // If decryption throws, or widgetLocationInfo is null, the exception is printed
                // and the config is still appended with locCode as stored.
                widgetConfigInfo.widgetLocationInfo.locCode = CryptoUtil.decrypt(widgetConfigInfo.widgetLocationInfo.locCode);
            }catch(Exception e){
                System.out.print("Error :" + e);
            }
            widgetConfigs.add(widgetConfigInfo);
        }
    }

    /**
     * Like onDisabled, onEnabled and onRestored below, this only logs and hands over to the
     * platform default.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted(Context context, int[] appWidgetIds) = " + Arrays.toString(appWidgetIds));
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "onDisabled(Context context) = " + context);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "onEnabled(Context context) = " + context);
        super.onEnabled(context);
    }

    /**
     * Entry for every broadcast to a provider subclass. The three custom actions are handled
     * first, and each non-null intent that gets past them then goes to super.onReceive, which
     * routes the standard widget broadcasts to onUpdate, onDeleted and the other callbacks. The
     * early returns taken when a stored config is missing skip super.onReceive as well.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(Context context, Intent intent)");

        IntentDebugger.debugIntent(TAG, intent);

        // A null intent returns before any lazy object is created or super.onReceive runs.
        if(intent == null) {
            Log.e(TAG, "if(intent == null) {");
            return;
        }

        // This tracker only keeps the field non-null; updateGPSLocation creates its own for each
        // GPS widget.
        if(locationTracker == null) {
            locationTracker = new LocationTracker(context);
        }

        if(weatherRequester == null) {
            weatherRequester = new WeatherRequester(context);
        }

        // gson must exist before any path reaches loadWidgetConfigs, the weather success callback
        // or saveWidgetConfigInfo. All of them use the field without a null check.
        if(gson == null) {
            gson = new Gson();
        }

        String action = intent.getAction();

        // Right after "Finishing UI configuration" call this
        if (ACTION_CONFIG_COMPLETE.equals(action)) {

            // The stored config is parsed as is, so locCode is still encrypted here and
            // requestWidgetWeather decrypts it before sending. A GPS config is not located again
            // on this path.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String widgetConfigSetting = WidgetConfigStore.getWidgetConfigInfo(context, appWidgetId);
            WidgetConfig widgetConfigInfo = new Gson().fromJson(widgetConfigSetting, WidgetConfig.class);

            Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);
            if(widgetConfigInfo == null) {
                return;
            }

            requestWidgetWeather(context, widgetConfigInfo);

        } else if(ACTION_REFRESH.equals(action)) {

            // Without the extra the id is INVALID_APPWIDGET_ID, and loadWidgetConfigs then adds
            // nothing unless a config parses for that id.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            refreshWidgets(context, new int[] { appWidgetId });

        } else if (ACTION_RUN_APP.equals(action)) {
            // Opens the app at this widget's area, then refreshes the widget as well.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String widgetConfigSetting = WidgetConfigStore.getWidgetConfigInfo(context, appWidgetId);
            WidgetConfig widgetConfigInfo = new Gson().fromJson(widgetConfigSetting, WidgetConfig.class);

            Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);
            if(widgetConfigInfo == null) {
                return;
            }

            // If decrypting locCode throws, the exception is ignored and the app starts without
            // the widgetLocCd extra.
            Intent startupIntent = createStartupIntent(context);
            try {
                startupIntent.putExtra("widgetLocCd", CryptoUtil.decrypt(widgetConfigInfo.widgetLocationInfo.locCode));
            } catch(Exception e) {
            }
            context.startActivity(startupIntent);

            // Runs after startActivity, so the app opens whatever the weather request does.
            refreshWidgets(context, new int[] { appWidgetId });
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.i(TAG, "onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)");
        Log.v(TAG, "oldWidgetIds = " + Arrays.toString(oldWidgetIds));
        Log.v(TAG, "newWidgetIds = " + Arrays.toString(newWidgetIds));
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Refreshes exactly the ids the update broadcast names. Both doRefresh broadcasts and the
     * platform's own update broadcasts arrive here through super.onReceive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) = " + Arrays.toString(appWidgetIds));
        Log.e(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.v(TAG, "mWidgetConfigInfoList.size() = " + widgetConfigs.size());

        refreshWidgets(context, appWidgetIds);
    }

    /**
     * Sent by the refresh area, and by the error text when no weather has been received. onReceive
     * handles it by reloading and re-requesting that one widget.
     */
    private static final String ACTION_REFRESH = "kr.go.jalbenia.weatherapp.widget.action.REFRESH";
    /**
     * Sent by the address, main, centre and hourly areas. onReceive starts the app with the
     * widget's area code and then refreshes the widget.
     */
    private static final String ACTION_RUN_APP = "kr.go.jalbenia.weatherapp.widget.action.RUN_APP";

    /**
     * Looks up an area code for the coordinates and then always ends in requestWidgetWeather, so
     * the widget is redrawn whether the lookup succeeds or fails. On failure the weather request
     * uses the config's existing locCode and coordinates.
     */
    private void requestAreaCode(final Context context, final double latitude, final double longitude, final WidgetConfig widgetConfigInfo) {

        Log.i(TAG, "requestAreaCode(final Context context, final double latitude, final double longitude, final WidgetConfigInfo widgetConfigInfo)");
        Log.v(TAG, "latitude / longitude = " + latitude + " / " + longitude);
        Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);
        if(weatherRequester == null) {
            weatherRequester = new WeatherRequester(context);
        }
        weatherRequester.requestAreaCodeVworld(latitude, longitude, new WeatherRequester.OnResultListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "requestAreaCode onSuccess(JSONObject response) = " + response);
                // getLocCodeRenew receives the current locCode as well as the response; that
                // locCode is already decrypted when the config came through loadWidgetConfigs.
                String newAreaCode = WeatherRequester.getLocCodeRenew(response, widgetConfigInfo.widgetLocationInfo.locCode);
                // For a fixed-location config the new code is dropped and nothing is saved; only
                // GPS configs get the looked-up code stored.
                if (!widgetConfigInfo.widgetLocationInfo.isFixedLocation) {
                    saveWidgetConfigInfo(context, widgetConfigInfo, newAreaCode);
                }
                // If saveWidgetConfigInfo ran, it left locCode encrypted. requestWidgetWeather
                // decrypts it again before sending.
                requestWidgetWeather(context, widgetConfigInfo);
            }

            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, "requestAreaCode_onFail : " + response);
                requestWidgetWeather(context, widgetConfigInfo);
            }
        });
    }

    /**
     * The coordinates are written into the config first. Both the weather request and, for GPS
     * configs, the JSON saved by saveWidgetConfigInfo then carry the new position.
     */
    private void handleLocation(Context context, Location location, WidgetConfig widgetConfigInfo) {
        Log.i(TAG, "requestAreaCode(final Context context, final Location location, final WidgetConfigInfo widgetConfigInfo)");
        widgetConfigInfo.widgetLocationInfo.latitude = location.getLatitude();
        widgetConfigInfo.widgetLocationInfo.longitude = location.getLongitude();
        requestAreaCode(context, location.getLatitude(), location.getLongitude(), widgetConfigInfo);
    }

    /**
     * Fixed configs go straight to the weather request. A GPS config with no last known location
     * but with saved coordinates is looked up at once from those coordinates, and the tracker is
     * started with needRequestAreaCode false so its result causes no second request. Otherwise the
     * lookup waits for the tracker's result. For example, saved coordinates of 10.5 and 20.25 with
     * no last known location give an immediate lookup, while a saved latitude of 0 makes the
     * widget wait for tracking.
     */
    private void requestWeather(Context context) {

        Log.i(TAG, "requestWeather(final Context context)");

        for(int i = 0; i < widgetConfigs.size(); i++) {

            WidgetConfig widgetConfigInfo = widgetConfigs.get(i);

            if(widgetConfigInfo.widgetLocationInfo.isFixedLocation) {
                requestWidgetWeather(context, widgetConfigInfo);
            } else { // GPS
                if(LocationTracker.getLastKnownLocation(context) == null) {
                    double lastLatitude = LocationTracker.getSavedLastLatitude(context);
                    double lastLongitude = LocationTracker.getSavedLastLongitude(context);
                    // A saved value of exactly zero counts as nothing saved, so both coordinates
                    // must be non-zero to take this shortcut.
                    if(lastLatitude != 0 && lastLongitude != 0) {
                        requestAreaCode(context, lastLatitude, lastLongitude, widgetConfigInfo);
                        updateGPSLocation(context, widgetConfigInfo, false);
                        continue;
                    }
                }
                updateGPSLocation(context, widgetConfigInfo, true);
            }
        }
    }

    /**
     * Decrypts locCode in place and sends it with the config's latitude and longitude as strings
     * (String.valueOf turns 10.5 into "10.5"), then draws the widget from the reply. The config
     * object keeps the decrypted locCode afterwards.
     */
    private void requestWidgetWeather(final Context context, final WidgetConfig widgetConfigInfo) {

        Log.i(TAG, "requestWeatherToLegacy(final Context context, final WidgetConfigInfo widgetConfigInfo) = " + widgetConfigInfo);

        if(weatherRequester == null) {
            weatherRequester = new WeatherRequester(context);
        }
        try {
            // If decryption throws, the exception is ignored and locCode is sent as it stands.
            widgetConfigInfo.widgetLocationInfo.locCode = CryptoUtil.decrypt(widgetConfigInfo.widgetLocationInfo.locCode);
        }catch(Exception e){
        }
        weatherRequester.requestWidgetWeather(widgetConfigInfo.widgetLocationInfo.locCode, String.valueOf(widgetConfigInfo.widgetLocationInfo.latitude)
                , String.valueOf(widgetConfigInfo.widgetLocationInfo.longitude), new WeatherRequester.OnResultListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "requestWeatherToLegacy onSuccess(JSONObject response) = " + response);
                weatherData = gson.fromJson(response.toString(), WeatherData.class);
                updateWidget(context, widgetConfigInfo);

                // Only the first success in the process with a locCode longer than eight
                // characters, such as a ten-character code, takes this branch. It reloads this
                // widget's config from storage and runs requestWeather over widgetConfigs, so a
                // GPS config is located again. Later successes, including the one this causes,
                // pass by because isFirstUpdate is already false.
                if (widgetConfigInfo.widgetLocationInfo.locCode.length() > 8) {
                    if (isFirstUpdate) {
                        isFirstUpdate = false;
                        refreshWidgets(context, new int[] {widgetConfigInfo.appWidgetId});
                    }
                }
            }

            @Override
            public void onFail(JSONObject response) {
                // The failure still redraws, using whatever weatherData the last success left.
                Log.i(TAG, "requestWidgetWeather onFail(JSONObject response) = " + response);
                updateWidget(context, widgetConfigInfo);
            }
        });
    }

    private void saveWidgetConfigInfo(final Context context, WidgetConfig widgetConfigInfo, String areaCode) {

        try {
            // The stored config keeps locCode encrypted. Its readers (loadWidgetConfigs,
            // ACTION_RUN_APP, buildRemoteViews) decrypt it. If encryption throws, locCode is
            // saved as it currently stands.
            widgetConfigInfo.widgetLocationInfo.locCode = CryptoUtil.encrypt(areaCode);
        } catch(Exception e) {
            Log.v(TAG, "saveWidgetConfigInfo(742) : " + e);
        }
        // The whole object is serialised and stored under its appWidgetId, including the
        // coordinates that handleLocation set.
        String widgetConfigSetting = gson.toJson(widgetConfigInfo, WidgetConfig.class);
        WidgetConfigStore.setWidgetConfigInfo(context, widgetConfigInfo.appWidgetId, widgetConfigSetting);
    }

    /**
     * Builds the same ACTION_APPWIDGET_UPDATE broadcast the platform sends, addressed only to
     * widgetClass and carrying all of its current widget ids. AppWidgetProvider.onReceive calls
     * onUpdate only when that id array is non-empty, so a size with no widgets placed does
     * nothing.
     */
    private static <T extends AppWidgetProvider> void sendUpdateBroadcast(Context context, Class<T> widgetClass) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, widgetClass);
        int[] appWidgetIdArray = appWidgetManager.getAppWidgetIds(componentName);

        Bundle bundle = new Bundle();
        bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIdArray);

        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    /**
     * Defaults to the dark scheme, with white text and icons over a black-tinted background.
     * BG_TYPE_WHITE swaps to black text, a white tint and the _black drawables.
     */
    private void applyBackground(final WidgetConfig widgetConfigInfo, RemoteViews views) {
        int colorNormal = Color.WHITE;
        int colorMark = Color.BLACK;

        int idImageAddr = R.drawable.widget_bar_icon;
        int idImageRefresh = R.drawable.widget_icon_refresh;
        int idImageLogo = R.drawable.widget_logo;

        if (widgetConfigInfo.bgType == WidgetConfig.BG_TYPE_WHITE) {
            // 밝게
            colorNormal = Color.BLACK;
            colorMark = Color.WHITE;

            idImageAddr = R.drawable.widget_bar_icon_black;
            idImageRefresh = R.drawable.widget_icon_refresh_black;
            idImageLogo = R.drawable.widget_logo_black;
        }

        // 배경 색상필터 및 투명도
        views.setInt(R.id.rlayout_bg, "setColorFilter", colorMark);
        // alphaPercent is a transparency percentage, so opacity is its complement: an alphaPercent
        // of 30 passes 70 to convertAlphaPercentToHex, and 0 passes 100.
        views.setInt(R.id.rlayout_bg, "setImageAlpha", IntentDebugger.convertAlphaPercentToHex(100 - widgetConfigInfo.alphaPercent));

        // 텍스트 전체
        views.setTextColor(R.id.txt_addr, colorNormal);
        views.setTextColor(R.id.txt_temperature, colorNormal);
        views.setTextColor(R.id.txt_temperature_center, colorNormal);
        views.setTextColor(R.id.txt_temperature_unit, colorNormal);
        views.setTextColor(R.id.txt_temperature_center_unit, colorNormal);
        views.setTextColor(R.id.txt_feel_temperature, colorNormal);
        views.setTextColor(R.id.txt_feel_temperature_center, colorNormal);
        views.setTextColor(R.id.txt_yesterday, colorNormal);
        views.setTextColor(R.id.txt_refresh_time, colorNormal);

        views.setTextColor(R.id.txt_rainfall_1_hour, colorNormal);
        views.setTextColor(R.id.txt_rainfall, colorNormal);
        views.setTextColor(R.id.txt_rainfall_unit, colorNormal);

        views.setTextColor(R.id.txt_microdust_title, colorNormal);

        // 이미지 전체
        views.setImageViewResource(R.id.img_addr, idImageAddr);
        views.setImageViewResource(R.id.img_refresh, idImageRefresh);
        views.setImageViewResource(R.id.img_logo, idImageLogo);
    }

    /**
     * 어제 기온 갱신
     * @param context
     * @param views
     */
    private static void updateYesterdayTemp(Context context, RemoteViews views) {

        // Only called after buildRemoteViews has checked that weatherData is not null.
        final int yesterdayDegree = weatherData.curWeather.compToYesterdayTmp;
        // Values below -100 are taken as invalid, and the label is hidden rather than cleared.
        if (yesterdayDegree < -100) { // 잘못된 데이터일 경우
            views.setViewVisibility(R.id.txt_yesterday, View.INVISIBLE);
            return;
        }

        views.setViewVisibility(R.id.txt_yesterday, View.VISIBLE);
        String yesterdayText = "";
        // The formatted text uses the absolute difference with a word for higher or lower: 3 gives
        // 3 with "높아요", and -2 gives 2 with "낮아요". The <= 0 test only ever sees non-zero values,
        // because 0 takes this branch.
        if (yesterdayDegree == 0) { // 오늘기온이 어제와 같은 경우
            yesterdayText = context.getString(R.string.widget_same_yesterday_temperature);
        } else { // 오늘기온이 어제와 다른 경우
            String state = "높아요";
            if (yesterdayDegree <= 0) state = "낮아요";
            yesterdayText = String.format(context.getString(R.string.widget_compare_yesterday_temperature), Math.abs(yesterdayDegree), state);
        }
        views.setTextViewText(R.id.txt_yesterday, yesterdayText);
    }


    /**
     * 미세먼지 갱신
     * @param context
     * @param views
     */
    private static void updateMicrodust(Context context, RemoteViews views) {

        // Without a level, or with a negative one, it returns and leaves the microdust view as it
        // was.
        CurrentWeather.Pm25Level pm25Level = weatherData.curWeather.pm25Level;
        if (pm25Level == null || pm25Level.level < 0) {
            return;
        }

        String levelValue = context.getString(R.string.widget_microdust_good);
        // These defaults stay only for levels above 4: level 5 shows the good text with the
        // drawable named widget_microdust_5.
        String drawableName = "widget_microdust_" + pm25Level.level;

        if (pm25Level.level == 0) {
            levelValue = context.getString(R.string.widget_microdust_no_info);
            drawableName = "widget_microdust_no_info";
        } else if (pm25Level.level == 1) {
            levelValue = context.getString(R.string.widget_microdust_good);
            drawableName = "widget_microdust_good";
        } else if (pm25Level.level == 2) {
            levelValue = context.getString(R.string.widget_microdust_normal);
            drawableName = "widget_microdust_normal";
        } else if (pm25Level.level == 3) {
            levelValue = context.getString(R.string.widget_microdust_bad);
            drawableName = "widget_microdust_bad";
        } else if (pm25Level.level == 4) {
            levelValue = context.getString(R.string.widget_microdust_worst);
            drawableName = "widget_microdust_worst";
        }

        views.setTextViewText(R.id.txt_microdust, levelValue);
        // getIdentifier returns 0 when no drawable has that name, and a background resource of 0
        // removes the background.
        views.setInt(R.id.txt_microdust, "setBackgroundResource", context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
    }

    /**
     * 시간별 날씨 갱신
     * @param context
     * @param views
     * @param widgetConfig
     */
    private void updateTimeWeather(Context context, RemoteViews views, WidgetConfig widgetConfig) {

        // Builds one child view per forecast item from widget_time_weather_item and puts item i
        // into the container whose id is named llayout_time(i+1). With no data, no forecast or an
        // empty item list, the whole hourly area is hidden.
        if (weatherData != null) {
            if (weatherData.forecast != null) {
                if (weatherData.forecast.items != null && weatherData.forecast.items.size() > 0) {

                    RemoteViews timeWeatherViews[] = new RemoteViews[weatherData.forecast.items.size()];
                    for (int i = 0; i < weatherData.forecast.items.size(); i++) {

                        Forecast.ForecastItem item = weatherData.forecast.items.get(i);
                        timeWeatherViews[i] = new RemoteViews(context.getPackageName(), R.layout.widget_time_weather_item);

                        // The icon lookup falls back in steps. A lowercased icon "ab_n" on a white
                        // background tries widget_ab_n_black, then widget_ab_black, then
                        // widget_ab, and hides the image if none exists. replace removes every
                        // "_n" or "_black" in the name, not only a suffix.
                        String drawableName = "widget_" + item.weatherIcon.toLowerCase();
                        int textColor = Color.WHITE;

                        if (widgetConfig.bgType == WidgetConfig.BG_TYPE_WHITE) {
                            drawableName += "_black";
                            textColor = Color.BLACK;
                        }

                        timeWeatherViews[i].setTextViewText(R.id.txt_time, item.time);
                        timeWeatherViews[i].setTextColor(R.id.txt_time, textColor);

                        int drawableIdWeather = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                        if (drawableIdWeather > 0) {
                            timeWeatherViews[i].setViewVisibility(R.id.img_time_weather, View.VISIBLE);
                            timeWeatherViews[i].setImageViewResource(R.id.img_time_weather, drawableIdWeather);
                        } else {

                            // 야간형 없는 아이콘 처리
                            drawableName = drawableName.replace("_n", "");
                            drawableIdWeather = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                            if (drawableIdWeather > 0) {
                                timeWeatherViews[i].setViewVisibility(R.id.img_time_weather, View.VISIBLE);
                                timeWeatherViews[i].setImageViewResource(R.id.img_time_weather, drawableIdWeather);
                            } else {

                                // 검정색 아이콘 없는경우 처리
                                drawableName = drawableName.replace("_black", "");
                                drawableIdWeather = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                                if (drawableIdWeather > 0) {
                                    timeWeatherViews[i].setViewVisibility(R.id.img_time_weather, View.VISIBLE);
                                    timeWeatherViews[i].setImageViewResource(R.id.img_time_weather, drawableIdWeather);
                                } else {
                                    timeWeatherViews[i].setViewVisibility(R.id.img_time_weather, View.INVISIBLE);
                                }
                            }
                        }

                        // A missing, empty or "자료없음" temperature appears as "-℃".
                        timeWeatherViews[i].setTextViewText(R.id.txt_time_temperature, new StringBuilder().append(valueOrDash(item.temp)).append("℃").toString());
                        timeWeatherViews[i].setTextColor(R.id.txt_time_temperature, textColor);
                    }

                    for (int i = 0; i < timeWeatherViews.length; i++) {

                        int itemIdLayoutId = context.getResources().getIdentifier("llayout_time" + (i + 1), "id", context.getPackageName());
                        // Clearing the container first keeps repeated redraws from stacking item
                        // views.
                        views.removeAllViews(itemIdLayoutId);
                        views.setViewVisibility(itemIdLayoutId, View.VISIBLE);
                        views.addView(itemIdLayoutId, timeWeatherViews[i]);
                    }

                    return;
                }
            }
        }

        views.setViewVisibility(R.id.layout_time_weather, View.GONE);
    }

    /**
     * Takes the target view id, so a subclass can place the current-weather icon in its own image
     * view. The drawable is "widget_" plus the lowercased odamIcon, and an empty icon or a name
     * with no matching drawable hides the view. Requires weatherData to be non-null.
     */
    protected void updateWeatherIcon(Context context, RemoteViews views, int weatherIconId) {

        String icon = weatherData.curWeather.odamIcon;
        if(!TextUtils.isEmpty(icon)) {

            int resId = context.getResources().getIdentifier("widget_" + icon.toLowerCase(), "drawable", context.getPackageName());

            if(resId > 0) {
                views.setViewVisibility(weatherIconId, View.VISIBLE);
                views.setImageViewResource(weatherIconId, resId);
                return;
            }
        }

        views.setViewVisibility(weatherIconId, View.GONE);
    }

    /**
     * Renders one widget in stages. It reads the stored JSON, decrypts locCode in a copy and
     * parses the config, then shows an error view if the config or weatherData is missing;
     * otherwise it fills every area. Subclasses may override it.
     */
    protected void buildRemoteViews(Context context, RemoteViews views,  int appWidgetId) {

        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId) = " + appWidgetId);

        String widgetConfigSetting = WidgetConfigStore.getWidgetConfigInfo(context, appWidgetId);

        // This starts requestWeather over the configs already loaded and then still renders; with
        // an empty stored config the parse below yields null and the configure prompt is shown.
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || TextUtils.isEmpty(widgetConfigSetting)) {
            requestWeather(context); // 위젯 새로 추가 혹은 위젯 설정 값 없을 때
        }

        try{
            // Works on a JSON copy, so the stored string keeps its encrypted locCode. Any
            // exception, including one from an empty string, a missing key or a failed decryption,
            // leaves widgetConfigSetting as it was read.
            JSONObject jsonObject = new JSONObject(widgetConfigSetting);
            JSONObject widgetLocationInfo = jsonObject.getJSONObject("widgetLocationInfo");

            String locCd = widgetLocationInfo.getString("locCode");
            locCd = CryptoUtil.decrypt(locCd);
            widgetLocationInfo.put("locCode", locCd);
            jsonObject.put("widgetLocationInfo", widgetLocationInfo);
            widgetConfigSetting = jsonObject.toString();
        } catch(Exception e) {
            Log.v(TAG, "buildRemoteViews(121) : " + e );
        }

        WidgetConfig widgetConfigInfo = new Gson().fromJson(widgetConfigSetting, WidgetConfig.class);
        Log.v(TAG, "widgetConfigInfo = " + widgetConfigInfo);

        // With no config, the error text opens AppWidgetConfigureActivity for this id; using the
        // id as request code keeps each widget's PendingIntent separate.
        if(widgetConfigInfo == null) {
            views.setViewVisibility(R.id.txt_error, View.VISIBLE);
            views.setViewVisibility(R.id.rlayout_contents, View.GONE);

            Intent intent = new Intent(context, AppWidgetConfigureActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.txt_error, pendingIntent);
            return;
        }

        // With a config but no weather yet, tapping the error text sends ACTION_REFRESH for this
        // widget.
        if(weatherData == null) {
            Log.e(TAG, "if(sWidgetWeatherData == null) {");
            views.setViewVisibility(R.id.txt_error, View.VISIBLE);
            views.setViewVisibility(R.id.rlayout_contents, View.GONE);

            views.setOnClickPendingIntent(R.id.txt_error, createBroadcastIntent(context, ACTION_REFRESH, appWidgetId));
            return;
        }
        // validation check done.
        System.out.print(weatherData.toString());
        System.out.print(context.toString());

        views.setViewVisibility(R.id.txt_error, View.GONE);
        views.setViewVisibility(R.id.rlayout_contents, View.VISIBLE);

        views.setTextViewText(R.id.txt_addr, weatherData.curWeather.address);

        // All four content areas open the app, and only the refresh area reloads. Each intent
        // carries the widget id from the stored config rather than the parameter.
        views.setOnClickPendingIntent(R.id.layout_top, createBroadcastIntent(context, ACTION_RUN_APP, widgetConfigInfo.appWidgetId));
        views.setOnClickPendingIntent(R.id.layout_mid, createBroadcastIntent(context, ACTION_RUN_APP, widgetConfigInfo.appWidgetId));
        views.setOnClickPendingIntent(R.id.layout_mid_center, createBroadcastIntent(context, ACTION_RUN_APP, widgetConfigInfo.appWidgetId));
        views.setOnClickPendingIntent(R.id.layout_time_weather, createBroadcastIntent(context, ACTION_RUN_APP, widgetConfigInfo.appWidgetId));
        views.setOnClickPendingIntent(R.id.rlayout_refresh, createBroadcastIntent(context, ACTION_REFRESH, widgetConfigInfo.appWidgetId));

        updateWeatherIcon(context, views, R.id.img_weather);
        views.setTextViewText(R.id.txt_temperature, valueOrDash(weatherData.curWeather.odamTmp));

        // 체감온도 영역
        String chillTmp = weatherData.curWeather.chillTmp;
        // An empty chill temperature hides the label rather than showing a dash.
        if (TextUtils.isEmpty(chillTmp)) {
            views.setViewVisibility(R.id.txt_feel_temperature, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.txt_feel_temperature, View.VISIBLE);
            views.setTextViewText(R.id.txt_feel_temperature, String.format(context.getString(R.string.widget_feel_temperature), chillTmp));
        }

        // 어제 기온 영역
        updateYesterdayTemp(context, views);

        // 1시간 합계강수 영역
        views.setTextViewText(R.id.txt_rainfall, valueOrDash(weatherData.curWeather.odamRn1));

        // 미세먼지 영역
        updateMicrodust(context, views);

        // 시간별 날씨영역
        updateTimeWeather(context, views, widgetConfigInfo);

        // 특보 영역
        String warning = weatherData.curWeather.pointWarning;
        // The fixed label "한파영향예보" is prefixed when impactFctExists is set: warning "X" becomes
        // "한파영향예보,X", and an empty warning becomes the label alone. With neither, the warning row
        // is hidden.
        boolean impactFctExists = weatherData.curWeather.impactFctExists;
        if (!impactFctExists && TextUtils.isEmpty(warning)) {
            views.setViewVisibility(R.id.rlayout_warning, View.INVISIBLE);
        } else {
            if (impactFctExists) {
                if (TextUtils.isEmpty(warning)) {
                    warning = "한파영향예보";
                } else {
                    warning = "한파영향예보," + warning;
                }
            }
            views.setViewVisibility(R.id.rlayout_warning, View.VISIBLE);
            views.setTextViewText(R.id.txt_warning, warning);
        }

        // 최종 갱신시간 영역
        views.setTextViewText(R.id.txt_refresh_time, refreshTime);

        // Runs last, after the refresh-time label gets the string updateWidget formatted just
        // before this call. It sets the colour of the top-level labels and the bar, refresh and
        // logo images, while updateTimeWeather colours its item views itself.
        applyBackground(widgetConfigInfo, views);

    }

    /**
     * Each size subclass supplies its own layout. It must contain every view id that
     * buildRemoteViews and applyBackground set.
     */
    protected abstract RemoteViews createRemoteViews(Context context, int appWidgetId, Bundle bundle);

    /**
     * null, empty and the literal "자료없음" all become "-"; any other string, including whitespace,
     * passes through unchanged.
     */
    protected String valueOrDash(final String value) {
        if(value == null || value.isEmpty() || value.equals("자료없음")) {
            return "-";
        }
        return value;
    }
}
