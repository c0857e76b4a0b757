package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for the software video renderer that the app's own build of ExoPlayer 1.x had (see
 * ExoPlayer): the media engine takes, decodes and draws the video frames itself, so this renderer
 * reads no samples; on each pass it has the engine draw the frame due at the playback position,
 * and it hands on the surface it receives (message MSG_SET_SURFACE). It follows the playback
 * position and ends at the track's duration.
 */
public class SoftwareVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    /** Takes, decodes and draws the video frames. */
    public interface FrameRenderer {
        /** Draws the frame due at ptsHint (microseconds); gives its timestamp, or -1 if none. */
        long renderFrame(long ptsHint);

        void setVideoSurface(Surface surface);
    }

    private final FrameRenderer frameRenderer;

    public SoftwareVideoTrackRenderer(SampleSource source, Handler eventHandler, FrameRenderer frameRenderer) {
        super(source);
        this.frameRenderer = frameRenderer;
    }

    @Override
    protected boolean handlesFormat(MediaFormat format) {
        return format.mimeType.startsWith("video/");
    }

    @Override
    void render(long targetUs) {
        if (track < 0 || ended) return;
        frameRenderer.renderFrame(targetUs);
        lastSampleTimeUs = targetUs;
        long durationUs = getDurationUs();
        ended = durationUs != ExoPlayer.UNKNOWN_TIME && targetUs >= durationUs;
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) frameRenderer.setVideoSurface((Surface) message);
    }
}
