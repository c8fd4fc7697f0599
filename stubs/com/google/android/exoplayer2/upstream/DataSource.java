package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's DataSource: the stand-in player reads no data.
 */
public interface DataSource {

    interface Factory {
    }
}
