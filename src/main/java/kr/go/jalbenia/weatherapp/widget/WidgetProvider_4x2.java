/*
 * Binds the 4x2 layout to AbstractWidgetProvider. createRemoteViews inflates widget_4x2 by package
 * name, and buildRemoteViews only logs before handing the given views and widget id to the parent,
 * which does all of the filling.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import kr.go.jalbenia.weatherapp.R;

/**
 * 홈스크린 위젯
 * <p>
 * 4x2 사이즈의 위젯
 */

public class WidgetProvider_4x2 extends AbstractWidgetProvider {
    private static final String TAG = WidgetProvider_4x2.class.getSimpleName();

    @Override
    protected void buildRemoteViews(Context context, RemoteViews remoteViews, final int widgetId) {
        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId)");
        // Nothing here alters the views; whatever the parent builds for this widget id is what
        // appears.
        super.buildRemoteViews(context, remoteViews, widgetId);
    }

    @Override
    protected RemoteViews createRemoteViews(Context context, final int appWidgetId, Bundle newOptions) {
        Log.i(TAG, TAG + ",createRemoteViews(Context context, int appWidgetId, Bundle newOptions)");
        new StringBuilder().append("appWidgetId / newOptions = ").append(appWidgetId).append(" / ").append(newOptions);
        // A new RemoteViews is created on each call rather than reused.
        return new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
    }

}
