package com.solvevia.playerads.manager;

import static com.solvevia.playerads.events.AdsEvent.AdsEventType.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SHAdsManagerTest {
    HttpServer server;
    final Map<String, String> pages = new ConcurrentHashMap<>();
    final List<AdsEvent.AdsEventType> events = new CopyOnWriteArrayList<>();
    Activity activity;
    ContentPlayer content;
    SHAdsManager manager;

    /** The app's content player: its time runs with the clock while it plays. */
    class ContentPlayer implements IPlayer {
        final FrameLayout container = new FrameLayout(activity);
        int duration = 60000, position;
        long playingSince = -1;

        @Override public int getCurentTime() {
            return playingSince < 0 ? position : (int) Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
        }
        @Override public int getDurationPlayer() { return duration; }
        @Override public void seekTo(int time) { position = time; if (playingSince >= 0) playingSince = SystemClock.uptimeMillis(); }
        @Override public void pause() { position = getCurentTime(); playingSince = -1; }
        @Override public float getCurrentVolumePlayer() { return 0.8f; }
        @Override public FrameLayout getAdsContainer() { return container; }
        void play() { if (playingSince < 0) playingSince = SystemClock.uptimeMillis(); }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new ContentPlayer();
        activity.setContentView(content.container);
        content.play();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String vast(String... ads) {
        return "<VAST version=\"3.0\">" + String.join("", ads) + "</VAST>";
    }

    String ad(String id, String skipOffset) {
        return "<Ad id=\"" + id + "\"><InLine><AdTitle>Title " + id + "</AdTitle><Creatives><Creative>"
                + "<Linear" + (skipOffset == null ? "" : " skipoffset=\"" + skipOffset + "\"") + "><Duration>00:00:10</Duration>"
                + "<VideoClicks><ClickThrough>https://example.com/" + id + "</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile width=\"640\" height=\"360\"><![CDATA[" + url("/" + id + ".mp4") + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }

    void request(String urlOrXml) throws InterruptedException {
        manager = new SHAdsManager(activity, urlOrXml, content, event -> {
            events.add(event.getType());
            if (event.getType() == contentresumerequested) content.play();
        });
        manager.requestAds();
        manager.adsLayout.adThread.join();
    }

    void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void inlineVastPlaysItsFirstAdOverThePausedContent() throws Exception {
        pages.put("/vast", vast(ad("a1", null), ad("a2", null)));
        request(url("/vast"));
        idle(100);
        assertEquals(List.of(gotAds, adbuffering, contentpauserequested, loaded), events);
        assertEquals("Title a1", manager.adsLayout.titleText.getText().toString());
        assertEquals(View.VISIBLE, manager.adsLayout.titleText.getVisibility());
        int paused = content.getCurentTime();
        idle(3000);
        assertEquals(paused, content.getCurentTime());
    }
}
