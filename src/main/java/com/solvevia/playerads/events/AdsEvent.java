/*
 * Defines what the ad layer hands to the app's listener: each event carries one type from the enum
 * below and the ad model that the step concerns.
 */
package com.solvevia.playerads.events;

import com.solvevia.playerads.models.AdsModel;

/**
 * One step of an ad break, as reported to the app's OnAdsEventListener.
 */
public interface AdsEvent {

    AdsEventType getType();

    AdsModel getAds();

    enum AdsEventType {
        loadError,
        linkRequestEmpty,
        creativeView,
        gotAds,
        noAdsToShow,
        adbreakready,
        adbuffering,
        loaded,
        contentpauserequested,
        start,
        firstQuartile,
        midpoint,
        thirdQuartile,
        adprogress,
        complete,
        contentresumerequested,
        alladscompleted,
        skipped,
        mute,
        unmute,
        clicked,
        pause,
        resume,
        playError
    }
}
