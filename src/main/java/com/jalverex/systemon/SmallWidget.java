/*
 * Widget provider that, on each update, builds one RemoteViews from the notification layout and
 * applies it to all requested widget ids in a single call.
 */
package com.jalverex.systemon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class SmallWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetsID) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification);
        // The array overload applies the same views to every id passed in.
        appWidgetManager.updateAppWidget(appWidgetsID, remoteViews);
    }
}
