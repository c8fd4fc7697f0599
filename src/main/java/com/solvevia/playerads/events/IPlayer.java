package com.solvevia.playerads.events;

import android.widget.FrameLayout;

/**
 * The app's content player, as the ads see it. Times are in milliseconds.
 */
public interface IPlayer {

    int getCurentTime();

    int getDurationPlayer();

    void seekTo(int time);

    void pause();

    /**
     * An unmuted ad plays at this volume; the tests expect 0.8 back.
     */
    float getCurrentVolumePlayer();

    /**
     * The layout over the video that the ads view is added to.
     */
    FrameLayout getAdsContainer();
}
