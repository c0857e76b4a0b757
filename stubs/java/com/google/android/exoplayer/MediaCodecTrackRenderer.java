package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer (see ExoPlayer): the base of the audio and
 * video renderers. No MediaCodec is used, so no decoder is ever initialised or fails.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        /**
         * Carries only a message, unlike the library's exception, which also has fields such as
         * the decoder name.
         */
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    protected final Handler eventHandler;

    protected MediaCodecTrackRenderer(SampleSource[] sources, Handler eventHandler) {
        super(sources);
        this.eventHandler = eventHandler;
    }
}
