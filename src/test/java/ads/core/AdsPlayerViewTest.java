/*
 * Tests the ad view's choices: which media file fits the view, where the content resumes after a
 * break, how ad durations turn into seconds, and which offset's ads play next. Each view is wired
 * to the base class's content player and records event types into the shared events list.
 */
package ads.core;

import static com.solvevia.playerads.events.AdsEvent.AdsEventType.contentresumerequested;
import static org.junit.Assert.*;

import ads.media.MediaFile;
import ads.util.XmlUtils;

import com.solvevia.playerads.AdsTestBase;
import com.solvevia.playerads.models.AdsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class AdsPlayerViewTest extends AdsTestBase {

    /**
     * The view is not attached to a window; it only needs the content player and a listener that
     * records event types.
     */
    private AdsPlayerView view() {
        AdsPlayerView view = new AdsPlayerView(activity, null, 0);
        view.contentPlayer = content;
        view.eventListener = event -> events.add(event.getType());
        return view;
    }

    /**
     * Builds a VAST with one Ad per given duration, all pointing at the same media url, and copies
     * the models into a list that can change while it is walked.
     */
    private List<AdsModel> ads(String... durations) {
        StringBuilder vast = new StringBuilder("<VAST>");
        for (String duration : durations) {
            vast.append("<Ad><InLine><Creatives><Creative><Linear><Duration>").append(duration)
                    .append("</Duration><MediaFiles><MediaFile>").append(url("/ad.mp4"))
                    .append("</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>");
        }
        return new CopyOnWriteArrayList<>(new AdsModel(XmlUtils.parseDocument(vast + "</VAST>")).getAllVASTModels());
    }

    private static MediaFile file(int width, int height) {
        MediaFile file = new MediaFile();
        file.url = width + "x" + height;
        file.width = width;
        file.height = height;
        return file;
    }

    @Test
    public void selectMediaFileTakesTheSmallestThatCoversTheViewElseTheLargest() {
        AdsPlayerView view = view();
        List<MediaFile> files = new ArrayList<>(List.of(file(1920, 1080), file(320, 180), file(1280, 720), file(854, 480)));
        // Both 1280x720 and 854x480 cover 800x450; the smaller one is expected.
        assertEquals("854x480", view.selectMediaFile(800, 450, files).url);
        // No file covers 2560x1440, so the largest, 1920x1080, is expected.
        assertEquals("1920x1080", view.selectMediaFile(2560, 1440, files).url);
        // An empty list still gives a MediaFile object, one with a null url.
        assertNull(view.selectMediaFile(800, 450, new ArrayList<>()).url);
    }

    @Test
    public void theContentResumesTwoSecondsBeforeWhereTheBreakPausedIt() {
        AdsPlayerView view = view();
        // Each pair is the paused time and the expected resume time: 10000 resumes at 8000, and
        // 1500 stops at 0 rather than going below it.
        int[][] pausedAndResumed = {{10000, 8000}, {1500, 0}};
        for (int[] times : pausedAndResumed) {
            view.currentAds = ads("00:00:10");
            view.currentAdIndex = 0;
            content.pause();
            content.seekTo(times[0]);
            // With the index on the only ad, this call ends the break and resumes the content.
            view.playNextAd();
            assertEquals(times[1], content.getCurentTime());
            assertEquals(contentresumerequested, events.remove(events.size() - 1));
        }
        // At the end of the content nothing is resumed: the time stays at the duration and no
        // event is sent.
        view.currentAds = ads("00:00:10");
        content.seekTo(content.duration);
        view.playNextAd();
        assertEquals(content.duration, content.getCurentTime());
        assertEquals(List.of(), events);
    }

    @Test
    public void getDurationAdsGivesSecondsOrZero() throws Exception {
        // An empty request still builds the manager and its ads layout, which the test then fills
        // by hand.
        request("");
        manager.adsLayout.currentAds = ads("00:01:30", "1:30");
        assertEquals("90", manager.getDurationAds());
        manager.adsLayout.currentAdIndex = 1;
        // "1:30" is not in HH:MM:SS form, so it counts as 0 seconds.
        assertEquals("0", manager.getDurationAds());
    }

    @Test
    public void checkAdsPicksTheStartThenTheEndThenTheMidRollAhead() {
        AdsPlayerView view = view();
        List<AdsModel> pre = ads("00:00:10"), mid = ads("00:00:10"), post = ads("00:00:10");
        pre.get(0).setTimeOffset("start");
        view.adsByOffset.put("start", pre);
        view.adsByOffset.put("00:00:30", mid);
        view.adsByOffset.put("end", post);
        content.pause();
        // At 59500 of 60000 the content is near its end; the start break is still expected to come
        // first.
        content.seekTo(59500);
        view.checkAds();
        assertSame(pre, view.currentAds);
        // Clearing adReady lets the next checkAds pick a break again.
        view.adReady = false;
        view.checkAds();
        assertSame(post, view.currentAds);
        view.adReady = false;
        // Seeking to 25000 makes the 00:00:30 break the next one ahead, and beforeAds marks that
        // it is still coming.
        content.seekTo(25000);
        view.checkAds();
        assertSame(mid, view.currentAds);
        assertTrue(view.beforeAds);
    }
}
