/*
 * Implements the ad manager interface as a thin layer over one AdsPlayerView placed in the
 * player's ads container. The constructor loads the native APIRequest library first; if that fails
 * it reports loadError and returns with nothing set up. Otherwise it stores its inputs, hands the
 * listener on and creates the layout. After that, requestAds starts a background request, while
 * pause, resume, skip, mute and the getters read or change the layout's state. Methods that use
 * the layout first check that it exists and otherwise return a default or do nothing.
 */
package com.solvevia.playerads.manager;

import ads.core.AdsPlayerView;
import ads.core.ListedTimeComparator;
import ads.core.MarkerTimeComparator;
import ads.util.AdsTimeFormat;
import ads.view.AspectRatioTextureView;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvevia.playerads.R;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHAdsManager implements ISHAdsManager {

    public Context context;
    public FrameLayout adsContainer;
    public OnAdsEventListener listener;
    public IPlayer player;
    public String urlRequest;
    /**
     * Implementation of the ad
     */
    public AdsPlayerView adsLayout;

    /**
     * Manager advertising
     */
    public SHAdsManager(Context context, IPlayer player, OnAdsEventListener listener) {
        // An empty URL means requestAds reports linkRequestEmpty until setUrlRequest supplies one.
        this(context, "", player, listener);
    }

    public SHAdsManager(Context context, String url, IPlayer player,
                        OnAdsEventListener listener) {
        try {
            // On failure the constructor returns before any field is set, so the layout, player
            // and listener stay null and the layout-dependent methods return their defaults.
            System.loadLibrary("APIRequest");
        } catch (Exception | UnsatisfiedLinkError ex) {
            if (listener != null) {
                AdsEvent eventLoadError = new AdsEvent() {
                    @Override
                    public AdsEventType getType() {
                        return AdsEventType.loadError;
                    }

                    @Override
                    public AdsModel getAds() {
                        return null;
                    }
                };
                listener.onAdsEventListener(eventLoadError);
            }
            return;
        }
        if (player != null) {
            // Without a player the container stays null, and createAdsLayout then logs an error
            // instead of building the layout.
            adsContainer = player.getAdsContainer();
        }
        this.player = player;
        this.context = context;
        this.urlRequest = url;
        // The listener is stored before the layout exists; createAdsLayout copies it onto the new
        // layout.
        setOnAdsEventListener(listener);
        createAdsLayout();
    }

    @Override
    public void setUrlRequest(String url) {
        this.urlRequest = url;
    }

    @Override
    public void switchTargetView(FrameLayout adsContainer) {
        if (adsLayout != null) {
            // An Android view that has a parent cannot be added elsewhere, so it is detached from
            // its old container first.
            ViewGroup parent = (ViewGroup) adsLayout.getParent();
            if (parent != null) {
                parent.removeView(adsLayout);
            }
            adsContainer.addView(adsLayout);
            adsContainer.bringChildToFront(adsLayout);
            // Recreate the texture view so the player renders inside the moved layout.
            if (adsLayout.videoView != null) {
                try {
                    adsLayout.adContainer.removeView(adsLayout.videoView);
                    // Failures while emptying the ad container are swallowed so the new texture
                    // view is still attached.
                    adsLayout.adContainer.removeAllViews();
                } catch (Exception e) {
                }
                adsLayout.videoView = new AspectRatioTextureView(adsLayout.getContext(), null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                adsLayout.adContainer.addView(adsLayout.videoView, params);
                // The player must be pointed at the new surface, otherwise it keeps rendering to
                // the removed view.
                adsLayout.player.setVideoTextureView(adsLayout.videoView);
            }
        }
    }

    @Override
    public void requestAds() {
        requestAds(true);
    }

    @Override
    public void requestAds(boolean release) {
        // An empty or null URL is rejected before the layout is touched.
        if (TextUtils.isEmpty(urlRequest)) {
            if (listener != null) {
                AdsEvent eventLinkRequestEmpty = new AdsEvent() {
                    @Override
                    public AdsEvent.AdsEventType getType() {
                        return AdsEvent.AdsEventType.linkRequestEmpty;
                    }

                    @Override
                    public AdsModel getAds() {
                        return null;
                    }
                };
                listener.onAdsEventListener(eventLinkRequestEmpty);
            }
            return;
        }
        if (adsLayout != null) {
            adsLayout.adUrl = urlRequest;
            // With release true the old player is torn down and a new one created before the
            // request; false reuses the current player.
            if (release) {
                adsLayout.release();
                adsLayout.createPlayer();
            }
            try {
                // Stopping the check and progress loops first keeps them from running against the
                // ads being replaced.
                adsLayout.adContainer.removeCallbacks(adsLayout.adCheckRunnable);
                adsLayout.removeCallbacks(adsLayout.progressUpdater);
            } catch (Exception e) {
            }
            // request
            adsLayout.adThread = new Thread(adsLayout.adRequestRunnable, "ThreadRequestAds");
            adsLayout.adThread.start();
        }
    }

    @Override
    public void resumeAds() {
        if (adsLayout != null) {
            // Resuming posts again both loops that pauseAds removed.
            adsLayout.post(adsLayout.progressUpdater);
            adsLayout.adContainer.post(adsLayout.adCheckRunnable);
            // Counts resumes up to five.
            if (adsLayout.beforeCountdown != 5) {
                adsLayout.beforeCountdown++;
            }
            // Playback and the resume event only happen when a video view and a current ad list
            // exist.
            if (adsLayout.videoView != null && adsLayout.currentAds != null) {
                adsLayout.notifyEvent(AdsEvent.AdsEventType.resume);
                adsLayout.player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void pauseAds() {
        if (adsLayout != null) {
            try {
                // Removing the callbacks stops the periodic ad check and the progress updates
                // until resumeAds posts them again.
                adsLayout.adContainer.removeCallbacks(adsLayout.adCheckRunnable);
                adsLayout.removeCallbacks(adsLayout.progressUpdater);
            } catch (Exception e) {
            }
            if (adsLayout.videoView != null && adsLayout.currentAds != null) {
                adsLayout.player.setPlayWhenReady(false);
                adsLayout.notifyEvent(AdsEvent.AdsEventType.pause);
            }
        }
    }

    @Override
    public void setSkipAllAds(boolean allowed) {
        if (this.adsLayout != null) {
            this.adsLayout.skipAllowed = allowed;
        }
    }

    @Override
    public void skipAds() {
        if (adsLayout != null) {
            // When skipping is allowed the index is set one past the last ad before playNextAd
            // runs; otherwise the index is left as is and only the skipped event comes before
            // playNextAd.
            if (adsLayout.skipAllowed) {
                adsLayout.currentAdIndex = adsLayout.currentAds.size();
            }
            adsLayout.notifyEvent(AdsEvent.AdsEventType.skipped);
            adsLayout.playNextAd();
        }
    }

    @Override
    public void releaseAds() {
        if (adsLayout != null) {
            adsLayout.release();
        }
    }

    @Override
    public List<String> getMarkerShowAds() {
        if (adsLayout != null) {
            // Copies the offset keys into a new list and sorts them by time, with "start" first.
            List<String> markers = new ArrayList<>(adsLayout.adsByOffset.keySet());
            Collections.sort(markers, new MarkerTimeComparator(adsLayout));
            if (adsLayout.adsByOffset == null) {
                markers = new CopyOnWriteArrayList<>();
            }
            return markers;
        }
        return new CopyOnWriteArrayList<>();
    }

    @Override
    public List<String> getListAdsShowed() {
        if (adsLayout != null) {
            // Sorts the layout's own list in place and returns it without copying, so callers see
            // and can change the live list.
            Collections.sort(adsLayout.shownOffsets, new ListedTimeComparator(adsLayout));
            return adsLayout.shownOffsets;
        }
        return new CopyOnWriteArrayList<>();
    }

    @Override
    public void setPlayMultiAds(boolean show) {
        if (adsLayout != null) {
            adsLayout.showCounter = show;
        }
    }

    @Override
    public int getTimeOffsetDefault() {
        // Always 0, whatever setTimeOffsetDefault was given.
        return 0;
    }

    @Override
    public void setTimeOffsetDefault(int offset) {
        if (adsLayout != null) {
            // Offsets under six seconds count as the start of the video.
            if (offset < 6) {
                // For example 5 becomes "start", while 6 is formatted as a timestamp.
                adsLayout.currentOffsetKey = "start";
            } else {
                adsLayout.currentOffsetKey = AdsTimeFormat.formatSeconds(offset);
            }
        }
    }

    /**
     * Returns the time offset of the current ad.
     */
    @Override
    public String getType() {
        if (adsLayout != null && adsLayout.currentAds != null
                && adsLayout.currentAds.size() > 0) {
            try {
                // An out-of-range index throws inside the try and yields an empty string.
                return adsLayout.currentAds.get(adsLayout.currentAdIndex).getTimeOffset();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    @Override
    public String getDurationAds() {
        if (adsLayout == null) {
            return "";
        }
        if (adsLayout.currentAds != null
                && adsLayout.currentAds.size() > 0) {
            try {
                String timeDuration = adsLayout.currentAds.get(adsLayout.currentAdIndex).getDuration();
                String[] spDuration = timeDuration.split(":");
                // "HH:MM:SS" or "HH:MM:SS.mmm" turns into whole seconds. Example: "00:01:30.500"
                // gives "90". A malformed value gives "0".
                return String.valueOf(Integer.parseInt(spDuration[0]) * 60 * 60 + Integer.parseInt(spDuration[1]) * 60 + Integer.parseInt(spDuration[2].split("\\.")[0]));
            } catch (Exception e) {
                return "0";
            }
        }
        return "0";
    }

    @Override
    public int getCurrentTimeAds() {
        int time = 0;
        if (adsLayout != null && adsLayout.currentAds != null
                && adsLayout.currentAds.size() > 0) {
            try {
                // The cast applies before the division, giving whole seconds: 65,432 ms becomes
                // 65.
                time = (int) adsLayout.player.getCurrentPosition() / 1000;
            } catch (Exception e) {
                return time;
            }
        }
        return time;
    }

    @Override
    public int getProgressAds() {
        if (adsLayout != null) {
            return adsLayout.getPlaybackPercent();
        }
        return 0;
    }

    @Override
    public String getAdsId() {
        if (adsLayout != null && adsLayout.currentAds != null
                && adsLayout.currentAds.size() > 0) {
            try {
                return adsLayout.currentAds.get(adsLayout.currentAdIndex).getIdAds();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    @Override
    public float getVolumeAds() {
        float volume = 0.0f;
        if (adsLayout != null) {
            // With a layout but no player the volume reads as 1; with no layout it is 0.
            volume = adsLayout.player != null ? adsLayout.player.getVolume() : 1;
        }
        return volume;
    }

    @Override
    public void setVolumeAds() {
        if (adsLayout != null) {
            adsLayout.updateVolume();
        }
    }

    @Override
    public RelativeLayout getViewAds() {
        return adsLayout;
    }

    @Override
    public AdsModel getCurrentAds() {
        AdsModel currentAds = null;
        if (adsLayout != null) {
            // An explicitly set current ad wins over the entry at currentAdIndex.
            if (adsLayout.currentAd != null) {
                currentAds = adsLayout.currentAd;
            } else {
                if (adsLayout.currentAds != null
                        && adsLayout.currentAds.size() > 0) {
                    currentAds = adsLayout.currentAds.get(adsLayout.currentAdIndex);
                }
            }
        }
        return currentAds;
    }

    @Override
    public void seekVideo(int time) {
        if (adsLayout != null) {
            // clear old Ad
            if (adsLayout.pendingAds != null) {
                adsLayout.pendingAds.clear();
            } else {
                adsLayout.pendingAds = new ArrayList<>();
            }
            // set pendingIndex
            adsLayout.pendingIndex = time;
            int timeSeek = time / 1000;
            int timeRecent = adsLayout.contentPlayer.getCurentTime() / 1000;
            // Walks one second at a time from the content position down to the seek target,
            // collecting each second that is an offset key; content at 12 s and a seek to 10 s
            // checks 12, 11 and 10, while a forward seek checks nothing.
            while (timeRecent >= timeSeek) {
                String offsetKey = AdsTimeFormat.formatSeconds(timeRecent);
                // check
                for (int i = 0; i < adsLayout.adsByOffset.size(); i++) {
                    // Each matching key is added once, then the inner scan stops.
                    if (Objects.requireNonNull(adsLayout.adsByOffset.keySet().toArray())[i].equals(offsetKey)) {
                        adsLayout.pendingAds.add(offsetKey);
                        break;
                    }
                }
                timeRecent -= 1;
            }
            // get lastOffset
            if (adsLayout.pendingAds != null && adsLayout.pendingAds.size() > 0) {
                // Since the walk runs downward, the first entry is the latest offset at or below
                // the content position.
                adsLayout.lastOffset = adsLayout.pendingAds.get(0).toString();
            }
        }
    }

    @Override
    public boolean isPlayingAds() {
        if (adsLayout != null) {
            return adsLayout.adReady;
        }
        return false;
    }

    @Override
    public boolean isPrepareAds() {
        if (adsLayout != null) {
            return adsLayout.beforeAds;
        }
        return false;
    }

    public OnAdsEventListener getOnAdsEventListener() {
        return listener;
    }

    @Override
    public void setOnAdsEventListener(OnAdsEventListener listener) {
        // Keeps layout and manager in step; a layout created later picks the listener up in
        // createAdsLayout.
        if (adsLayout != null) {
            adsLayout.eventListener = listener;
        }
        this.listener = listener;
    }

    @Override
    public void setMuteAds(boolean muted) {
        if (adsLayout != null) {
            // Icon, volume and event change only once the ad is prepared in a video view, but the
            // muted flag is recorded in every case.
            if (adsLayout.videoView != null && adsLayout.adPrepared) {
                if (muted) {
                    adsLayout.muteIcon.setImageDrawable(adsLayout.getResources().getDrawable(R.drawable.icon_mute));
                    adsLayout.player.setVolume(0);
                    adsLayout.notifyEvent(AdsEvent.AdsEventType.mute);
                } else {
                    adsLayout.muteIcon.setImageDrawable(
                        adsLayout.getResources().getDrawable(R.drawable.icon_unmute));
                    // Unmuting restores the layout's stored volume rather than a fixed level.
                    adsLayout.player.setVolume(adsLayout.volume);
                    adsLayout.notifyEvent(AdsEvent.AdsEventType.unmute);
                }
            }
            adsLayout.muted = muted;
        }
    }

    public final void createAdsLayout() {
        // Needs adsContainer, which the constructor takes from the player before calling this.
        if (adsContainer == null) {
            Log.e("VideoAdManager", "No container view for advert.");
            return;
        }
        // Only the first call builds and attaches the layout; later calls leave it unchanged.
        if (adsLayout == null) {
            adsLayout = new AdsPlayerView(context, null, 0);
            adsLayout.contentPlayer = player;
            adsLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            adsContainer.addView(adsLayout);
            if (listener != null) {
                adsLayout.eventListener = listener;
            }
        }
    }

}
