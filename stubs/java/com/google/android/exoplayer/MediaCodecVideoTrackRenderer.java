package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer (see ExoPlayer): takes the video
 * tracks and drops their samples. It reports each video size it reads and, counted as dropped,
 * the samples that arrive more than 30 ms behind the playback position. Nothing is decoded or
 * drawn.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private static final long LATE_US = 30000;

    private final EventListener eventListener;
    private int maxDroppedFrameCountToNotify;
    private int droppedFrames;
    private long droppedSinceMs;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        // Context, selector, scaling mode and joining time are ignored, and onDrawnToSurface is
        // never called, unlike the library's renderer, which reports the first frame drawn.
        super(new SampleSource[] {source}, eventHandler);
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }

    /** Dropped samples are reported in batches of this many. */
    public void setMaxDroppedFrames(int maxDroppedFrames) {
        maxDroppedFrameCountToNotify = maxDroppedFrames;
    }

    @Override
    protected boolean handlesFormat(MediaFormat format) {
        return format.mimeType.startsWith("video/");
    }

    @Override
    protected void onFormat(MediaFormat format) {
        if (eventHandler != null && eventListener != null) {
            // Rotation is always 0 and pixel ratio 1 here, while the library takes both from the
            // format.
            eventHandler.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f));
        }
    }

    @Override
    protected void onSample(long timeUs, long positionUs) {
        if (timeUs >= positionUs - LATE_US) return;
        if (droppedFrames++ == 0) droppedSinceMs = SystemClock.elapsedRealtime();
        if (droppedFrames >= maxDroppedFrameCountToNotify && eventHandler != null && eventListener != null) {
            int count = droppedFrames;
            long elapsed = SystemClock.elapsedRealtime() - droppedSinceMs;
            eventHandler.post(() -> eventListener.onDroppedFrames(count, elapsed));
            droppedFrames = 0;
        }
    }
}
