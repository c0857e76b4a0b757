package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer (see ExoPlayer): takes the audio
 * tracks and drops their samples; nothing is decoded or played, so no AudioTrack error arises.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        // All arguments but sources and eventHandler are ignored here, and eventListener is never
        // called, while the library uses them to pick a decoder and drive an AudioTrack.
        super(sources, eventHandler);
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType,
            int audioSessionId) {
        super(sources, eventHandler);
    }

    @Override
    protected boolean handlesFormat(MediaFormat format) {
        return format.mimeType.startsWith("audio/");
    }
}
