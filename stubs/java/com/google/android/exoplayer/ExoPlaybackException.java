package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's ExoPlaybackException (see ExoPlayer): a failure while playing.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
