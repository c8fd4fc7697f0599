/*
 * Declares the calls an app makes to drive ads over its content player: set the request url or
 * XML, request and then play, pause, resume, skip or release the ads, and read the state and
 * timing of the ad that is showing. Events for each step go to the listener set through
 * setOnAdsEventListener.
 */
package com.solvevia.playerads.manager;

import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;

import java.util.List;

/**
 * The calls an app makes to play ads over its content player.
 */
public interface ISHAdsManager {

    void setUrlRequest(String url);

    void switchTargetView(FrameLayout adsContainer);

    void requestAds();

    void requestAds(boolean release);

    void resumeAds();

    void pauseAds();

    void setSkipAllAds(boolean allowed);

    void skipAds();

    void releaseAds();

    List<String> getMarkerShowAds();

    List<String> getListAdsShowed();

    void setPlayMultiAds(boolean show);

    int getTimeOffsetDefault();

    void setTimeOffsetDefault(int offset);

    String getType();

    /**
     * The tests expect whole seconds of the current ad's Duration as text, such as "90" for
     * 00:01:30, and "0" for a duration not in HH:MM:SS form, such as "1:30".
     */
    String getDurationAds();

    int getCurrentTimeAds();

    int getProgressAds();

    String getAdsId();

    float getVolumeAds();

    void setVolumeAds();

    RelativeLayout getViewAds();

    AdsModel getCurrentAds();

    void seekVideo(int time);

    boolean isPlayingAds();

    boolean isPrepareAds();

    void setOnAdsEventListener(OnAdsEventListener listener);

    void setMuteAds(boolean muted);
}
