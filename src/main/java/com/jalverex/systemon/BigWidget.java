/*
 * Widget provider that, on each update, sets every given widget instance to the bignotification
 * layout without filling in any of its views.
 */
package com.jalverex.systemon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class BigWidget extends AppWidgetProvider {
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgets) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.bignotification);
        appWidgetManager.updateAppWidget(appWidgets, updateViews);
    }
}
