/*
 * Draws the 2x2 weather widget. createRemoteViews inflates the widget_2x2 layout, and
 * buildRemoteViews lets the base class fill its part first. It then picks the middle layout by
 * whether a point warning exists and fills the centered icon, temperature and feels-like text.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import kr.go.jalbenia.weatherapp.R;

public class WidgetProvider_2x2 extends AbstractWidgetProvider {
    private static final String TAG = WidgetProvider_2x2.class.getSimpleName();

    @Override
    protected void buildRemoteViews(Context context, RemoteViews views, int appWidgetId) {
        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId)");
        super.buildRemoteViews(context, views, appWidgetId);

        // Without weather data, only what the base class drew is shown.
        if (weatherData == null) {
            return;
        }

        // An empty warning shows the centered layout; a warning swaps in the layout_mid variant
        // instead.
        if (TextUtils.isEmpty(weatherData.curWeather.pointWarning)) {
            views.setViewVisibility(R.id.layout_mid, View.GONE);
            views.setViewVisibility(R.id.layout_mid_center, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.layout_mid, View.VISIBLE);
            views.setViewVisibility(R.id.layout_mid_center, View.GONE);
        }

        super.updateWeatherIcon(context, views, R.id.img_weather_center);

        String temperature = super.valueOrDash(weatherData.curWeather.odamTmp);
        views.setTextViewText(R.id.txt_temperature_center, temperature);

        String feelTemperature = weatherData.curWeather.chillTmp;
        // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift when
        // there is no feels-like value.
        if (TextUtils.isEmpty(feelTemperature)) {
            views.setViewVisibility(R.id.txt_feel_temperature_center, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.txt_feel_temperature_center, View.VISIBLE);
            // The feels-like value is inserted into the localized widget_feel_temperature format
            // string.
            views.setTextViewText(R.id.txt_feel_temperature_center, String.format(context.getString(R.string.widget_feel_temperature), feelTemperature));
        }

    }

    @Override
    protected RemoteViews createRemoteViews(Context context, int appWidgetId, Bundle newOptions) {
        Log.i(TAG, TAG + ",createRemoteViews(Context context, int appWidgetId, Bundle newOptions)");
        new StringBuilder().append("appWidgetId / newOptions = ").append(appWidgetId).append(" / ").append(newOptions);
        return new RemoteViews(context.getPackageName(), R.layout.widget_2x2);
    }


}
