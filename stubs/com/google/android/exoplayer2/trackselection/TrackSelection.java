package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9's TrackSelection: the stand-in player has a single track.
 */
public interface TrackSelection {

    interface Factory {
    }
}
