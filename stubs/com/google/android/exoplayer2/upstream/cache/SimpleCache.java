package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * Stand-in for ExoPlayer 2.9's SimpleCache: it makes its folder; the stand-in player caches nothing in it.
 */
public final class SimpleCache implements Cache {

    public SimpleCache(File cacheDir, NoOpCacheEvictor evictor) {
        cacheDir.mkdirs();
    }

    @Override
    public void release() {
    }
}
