package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's C (ExoPlayer 2.9 is not served; see SimpleExoPlayer): the content types.
 */
public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
}
