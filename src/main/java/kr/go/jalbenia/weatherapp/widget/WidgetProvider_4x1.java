/*
 * Supplies the 4x1 home-screen widget layout to AbstractWidgetProvider. createRemoteViews returns
 * RemoteViews for widget_4x1 in this app's package, and buildRemoteViews logs the call, then
 * leaves filling those views entirely to the parent class.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import kr.go.jalbenia.weatherapp.R;

public class WidgetProvider_4x1 extends AbstractWidgetProvider {
    private static final String TAG = WidgetProvider_4x1.class.getSimpleName();

    @Override
    protected void buildRemoteViews(Context context, RemoteViews remoteViews, final int widgetId) {
        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId)");
        // All population of the views is inherited.
        super.buildRemoteViews(context, remoteViews, widgetId);
    }

    @Override
    protected RemoteViews createRemoteViews(Context context, final int appWidgetId, Bundle newOptions) {
        Log.i(TAG, TAG + ",createRemoteViews(Context context, int appWidgetId, Bundle newOptions)");
        new StringBuilder().append("appWidgetId / newOptions = ").append(appWidgetId).append(" / ").append(newOptions);
        // The package name tells the widget host which app's resources hold the layout.
        return new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
    }

}
