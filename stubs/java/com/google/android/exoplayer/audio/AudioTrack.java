package com.google.android.exoplayer.audio;

/**
 * Stand-in for ExoPlayer 1.x's audio.AudioTrack (see com.google.android.exoplayer.ExoPlayer):
 * only its two exceptions, which the audio renderer's listener receives. The stand-in plays no
 * audio, so neither is raised.
 */
public final class AudioTrack {

    /**
     * Private here, so this stub cannot be instantiated, unlike the real class.
     */
    private AudioTrack() {}

    public static final class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    public static final class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }
}
