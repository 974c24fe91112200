/*
 * Draws a 100x100 bar chart of the last 20 logged entries, one 5-pixel column slot per entry.
 * add() appends entries and, when scaling, keeps max at the largest total (at least 100), flagging
 * a full redraw whenever max changes. renderBitmap() then draws onto the retained bitmap,
 * scrolling left one slot per call once the log is full. The background with gray grid lines and
 * the colour arrays are built once and shared by all instances.
 */
package com.jalverex.systemon;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;

public class Graph {
    @SuppressWarnings("CanBeFinal")
    protected Bitmap bitmap;
    private static Bitmap baseMap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    /**
     * Set once this graph's log passes 20 entries, so each render scrolls by one slot.
     */
    private boolean wrap = false;

    private static int[] base  = new int[10000];
    private static int[] black = new int[10000];
    private static int[] white = new int[10000];
    private static int[] gray  = new int[10000];
    private static int[] temp  = new int[10000];

    private ArrayList<Integer[]> log = new ArrayList<>();
    private ArrayList<Integer> total = new ArrayList<>();

    private boolean flip = false;
    private boolean reset;
    private boolean flop;

    private int max;
    int use;
    private int sum;

    private boolean scale;

    /**
     * Scratch values for renderBitmap, static and so shared by every Graph; none of them carries
     * over between calls.
     */
    private static int x;
    private static int y;
    private static int top;
    private static int size;
    private static int start;
    private static Integer[] vals;
    private static int numVals;

    static {
        // A new ARGB_8888 bitmap starts fully transparent black, so this captures that colour
        // before the bitmap is repainted.
        baseMap.getPixels(black, 0, 100, 0, 0, 100, 100);
        baseMap.eraseColor(Color.WHITE);
        baseMap.getPixels(white, 0, 100, 0, 0, 100, 100);
        baseMap.eraseColor(0xFF7F7F7F);
        // On API 21 and later the gray is half-transparent instead of opaque.
        if (Build.VERSION.SDK_INT >= 21) {
            baseMap.eraseColor(0x7F7F7F7F);
        }
        baseMap.getPixels(gray, 0, 100, 0, 0, 100, 100);
        baseMap.setPixels(black, 0, 100, 0, 0, 100, 100);

        // Horizontal grid lines
        for (int k: new int[]{0, 19, 39, 59, 79, 98}) {
            baseMap.setPixels( gray, 0, 100, 0, k, 100, 2);
        }
        baseMap.getPixels(base, 0, 100, 0, 0, 100, 100);
    }

    public Graph(boolean flipped, boolean scaled, int init) {
        flip = flipped;
        scale = scaled;
        max = init;
        bitmap = baseMap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * entry[0] is the bar height in the units of max; any further elements split that bar into
     * stacked parts.
     */
    public void add(Integer[] entry) {
        log.add(entry);
        if (scale) {
            total.add(entry[0]);
            if (entry[0] > max) {
                max = entry[0];
                if (max < 100) {
                    max = 100;
                }
                reset = true;
            }
        }
        // Keeps only the last 20 entries; if the dropped value was the peak, max becomes the
        // largest remaining total, again at least 100.
        if (log.size() > 20) {
            log.remove(0);
            if (scale) {
                if (total.get(0) == max) {
                    total.remove(0);
                    max = Collections.max(this.total);
                    if (max < 100) {
                        max = 100;
                    }
                    reset = true;
                } else {
                    total.remove(0);
                }
            }
            wrap=true;
        }
    }

    /**
     * Draws only entries not yet on the bitmap, normally just the newest at slot size-1, so it is
     * meant to be called once after each add; a reset (requested, after a max change, or on an
     * empty log) recopies the background and redraws from slot 0.
     */
    public Bitmap renderBitmap(boolean resets) {
        size = log.size();
        start = size - 1;
        if (resets) {
            reset = true;
        }
        if (start < 0) {
            reset = true;
        }
        if (reset) {
            bitmap = baseMap.copy(Bitmap.Config.ARGB_8888, true);
            start = 0;
            wrap = false;
            reset = false;
        }
        if (wrap) {
            // Shifts the image left one 5-pixel slot and clears the rightmost slot, where the
            // newest entry (slot 19, x=95) is drawn.
            bitmap.getPixels(temp, 0, 100, 5, 0, 95, 100);
            bitmap.setPixels(temp, 0, 100, 0, 0, 95, 100);
            bitmap.setPixels(base, 0, 100, 95, 0, 5, 100);
        }
        for (int i = start; i < size; i++) {
            x = i * 5;
            vals = log.get(i);
            numVals = vals.length;
            if (numVals > 1) {
                top = 0;
                sum = 0;
                flop = true;
                for (int value = 1; value < numVals; value++) {
                    sum = sum + vals[value];
                }
                // Guards the division when the parts sum to zero.
                if (sum < 1) {
                    sum = 1;
                }
                for (int value = 1; value < numVals; value++) {
                    if (vals[value]> 0) {
                        // Each part's share of the bar, scaled to 100 pixels; the long product
                        // avoids int overflow. Example: vals {50,30,10}, max 100, sum 40 give 37
                        // and 12 pixels, stacked upward at y=63 and y=51.
                        use = (int) ((long) vals[value]*vals[0]*100/sum/max);
                        if (use < 1) {
                            use = 1;
                        }
                        if (use > 100) {
                            use = 100;
                        }
                        y = 100-top-use;
                        if (y < 0) {
                            y = 0;
                        }
                        if (y > 100) {
                            y = 100;
                        }
                        if (y + use > 100) {
                            y = 100 - use;
                        }
                        bitmap.setPixels( (flop) ? white : gray, 0, 100,  x, y, 3, use);
                        flop = !flop;
                        top = top + use;
                    }
                    use = top;
                }
            } else {
                // Example: 250 with max 500 gives a 50-pixel bar over rows 50 to 99; the clamp
                // keeps zero visible as one pixel.
                use = vals[0] * 100 / max;
                if (use < 1) {
                    use = 1;
                }
                if (use > 100) {
                    use = 100;
                }
                // With flip, colours alternate bar by bar, continuing across renders; otherwise
                // the bar takes whatever colour flop last held.
                if (flip) {
                    flop = !flop;
                }
                bitmap.setPixels( (flop) ? white : gray, 0, 100, x, 100 - use, 3, use);
            }
        }
        return bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
