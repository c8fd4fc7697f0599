package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's RenderersFactory: the stand-in player renders nothing.
 */
public interface RenderersFactory {
}
