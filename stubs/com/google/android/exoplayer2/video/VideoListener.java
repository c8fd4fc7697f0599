package com.google.android.exoplayer2.video;

/**
 * Stand-in for ExoPlayer 2.9's VideoListener: told the size of the video; the stand-in player decodes none.
 */
public interface VideoListener {

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
