/*
 * Gives AbstractWidgetProvider a second 4x2 variant backed by widget_4x2_2. Apart from the layout
 * it returns, it behaves like the other size providers: it logs each call and defers view building
 * to the parent.
 */
package kr.go.jalbenia.weatherapp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import kr.go.jalbenia.weatherapp.R;

public class WidgetProvider_4x2_2 extends AbstractWidgetProvider {
    private static final String TAG = WidgetProvider_4x2_2.class.getSimpleName();

    @Override
    protected void buildRemoteViews(Context context, RemoteViews remoteViews, final int widgetId) {
        Log.i(TAG, "buildRemoteViews(Context context, RemoteViews views, int appWidgetId)");
        // Delegates unchanged, so this variant differs from the plain 4x2 provider only by its
        // layout.
        super.buildRemoteViews(context, remoteViews, widgetId);
    }

    @Override
    protected RemoteViews createRemoteViews(Context context, final int appWidgetId, Bundle newOptions) {
        Log.i(TAG, TAG + ",createRemoteViews(Context context, int appWidgetId, Bundle newOptions)");
        new StringBuilder().append("appWidgetId / newOptions = ").append(appWidgetId).append(" / ").append(newOptions);
        // The layout id selects this variant's distinct widget_4x2_2 design.
        return new RemoteViews(context.getPackageName(), R.layout.widget_4x2_2);
    }

}
