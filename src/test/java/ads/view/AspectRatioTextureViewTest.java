/*
 * Tests the video view that sizes itself to a set width-to-height ratio. The first test feeds
 * video sizes through the ad view's player listener and checks both the measured size and what the
 * ratio listener reports once the looper runs. The second builds the view from XML attributes and
 * checks each resize mode in a 1000 x 1000 space.
 */
package ads.view;

import static org.junit.Assert.*;

import android.view.View;

import ads.core.AdsPlayerView;

import com.solvevia.playerads.AdsTestBase;
import com.solvevia.playerads.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioTextureViewTest extends AdsTestBase {
    private final List<String> reported = new ArrayList<>();

    /**
     * Both sides are EXACTLY, so any difference in the measured size comes from the view's own
     * ratio rules.
     */
    private void measure(AspectRatioTextureView view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void theAdVideoSizeSetsTheRatioThatTheViewMeasuresTo() {
        AdsPlayerView ads = new AdsPlayerView(activity, null, 0);
        content.container.addView(ads);
        ads.createVideoView();
        AspectRatioTextureView video = ads.videoView;
        video.setAspectRatioListener((target, natural, mismatch) -> reported.add(target + " " + natural + " " + mismatch));
        // 1920/1080 gives a ratio of 1.7777778, so a 1600 x 1600 space measures 1600 x 900.
        ads.playerListener.onVideoSizeChanged(1920, 1080, 0, 1f);
        measure(video, 1600, 1600);
        assertEquals(1600, video.getMeasuredWidth());
        assertEquals(900, video.getMeasuredHeight());
        // Reports reach the ratio listener only as the main looper runs.
        idle(20);
        // A 90 degree rotation swaps the sides: 1080/1920 = 0.5625.
        ads.playerListener.onVideoSizeChanged(1920, 1080, 90, 1f);
        assertEquals(0.5625f, video.videoAspectRatio, 1e-6);
        // A zero size is expected to stop the ratio from being applied, so the view keeps the
        // whole 1600 x 1602 it is given.
        ads.playerListener.onVideoSizeChanged(0, 0, 0, 1f);
        measure(video, 1600, 1602);
        assertEquals(1600, video.getMeasuredWidth());
        assertEquals(1602, video.getMeasuredHeight());
        idle(20);
        // Two reports are expected, one per measure and idle: target 1.7777778 against a natural
        // 1.0 flagged as a mismatch, then target 1.0 against 1600/1602, which is not flagged.
        assertEquals(List.of("1.7777778 1.0 true", "1.0 " + 1600f / 1602 + " false"), reported);
    }

    @Test
    public void aViewFromAttributesKeepsItsIdAndEachResizeModeFitsFillsOrKeepsASide() {
        AspectRatioTextureView view = new AspectRatioTextureView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/view_container_ads").build());
        content.container.addView(view);
        assertEquals(R.id.view_container_ads, view.getId());
        // ratio, mode, measured width and height in a 1000 x 1000 view
        float[][] cases = {{2, 0, 1000, 500}, {0.5f, 0, 500, 1000}, {2, 1, 1000, 500}, {2, 2, 2000, 1000},
                {2, 4, 2000, 1000}, {0.5f, 4, 1000, 2000}, {2, 3, 1000, 1000}};
        // For ratio 2 in 1000 x 1000: mode 0 fits inside (1000 x 500), 1 keeps the width (1000 x
        // 500), 2 keeps the height (2000 x 1000), 4 covers the space (2000 x 1000) and 3 keeps the
        // space as it is.
        for (float[] c : cases) {
            view.setAspectRatio(c[0]);
            view.setResizeMode((int) c[1]);
            measure(view, 1000, 1000);
            assertEquals(c[0] + " in mode " + c[1], c[2], view.getMeasuredWidth(), 0);
            assertEquals(c[0] + " in mode " + c[1], c[3], view.getMeasuredHeight(), 0);
        }
    }
}
