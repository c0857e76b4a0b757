package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for the software video renderer that the app's own build of ExoPlayer 1.x had (see
 * ExoPlayer): the frames are decoded and drawn by the media engine, which this renderer tells
 * the playback position after each pass and the surface it receives (message MSG_SET_SURFACE).
 * It reads and drops the video samples like the other renderers.
 */
public class SoftwareVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    /** Decodes and draws the frames. */
    public interface FrameRenderer {
        /** Draws the frame due at ptsHint (microseconds); returns its timestamp, or -1 if none. */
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
    protected void onPosition(long positionUs) {
        frameRenderer.renderFrame(positionUs);
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) frameRenderer.setVideoSurface((Surface) message);
    }
}
