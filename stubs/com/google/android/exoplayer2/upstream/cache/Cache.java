package com.google.android.exoplayer2.upstream.cache;

/**
 * Stand-in for ExoPlayer 2.9's Cache: a folder of cached media.
 */
public interface Cache {

    void release();
}
