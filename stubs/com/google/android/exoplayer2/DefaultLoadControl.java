package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's DefaultLoadControl: the stand-in player buffers nothing, so there is nothing to control.
 */
public class DefaultLoadControl {
}
