package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: the stand-in player reads no data.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, Object transferListener, DataSource.Factory baseDataSourceFactory) {
    }
}
