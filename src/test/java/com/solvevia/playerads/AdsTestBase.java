/*
 * Gives each Robolectric test an Activity whose content view is the app's ad container, a content
 * player whose clock runs with SystemClock, a listener that records event types, and a local HTTP
 * server for XML pages. A test puts bodies in pages by path, builds VAST and VMAP text with vast,
 * ad, mediaFile and vmap, and calls request, which waits for the ad request thread. idle then
 * moves the paused frame clock and main looper forward, and steps gives the events without the
 * ticks. The server is started before each test and stopped after it.
 */
package com.solvevia.playerads;

import static com.solvevia.playerads.events.AdsEvent.AdsEventType.adbuffering;
import static com.solvevia.playerads.events.AdsEvent.AdsEventType.adprogress;
import static com.solvevia.playerads.events.AdsEvent.AdsEventType.contentresumerequested;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.manager.SHAdsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * An Activity holding the app's container, the app's content player and event listener, and a
 * local HTTP server for the VAST and VMAP documents that a test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
    /**
     * Path to body; a path with no entry is served as 404 with no body.
     */
    protected final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Written from the main thread and the ad request thread, hence a list that is safe to add to
     * from both.
     */
    protected final List<AdsEvent.AdsEventType> events = new CopyOnWriteArrayList<>();
    protected HttpServer server;
    protected Activity activity;
    protected ContentPlayer content;
    protected SHAdsManager manager;

    /** The app's content player: its time runs with the clock while it plays. */
    protected class ContentPlayer implements IPlayer {
        public final FrameLayout container = new FrameLayout(activity);
        public int duration = 60000;
        private int position;
        /**
         * Uptime at which playback last started from position, or -1 while paused.
         */
        private long playingSince = -1;

        @Override
        public int getCurentTime() {
            // Example: position 5000, playing since uptime 1000, now 3000 gives 7000, capped at
            // duration.
            return playingSince < 0 ? position : (int) Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
        }

        @Override
        public int getDurationPlayer() {
            return duration;
        }

        @Override
        public void seekTo(int time) {
            // Restarting the clock from now keeps the time already played from being added to the
            // new position.
            position = time;
            if (playingSince >= 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void pause() {
            // Freezes the running time into position before stopping the clock.
            position = getCurentTime();
            playingSince = -1;
        }

        @Override
        public float getCurrentVolumePlayer() {
            return 0.8f;
        }

        @Override
        public FrameLayout getAdsContainer() {
            return container;
        }

        /**
         * A second call while playing keeps the old start, so no time is lost or counted twice.
         */
        public void play() {
            if (playingSince < 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }
    }

    @Before
    public void setUpHost() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; a 200 gives the exact byte length.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Frames come only as the test moves the clock, so animations do not run time on.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new ContentPlayer();
        // Attaching the container to the Activity lets views added to it be measured and laid out.
        activity.setContentView(content.container);
        // The content starts playing, so its time runs with the clock until a break pauses it.
        content.play();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected static String vast(String... ads) {
        return "<VAST version=\"3.0\">" + String.join("", ads) + "</VAST>";
    }

    /** A linear ad with one 640x360 media file, or with the given MediaFile elements. */
    protected String ad(String id, String skipOffset, String... mediaFiles) {
        String files = mediaFiles.length > 0 ? String.join("", mediaFiles)
                : mediaFile(640, 360, "/" + id + ".mp4");
        return "<Ad id=\"" + id + "\"><InLine><AdTitle>Title " + id + "</AdTitle><Creatives><Creative>"
                + "<Linear" + (skipOffset == null ? "" : " skipoffset=\"" + skipOffset + "\"") + ">"
                + "<Duration>00:00:10</Duration><VideoClicks><ClickThrough>https://example.com/" + id
                + "</ClickThrough></VideoClicks><MediaFiles>" + files + "</MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    protected String mediaFile(int width, int height, String path) {
        // The url sits in CDATA between line breaks, so the reader must strip the surrounding
        // whitespace to get it.
        return "<MediaFile width=\"" + width + "\" height=\"" + height + "\">\n<![CDATA[" + url(path) + "]]>\n</MediaFile>";
    }

    /** A VMAP whose breaks, given as offset and path pairs, fetch their VAST from this server. */
    protected String vmap(String... offsetsAndPaths) {
        StringBuilder breaks = new StringBuilder();
        // Arguments come in offset and path pairs; an odd count would read past the end at i + 1.
        for (int i = 0; i < offsetsAndPaths.length; i += 2) {
            breaks.append("<vmap:AdBreak timeOffset=\"").append(offsetsAndPaths[i]).append("\" breakType=\"linear\">")
                    .append("<vmap:AdSource><vmap:AdTagURI templateType=\"vast3\"><![CDATA[")
                    .append(url(offsetsAndPaths[i + 1])).append("]]></vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>");
        }
        return "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">" + breaks + "</vmap:VMAP>";
    }

    protected void request(String urlOrXml) throws InterruptedException {
        // Resumes the content on contentresumerequested, as an app's listener would.
        manager = new SHAdsManager(activity, urlOrXml, content, event -> {
            events.add(event.getType());
            if (event.getType() == contentresumerequested) {
                content.play();
            }
        });
        manager.requestAds();
        // Waiting for the request thread lets the test check the fetched ads; no thread means
        // nothing to wait for.
        if (manager.adsLayout.adThread != null) {
            manager.adsLayout.adThread.join();
        }
    }

    /** Runs the main looper for the given time, in steps so that each frame comes on time. */
    protected void idle(long millis) {
        // Moves in 10 ms steps and rounds up, so 25 ms runs three steps, 30 ms in all.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The events so far, without the buffering and progress ticks. */
    protected List<AdsEvent.AdsEventType> steps() {
        List<AdsEvent.AdsEventType> steps = new ArrayList<>(events);
        // Buffering and progress ticks depend on timing, so they are left out to keep the expected
        // list fixed.
        steps.removeIf(type -> type == adbuffering || type == adprogress);
        return steps;
    }
}
