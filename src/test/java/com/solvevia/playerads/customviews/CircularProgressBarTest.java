/*
 * Draws the circular progress bar on a recording Canvas and checks the arc and the number it
 * paints. The bar's progress is given time to settle through the base class's paused frame clock
 * before it is laid out and drawn.
 */
package com.solvevia.playerads.customviews;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solvevia.playerads.AdsTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CircularProgressBarTest extends AdsTestBase {

    @Test
    public void drawsTheRingUpToTheProgressAndItsNumber() {
        CircularProgressBar ring = new CircularProgressBar(activity);
        ring.setmMaxProgress(5);
        ring.setProgress(3);
        // Frames come only as the clock moves, so the progress is given 2100 ms to reach 3 before
        // drawing.
        idle(2100);
        // In 40 x 60 the ring is expected to use the 40 side: an oval from 2.5 to 37.5, sweeping 3
        // / 5 of 360 = 216 degrees from -90, with the number centred at x 20.
        ring.layout(0, 0, 40, 60);
        List<String> drawn = new ArrayList<>();
        ring.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                drawn.add("arc " + oval + " from " + startAngle + " by " + sweepAngle);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add("text " + text + " at " + x);
            }
        });
        assertEquals(List.of("arc " + new RectF(2.5f, 2.5f, 37.5f, 37.5f) + " from -90.0 by 216.0", "text 3 at 20.0"), drawn);
    }
}
