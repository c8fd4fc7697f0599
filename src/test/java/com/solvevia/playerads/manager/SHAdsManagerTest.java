package com.solvevia.playerads.manager;

import static com.solvevia.playerads.events.AdsEvent.AdsEventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.solvevia.playerads.AdsTestBase;
import com.solvevia.playerads.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SHAdsManagerTest extends AdsTestBase {

    @Test
    public void setUpAddsTheAdsViewOverThePlayerAndNoPlayerLeavesNone() {
        manager = new SHAdsManager(activity, url("/vast"), content, event -> events.add(event.getType()));
        assertSame(content.container, manager.adsLayout.getParent());
        // Attached at once but hidden until a break starts.
        assertEquals(View.GONE, manager.adsLayout.adContainer.getVisibility());

        // With no content player nothing is attached, and calls do nothing and send no event.
        SHAdsManager withoutPlayer = new SHAdsManager(activity, url("/vast"), null, event -> events.add(event.getType()));
        assertNull(withoutPlayer.getViewAds());
        withoutPlayer.requestAds();
        withoutPlayer.pauseAds();
        assertFalse(withoutPlayer.isPlayingAds());
        assertEquals(List.of(), events);
    }

    @Test
    public void requestAdsReportsWhatItFound() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        pages.put("/empty", vast());
        // An empty url gives only linkRequestEmpty.
        request("");
        assertEquals(List.of(linkRequestEmpty), events);
        // A 404, text that is not XML and a VAST with no Ad each give noAdsToShow; an inline VAST
        // gives gotAds.
        for (String value : new String[]{url("/missing"), "not xml", url("/empty"), vast(ad("a1", null))}) {
            events.clear();
            manager.setUrlRequest(value);
            manager.requestAds(false);
            manager.adsLayout.adThread.join();
            assertEquals(value, List.of(value.startsWith("<VAST") ? gotAds : noAdsToShow), events);
        }
    }

    @Test
    public void inlineVastPlaysEachAdThenGivesTheContentBackOnce() throws Exception {
        pages.put("/vast", vast(ad("a1", null), ad("a2", null)));
        request(url("/vast"));
        idle(100);
        assertEquals(List.of(gotAds, contentpauserequested, loaded), steps());
        assertEquals("Title a1", manager.adsLayout.titleText.getText().toString());
        assertEquals(View.VISIBLE, manager.adsLayout.titleText.getVisibility());
        assertEquals("1 of 2 Ads", manager.adsLayout.numberText.getText().toString());
        int paused = content.getCurentTime();
        // 11 s ends the first 10 s ad; the content stays paused through the break.
        idle(11000);
        assertEquals(paused, content.getCurentTime());
        assertEquals("Title a2", manager.adsLayout.titleText.getText().toString());
        assertEquals("2 of 2 Ads", manager.adsLayout.numberText.getText().toString());
        idle(11000);
        List<Object> oneAd = List.of(contentpauserequested, loaded, start, firstQuartile, midpoint, thirdQuartile, complete);
        List<Object> expected = new ArrayList<>(List.of(gotAds));
        expected.addAll(oneAd);
        expected.addAll(oneAd);
        // The content comes back once per break, not once per ad.
        expected.addAll(List.of(contentresumerequested, alladscompleted));
        assertEquals(expected, steps());
        assertEquals(View.GONE, manager.adsLayout.adContainer.getVisibility());
        // Both ads belong to the one "start" break.
        assertEquals(List.of("start"), manager.getListAdsShowed());
        int eventsSeen = events.size();
        // Nothing more is sent after the break ends.
        idle(5000);
        assertEquals(eventsSeen, events.size());
    }

    @Test
    public void vmapPlaysPreMidAndPostRollsAtTheirOffsets() throws Exception {
        // 40 s content, so the 00:00:40 break is its end and is listed as "end".
        content.duration = 40000;
        // fits.mp4 is expected: neither the smallest nor the largest file.
        pages.put("/pre", vast(ad("pre", null, mediaFile(160, 90, "/small.mp4"),
                mediaFile(1920, 1080, "/large.mp4"), mediaFile(1280, 720, "/fits.mp4"))));
        pages.put("/mid", vast(ad("mid", null)));
        pages.put("/post", vast(ad("post", null)));
        pages.put("/vmap", vmap("start", "/pre", "00:00:10", "/mid", "00:00:40", "/post"));
        request(url("/vmap"));
        idle(100);
        assertEquals("pre", manager.getAdsId());
        assertEquals(url("/fits.mp4"), manager.adsLayout.getAdUrl(manager.getCurrentAds()));
        // The pre-roll has ended and the content, back from 0, nears 10 s, so that break is ready
        // with its countdown shown.
        idle(16000);
        assertTrue(manager.isPrepareAds());
        assertEquals(View.VISIBLE, manager.adsLayout.beforeAdsLayout.getVisibility());
        assertEquals(adbreakready, steps().get(steps().size() - 1));
        // Past 10 s of content the mid-roll plays and the countdown hides.
        idle(6000);
        assertFalse(manager.isPrepareAds());
        assertEquals(View.GONE, manager.adsLayout.beforeAdsLayout.getVisibility());
        assertEquals("mid", manager.getAdsId());
        assertEquals("Title mid", manager.adsLayout.titleText.getText().toString());
        // Mid-roll, then the content to 40 s, then the post-roll.
        idle(51000);
        List<Object> played = List.of(start, firstQuartile, midpoint, thirdQuartile, complete);
        List<Object> expected = new ArrayList<>(List.of(gotAds, contentpauserequested, loaded));
        expected.addAll(played);
        expected.addAll(List.of(contentresumerequested, adbreakready));
        expected.addAll(played);
        // No adbreakready for the post-roll; it pauses the content itself.
        expected.addAll(List.of(contentresumerequested, contentpauserequested, loaded));
        expected.addAll(played);
        // No content resume after the post-roll: the content has ended.
        expected.add(alladscompleted);
        assertEquals(expected, steps());
        assertEquals(List.of("start", "00:00:10", "end"), manager.getMarkerShowAds());
        assertEquals(3, manager.getListAdsShowed().size());
    }

    @Test
    public void aBreakWhoseAdSourceFailsEndsAndLaterBreaksStillPlay() throws Exception {
        // The pre-roll source answers 404; that break ends and the 10 s mid-roll still plays.
        content.duration = 40000;
        pages.put("/mid", vast(ad("mid", null)));
        pages.put("/vmap", vmap("start", "/missing", "00:00:10", "/mid"));
        request(url("/vmap"));
        idle(17000);
        assertEquals("mid", manager.getAdsId());
        assertTrue(manager.isPlayingAds());
    }

    @Test
    public void skipCountsDownThenEndsTheBreakOrOnlyTheAd() throws Exception {
        pages.put("/vast", vast(ad("a1", "00:00:03"), ad("a2", null), ad("a3", null)));
        request(url("/vast"));
        // 1.1 s into a 3 s skipoffset the button shows 2 and is disabled.
        idle(1100);
        assertEquals(activity.getString(R.string.string_can_skip_after) + " 2", manager.adsLayout.skipText.getText().toString());
        assertFalse(manager.adsLayout.skipText.isEnabled());
        idle(2000);
        assertEquals(activity.getString(R.string.string_skipable), manager.adsLayout.skipText.getText().toString());
        assertTrue(manager.adsLayout.skipText.isEnabled());

        // With skip all off a skip ends only this ad; a2 has no skipoffset and counts down from 5.
        manager.setSkipAllAds(false);
        manager.adsLayout.skipText.performClick();
        idle(2100);
        assertEquals("a2", manager.getAdsId());
        assertEquals(activity.getString(R.string.string_can_skip_after) + " 5", manager.adsLayout.skipText.getText().toString());

        // With skip all on the rest of the break is dropped, so only two ads were loaded.
        manager.setSkipAllAds(true);
        manager.skipAds();
        idle(1100);
        assertEquals(List.of(skipped, contentresumerequested, alladscompleted),
                steps().subList(steps().size() - 3, steps().size()));
        assertEquals(2, steps().stream().filter(type -> type == loaded).count());
    }

    @Test
    public void muteSilencesTheAdAndSwapsTheIcon() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        request(url("/vast"));
        idle(100);
        manager.setMuteAds(true);
        assertEquals(0f, manager.getVolumeAds(), 0);
        assertEquals(R.drawable.icon_mute, shadowOf(manager.adsLayout.muteIcon.getDrawable()).getCreatedFromResId());
        manager.adsLayout.muteIcon.performClick();
        assertEquals(0.8f, manager.getVolumeAds(), 0);
        assertEquals(R.drawable.icon_unmute, shadowOf(manager.adsLayout.muteIcon.getDrawable()).getCreatedFromResId());
        // setVolumeAds resets the ad to the content's 0.8, whatever the ad player had.
        manager.adsLayout.player.setVolume(0.3f);
        manager.setVolumeAds();
        assertEquals(0.8f, manager.getVolumeAds(), 0);
        // The first three steps are gotAds, contentpauserequested and loaded.
        assertEquals(List.of(mute, unmute), steps().subList(3, 5));
    }

    @Test
    public void learnMoreOpensTheClickThrough() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        request(url("/vast"));
        idle(100);
        manager.adsLayout.learnMoreText.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a1", opened.getDataString());
        assertEquals(clicked, events.get(events.size() - 1));
    }

    @Test
    public void pauseHoldsTheAdUntilResume() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        request(url("/vast"));
        idle(2100);
        manager.pauseAds();
        // Ad time is in whole seconds: 5 s of play adds 5.
        int position = manager.getCurrentTimeAds();
        int progressEvents = events.size();
        idle(5000);
        assertEquals(position, manager.getCurrentTimeAds());
        // Only pause follows the last progress tick before pausing.
        assertEquals(List.of(pause), events.subList(progressEvents - 1, events.size()));
        manager.resumeAds();
        idle(5000);
        assertEquals(position + 5, manager.getCurrentTimeAds());
        assertTrue(events.contains(resume));
        idle(5000);
        // 2.1 + 5 + 5 s of play pass the 10 s ad, so the break ends.
        assertEquals(alladscompleted, events.get(events.size() - 1));
    }

    @Test
    public void seekOverAMidRollPlaysIt() throws Exception {
        pages.put("/mid", vast(ad("mid", null)));
        pages.put("/vmap", vmap("00:00:20", "/mid", "00:00:50", "/mid"));
        request(url("/vmap"));
        idle(1000);
        // The content jumps from about 1 s to 40 s over the 20 s break; that break plays though
        // the 50 s one is still ahead.
        content.seekTo(40000);
        manager.seekVideo(1000);
        idle(1100);
        assertEquals("00:00:20", manager.getType());
        assertEquals(contentpauserequested, steps().get(1));
    }

    @Test
    public void theAppReadsTheAdState() throws Exception {
        pages.put("/vast", vast(ad("a1", null), ad("a2", null)));
        request(url("/vast"));
        // 3.1 s into a 10 s ad: time 3, progress 30.
        idle(3100);
        assertEquals("start", manager.getType());
        assertEquals("a1", manager.getAdsId());
        assertEquals("Title a1", manager.getCurrentAds().getAdsTitles());
        assertEquals("10", manager.getDurationAds());
        assertEquals(3, manager.getCurrentTimeAds());
        assertEquals(30, manager.getProgressAds());
        assertTrue(manager.isPlayingAds());
        assertFalse(manager.isPrepareAds());
        assertSame(manager.adsLayout, manager.getViewAds());
        assertEquals(List.of("start"), manager.getMarkerShowAds());
        assertEquals(List.of("start"), manager.getListAdsShowed());
    }

    @Test
    public void timeOffsetDefaultPlaysAnInlineBreakAsAMidRoll() throws Exception {
        request("");
        manager.setUrlRequest(vast(ad("a1", null)));
        // 20 s gives the marker 00:00:20; the break then waits like a mid-roll.
        manager.setTimeOffsetDefault(20);
        manager.requestAds();
        manager.adsLayout.adThread.join();
        assertEquals(List.of("00:00:20"), manager.getMarkerShowAds());
        idle(16000);
        assertTrue(manager.isPrepareAds());
        idle(6000);
        assertEquals("00:00:20", manager.getType());
        assertTrue(manager.isPlayingAds());
    }

    @Test
    public void switchTargetViewMovesTheViewAndTheVideoSurface() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        request(url("/vast"));
        idle(100);
        TextureView oldSurface = manager.adsLayout.videoView;
        FrameLayout fullScreen = new FrameLayout(activity);
        activity.setContentView(fullScreen);
        manager.switchTargetView(fullScreen);
        assertSame(fullScreen, manager.adsLayout.getParent());
        // A new surface sits in the ad container; the old one is detached and its listener
        // removed.
        assertSame(manager.adsLayout.adContainer, manager.adsLayout.videoView.getParent());
        assertNull(oldSurface.getParent());
        assertNull(oldSurface.getSurfaceTextureListener());
        assertNotNull(manager.adsLayout.videoView.getSurfaceTextureListener());
    }

    @Test
    public void releaseClearsTheAdsAndAFreshRequestPlaysThemAgain() throws Exception {
        pages.put("/vast", vast(ad("a1", null)));
        request(url("/vast"));
        idle(1100);
        manager.releaseAds();
        assertFalse(manager.isPlayingAds());
        assertEquals(List.of(), manager.getMarkerShowAds());
        assertEquals(View.GONE, manager.adsLayout.adContainer.getVisibility());
        manager.requestAds();
        manager.adsLayout.adThread.join();
        idle(100);
        assertTrue(manager.isPlayingAds());
        // After release a fresh request runs from the start, so gotAds comes twice.
        assertEquals(List.of(gotAds, contentpauserequested, loaded, start, gotAds, contentpauserequested, loaded), steps());
    }

    @Test
    public void aPlaybackErrorMovesOnToTheNextAdOrEndsTheBreak() throws Exception {
        pages.put("/vast", vast(ad("a1", null), ad("a2", null)));
        request(url("/vast"));
        idle(100);
        // Before start: the error moves on to a2 with no start for a1.
        manager.adsLayout.playerListener.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        idle(1100);
        assertEquals("a2", manager.getAdsId());
        int before = events.size();
        idle(3000);
        // a2 plays: one progress tick per second.
        assertEquals(3, events.subList(before, events.size()).stream().filter(type -> type == adprogress).count());
        manager.adsLayout.playerListener.onPlayerError(ExoPlaybackException.createForSource(new IOException("gone")));
        idle(1100);
        // An error on the last ad ends the break: content resumes, then alladscompleted.
        assertEquals(List.of(gotAds, contentpauserequested, loaded, playError, contentpauserequested, loaded,
                start, firstQuartile, contentresumerequested, playError, alladscompleted), steps());
    }
}
