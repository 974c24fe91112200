/*
 * Abstract widget provider that fills widgets with the notification layout when they update. Small
 * and Big are inner subclasses that inherit this behaviour unchanged.
 */
package com.jalverex.systemon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public abstract class Widgets extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetsID) {
        for (int id : appWidgetsID) {
            // A new RemoteViews from the notification layout is built on each pass of the loop.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification);
            appWidgetManager.updateAppWidget(appWidgetsID, remoteViews);
        }
    }

    /**
     * Non-static inner class, so creating one needs an enclosing Widgets instance. Big below is
     * declared the same way.
     */
    public class Small extends Widgets {

    }

    public class Big extends Widgets{

    }
}
