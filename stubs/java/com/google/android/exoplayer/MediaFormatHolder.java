package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's MediaFormatHolder (see ExoPlayer): receives a format read from a
 * sample source.
 */
public final class MediaFormatHolder {
    public MediaFormat format;
}
