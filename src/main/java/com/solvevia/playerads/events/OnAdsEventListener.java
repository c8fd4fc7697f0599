package com.solvevia.playerads.events;

/**
 * Implemented by the app. Events come from the main thread and from the ad request thread.
 */
public interface OnAdsEventListener {

    /**
     * Touch views only after posting to the main thread.
     */
    void onAdsEventListener(AdsEvent event);
}
