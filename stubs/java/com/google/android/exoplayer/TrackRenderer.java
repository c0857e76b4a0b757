package com.google.android.exoplayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 1.x's TrackRenderer (see ExoPlayer): renders one track of its sample
 * sources, which here means reading its samples and dropping them. Subclasses say which formats
 * they take and may react to formats, samples, the position and messages.
 */
public abstract class TrackRenderer {

    /** Holder buffer when the format gives no maximum input size. */
    private static final int DEFAULT_BUFFER_SIZE = 4 << 20;

    private final SampleSource.SampleSourceReader[] sources;
    /** {source index, track index} of each track this renderer takes. */
    private final List<int[]> tracks = new ArrayList<>();
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder();
    private SampleSource.SampleSourceReader source;
    int track = -1;
    /** Duration in the enabled track's format. */
    private long durationUs;
    long lastSampleTimeUs;
    boolean ended;

    protected TrackRenderer(SampleSource... sources) {
        this.sources = new SampleSource.SampleSourceReader[sources.length];
        for (int i = 0; i < sources.length; i++) {
            this.sources[i] = sources[i].register();
        }
    }

    /** Whether this renderer takes a track of this format. */
    protected abstract boolean handlesFormat(MediaFormat format);

    /** A format read from the track. */
    protected void onFormat(MediaFormat format) {}

    /** A sample read (and dropped) while the playback position was positionUs. */
    protected void onSample(long timeUs, long positionUs) {}

    /** A message sent through ExoPlayer.sendMessage. */
    protected void handleMessage(int messageType, Object message) {}

    boolean prepare(long positionUs) throws IOException {
        tracks.clear();
        for (int i = 0; i < sources.length; i++) {
            if (!sources[i].prepare(positionUs)) {
                sources[i].maybeThrowError();
                return false;
            }
            for (int t = 0; t < sources[i].getTrackCount(); t++) {
                if (handlesFormat(sources[i].getFormat(t))) tracks.add(new int[] {i, t});
            }
        }
        return true;
    }

    long getDurationUs() {
        return track < 0 ? ExoPlayer.UNKNOWN_TIME : durationUs;
    }

    /** Enables the index-th track this renderer takes; one without any tracks has ended at once. */
    void enable(int index, long positionUs) {
        lastSampleTimeUs = positionUs;
        ended = tracks.isEmpty();
        if (ended) return;
        int[] selected = tracks.get(Math.min(index, tracks.size() - 1));
        source = sources[selected[0]];
        track = selected[1];
        source.enable(track, positionUs);
        MediaFormat format = source.getFormat(track);
        durationUs = format.durationUs;
        sampleHolder.data = ByteBuffer.allocateDirect(
                format.maxInputSize > 0 ? Math.max(format.maxInputSize, 32768) : DEFAULT_BUFFER_SIZE);
    }

    void disable() {
        if (track >= 0) source.disable(track);
        track = -1;
    }

    void release() {
        for (SampleSource.SampleSourceReader reader : sources) reader.release();
    }

    void seekTo(long positionUs) {
        if (track < 0) return;
        source.seekToUs(positionUs);
        lastSampleTimeUs = positionUs;
        ended = false;
    }

    /** Reads and drops the track's samples up to the one at or past targetUs. */
    void render(long targetUs) throws IOException {
        if (track < 0 || ended) return;
        // continueBuffering's answer is ignored, and there is no isReady, while the library's
        // renderers report readiness so that the player can enter STATE_BUFFERING.
        source.continueBuffering(track, targetUs);
        long discontinuityUs = source.readDiscontinuity(track);
        if (discontinuityUs != SampleSource.NO_DISCONTINUITY) lastSampleTimeUs = discontinuityUs;
        while (lastSampleTimeUs <= targetUs) {
            sampleHolder.data.clear();
            int result = source.readData(track, targetUs, formatHolder, sampleHolder);
            if (result == SampleSource.FORMAT_READ) {
                onFormat(formatHolder.format);
            } else if (result == SampleSource.SAMPLE_READ) {
                lastSampleTimeUs = sampleHolder.timeUs;
                onSample(sampleHolder.timeUs, targetUs);
            } else if (result == SampleSource.END_OF_STREAM) {
                ended = true;
                break;
            } else {
                source.maybeThrowError();
                break;
            }
        }
    }

    boolean isEnded() {
        return ended;
    }

    long getLastSampleTimeUs() {
        return lastSampleTimeUs;
    }
}
