package com.google.android.exoplayer2.source.hls.playlist;

/**
 * Stand-in for ExoPlayer 2.9's DefaultHlsPlaylistParserFactory: the stand-in player parses no playlist.
 */
public final class DefaultHlsPlaylistParserFactory {
}
