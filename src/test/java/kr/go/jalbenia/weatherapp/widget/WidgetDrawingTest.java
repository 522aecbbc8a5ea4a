/*
 * Draws a 4x3 widget by calling the provider's buildRemoteViews directly and inflating the result,
 * then checks texts, visibilities, icons and click targets. Weather goes into the static
 * AbstractWidgetProvider.weatherData and config is stored under widget id 7. Because weatherData
 * is static, each draw overwrites it, and null weather clears it. storeConfig must run before draw
 * for the content to appear; without a stored config the error text shows instead.
 */
package kr.go.jalbenia.weatherapp.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.weather2.WeatherData;
import app.weather2.WidgetConfig;

import com.google.gson.Gson;

import kr.go.jalbenia.weatherapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.WidgetConfigStore;

import util.CryptoUtil;

/**
 * The branches a widget's drawing rests on, drawn by a provider from a stored config and the
 * weather it last received.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest {
    private static final int WIDGET_ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();

    private void storeConfig(int bgType) throws Exception {
        // init must come before encrypt; the location code is stored encrypted, and the config is
        // saved as Gson JSON keyed by widget id.
        CryptoUtil.init(app);
        WidgetConfig config = new WidgetConfig(WIDGET_ID);
        config.bgType = bgType;
        config.widgetLocationInfo.locCode = CryptoUtil.encrypt("1111051500");
        WidgetConfigStore.setWidgetConfigInfo(app, WIDGET_ID, new Gson().toJson(config));
    }

    /**
     * yesterday fills compToYesterdayTmp, and hourlyIcon fills the one forecast item, which lands
     * in the first hourly slot.
     */
    private static String weather(int yesterday, String hourlyIcon) {
        return "{\"curWeather\":{\"address\":\"서울특별시 종로구 청운효자동\",\"odamIcon\":\"SUNNY\",\"odamTmp\":\"21\","
                + "\"chillTmp\":\"20\",\"odamRn1\":\"0\",\"compToYesterdayTmp\":" + yesterday + ",\"pointWarning\":\"\","
                + "\"impactFctExists\":false,\"pm25Level\":{\"level\":1}},"
                + "\"forecast\":{\"items\":[{\"time\":\"15시\",\"weatherIcon\":\"" + hourlyIcon + "\",\"temp\":\"22\"}]}}";
    }

    /** Draws the widget as its provider does on an update, and returns the view a host shows. */
    private View draw(String weatherJson) {
        WidgetProvider_4x3 provider = new WidgetProvider_4x3();
        // The enabled broadcast is delivered through onReceive before drawing, as a host does when
        // a first widget is added.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        AbstractWidgetProvider.weatherData = weatherJson == null ? null : new Gson().fromJson(weatherJson, WeatherData.class);
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_4x3);
        provider.buildRemoteViews(app, views, WIDGET_ID);
        // apply() inflates the RemoteViews into real views, so the test can read and click them as
        // a host would.
        return views.apply(app, new FrameLayout(app));
    }

    private static int hourlyIcon(View widget) {
        ViewGroup slot = widget.findViewById(R.id.llayout_time1);
        // getCreatedFromResId gives the drawable resource the icon came from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) slot.findViewById(R.id.img_time_weather)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void withoutConfigTheErrorTextOpensTheConfigureScreen() {
        View widget = draw(weather(0, "SUNNY"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.txt_error).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.rlayout_contents).getVisibility());
        widget.findViewById(R.id.txt_error).performClick();
        // The error text's click starts the configure screen and passes the widget id along.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetConfigureActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(WIDGET_ID, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void withoutWeatherTheErrorTextRefreshes() throws Exception {
        storeConfig(0);
        View widget = draw(null);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.txt_error).getVisibility());
        widget.findViewById(R.id.txt_error).performClick();
        // The newest broadcast is the one the click sent.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("kr.go.jalbenia.weatherapp.widget.action.REFRESH", refresh.getAction());
    }

    @Test
    public void hourlyIconsFallBackFromNightAndBlackVariants() throws Exception {
        storeConfig(0);
        // With bgType 0, RAIN_N falls back to the day rain icon while SUNNY_N keeps its own night
        // icon.
        assertEquals(R.drawable.widget_rain, hourlyIcon(draw(weather(0, "RAIN_N"))));
        assertEquals(R.drawable.widget_sunny_n, hourlyIcon(draw(weather(0, "SUNNY_N"))));
        storeConfig(1);
        // With bgType 1, a black variant is used where one exists, as for SUNNY_N and CLOUDY;
        // RAIN_SNOW keeps its plain icon.
        assertEquals(R.drawable.widget_sunny_black, hourlyIcon(draw(weather(0, "SUNNY_N"))));
        assertEquals(R.drawable.widget_rain_snow, hourlyIcon(draw(weather(0, "RAIN_SNOW"))));
        assertEquals(R.drawable.widget_cloudy_black, hourlyIcon(draw(weather(0, "CLOUDY"))));
    }

    @Test
    public void yesterdaysDifferenceIsWordedOrHidden() throws Exception {
        storeConfig(0);
        // The difference is worded with its absolute value: -3 reads 3℃ lower and 2 reads 2℃
        // higher. 0 uses a fixed string, and -999 hides the text but keeps its space, since it
        // becomes INVISIBLE rather than GONE.
        assertEquals("어제보다 3℃ 낮아요", ((TextView) draw(weather(-3, "SUNNY")).findViewById(R.id.txt_yesterday)).getText().toString());
        assertEquals("어제보다 2℃ 높아요", ((TextView) draw(weather(2, "SUNNY")).findViewById(R.id.txt_yesterday)).getText().toString());
        assertEquals(app.getString(R.string.widget_same_yesterday_temperature),
                ((TextView) draw(weather(0, "SUNNY")).findViewById(R.id.txt_yesterday)).getText().toString());
        assertEquals(View.INVISIBLE, draw(weather(-999, "SUNNY")).findViewById(R.id.txt_yesterday).getVisibility());
    }
}
