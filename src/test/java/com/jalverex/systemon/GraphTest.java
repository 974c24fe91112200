package com.jalverex.systemon;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the rolling bar chart, read off its pixels (rows clear of the grid lines). */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    static final int EMPTY = 0;
    static final int WHITE = -1;
    static final int GRAY = new Graph(false, false, 100).getBitmap().getPixel(0, 0);   // the grid's

    static void add(Graph graph, int count, Integer... entry) {
        for (int i = 0; i < count; i++) graph.add(entry);
    }

    @Test
    public void scaledGraphFollowsPeakInItsWindow() {
        Graph graph = new Graph(false, true, 0);
        add(graph, 1, 400);
        add(graph, 1, 200);
        Bitmap bitmap = graph.renderBitmap(true);
        assertEquals(GRAY, bitmap.getPixel(0, 2));        // 400 fills the height
        assertEquals(GRAY, bitmap.getPixel(5, 50));       // 200 is half of it
        assertEquals(EMPTY, bitmap.getPixel(5, 45));
        add(graph, 19, 100);                              // 400 leaves the 20 entries
        bitmap = graph.renderBitmap(false);
        assertEquals(GRAY, bitmap.getPixel(0, 2));        // 200 is the new peak
        assertEquals(GRAY, bitmap.getPixel(5, 50));
        assertEquals(EMPTY, bitmap.getPixel(5, 45));
        add(graph, 20, 0);                                // all peaks gone: the floor of 100 stays
        assertEquals(EMPTY, graph.renderBitmap(false).getPixel(0, 50));
    }

    @Test
    public void sharesStackTheirBars() {
        Graph graph = new Graph(false, false, 100);
        add(graph, 1, 50, 30, 10);                        // 50 split 3:1 into 37 and 12 px
        Bitmap bitmap = graph.renderBitmap(true);
        assertEquals(WHITE, bitmap.getPixel(0, 63));
        assertEquals(GRAY, bitmap.getPixel(0, 51));
        assertEquals(EMPTY, bitmap.getPixel(0, 49));
        Graph net = new Graph(false, true, 0);
        add(net, 1, 5000, 0, 5000);                       // 5000 KB/s down fills the height
        assertEquals(WHITE, net.renderBitmap(true).getPixel(0, 50));
    }

    @Test
    public void chartScrollsPastTwentyEntries() {
        Graph fresh = new Graph(false, false, 100);
        add(fresh, 1, 100);
        fresh.renderBitmap(true);
        Graph graph = new Graph(false, false, 100);
        add(graph, 1, 100);
        graph.renderBitmap(true);
        for (int i = 0; i < 19; i++) {
            add(graph, 1, 10);
            graph.renderBitmap(false);
        }
        assertEquals(GRAY, graph.getBitmap().getPixel(0, 50));
        add(graph, 1, 50);
        Bitmap bitmap = graph.renderBitmap(false);
        assertEquals(EMPTY, bitmap.getPixel(0, 50));      // the 100 bar scrolled out
        assertEquals(GRAY, bitmap.getPixel(0, 95));       // the first 10 bar took its slot
        assertEquals(GRAY, bitmap.getPixel(95, 55));      // the new entry in the last slot
        assertEquals(EMPTY, bitmap.getPixel(95, 45));
        add(fresh, 1, 10);                                // a graph of two entries scrolls not
        assertEquals(GRAY, fresh.renderBitmap(false).getPixel(0, 50));
    }
}
