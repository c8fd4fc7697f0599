package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's FileDataSourceFactory: the stand-in player reads no data.
 */
public final class FileDataSourceFactory implements DataSource.Factory {
}
