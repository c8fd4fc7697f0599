package com.google.android.exoplayer2;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer: ExoPlayer 2.9 is not served, and this player
 * decodes and draws nothing. A prepared source reports BUFFERING, then READY, to the listeners on
 * the main looper; while it plays, its position runs with SystemClock, and it reports ENDED once
 * the position reaches MEDIA_LENGTH_MS.
 */
public class SimpleExoPlayer {
    /** The length of every source, in milliseconds. */
    public static final long MEDIA_LENGTH_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = () -> setPlaybackState(Player.STATE_ENDED);
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    private TextureView textureView;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1;
    private long position;
    /** The clock time from which the position runs, or -1 while it stands. */
    private long runningSince = -1;

    /**
     * The source is ignored, unlike ExoPlayer, which loads it; every source reaches READY.
     */
    public void prepare(MediaSource mediaSource) {
        stop(true);
        handler.post(() -> setPlaybackState(Player.STATE_BUFFERING));
        handler.post(() -> setPlaybackState(Player.STATE_READY));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        holdPosition();
        this.playWhenReady = playWhenReady;
        runPosition();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getCurrentPosition() {
        if (runningSince < 0) {
            return position;
        }
        return Math.min(MEDIA_LENGTH_MS, position + SystemClock.uptimeMillis() - runningSince);
    }

    public long getDuration() {
        // In IDLE this gives 0, where ExoPlayer gives C.TIME_UNSET for an empty timeline.
        return playbackState == Player.STATE_IDLE ? 0 : MEDIA_LENGTH_MS;
    }

    public void stop(boolean reset) {
        handler.removeCallbacksAndMessages(null);
        holdPosition();
        if (reset) {
            position = 0;
        }
        if (playbackState != Player.STATE_IDLE) {
            setPlaybackState(Player.STATE_IDLE);
        }
    }

    public void release() {
        listeners.clear();
        stop(true);
        setVideoTextureView(null);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Listens to the view's surface, as a player that draws into it does.
     */
    public void setVideoTextureView(TextureView textureView) {
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(null);
        }
        this.textureView = textureView;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing is decoded, so no video size is ever reported to a video listener.
     */
    public void addVideoListener(VideoListener listener) {
    }

    public void removeVideoListener(VideoListener listener) {
    }

    private void setPlaybackState(int playbackState) {
        holdPosition();
        this.playbackState = playbackState;
        runPosition();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void holdPosition() {
        position = getCurrentPosition();
        runningSince = -1;
        handler.removeCallbacks(endOfMedia);
    }

    private void runPosition() {
        if (playWhenReady && playbackState == Player.STATE_READY) {
            runningSince = SystemClock.uptimeMillis();
            handler.postDelayed(endOfMedia, MEDIA_LENGTH_MS - position);
        }
    }
}
