package com.jalverex.systemon;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Each widget's onUpdate puts its own layout on every placed instance. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static void assertUpdatedTo(Class<? extends AppWidgetProvider> widget, int otherLayout, int viewId) {
        ShadowAppWidgetManager manager =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Placed with the other layout, so only onUpdate can bring the widget's own views.
        for (int id : manager.createWidgets(widget, otherLayout, 2))
            assertNotNull(manager.getViewFor(id).findViewById(viewId));
    }

    @Test
    public void smallWidgetShowsNotificationLayout() {
        assertUpdatedTo(SmallWidget.class, R.layout.bignotification, R.id.topText);
    }

    @Test
    public void bigWidgetShowsExpandedLayout() {
        assertUpdatedTo(BigWidget.class, R.layout.notification, R.id.topText1);
    }
}
