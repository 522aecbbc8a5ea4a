/*
 * Connects the 4x3 widget size to AbstractWidgetProvider. createRemoteViews returns widget_4x3
 * views for this app's package, while buildRemoteViews logs and then passes straight through to
 * the shared parent implementation.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import kr.go.jalbenia.weatherapp.R;

public class WidgetProvider_4x3 extends AbstractWidgetProvider {
    private static final String TAG = WidgetProvider_4x3.class.getSimpleName();

    @Override
    protected void buildRemoteViews(Context context, RemoteViews remoteViews, final int widgetId) {
        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId)");
        // The parent fills the views for the given widget id; no 4x3-specific content is added.
        super.buildRemoteViews(context, remoteViews, widgetId);
    }

    @Override
    protected RemoteViews createRemoteViews(Context context, final int appWidgetId, Bundle newOptions) {
        Log.i(TAG, TAG + ",createRemoteViews(Context context, int appWidgetId, Bundle newOptions)");
        new StringBuilder().append("appWidgetId / newOptions = ").append(appWidgetId).append(" / ").append(newOptions);
        // Only this layout id sets the 4x3 widget apart from the other size providers.
        return new RemoteViews(context.getPackageName(), R.layout.widget_4x3);
    }

}
