package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's SampleSource (see ExoPlayer): a source of media samples, read
 * through the reader that register() hands to each renderer.
 */
public interface SampleSource {

    /** readData results. */
    int END_OF_STREAM = -1;
    int NOTHING_READ = -2;
    int SAMPLE_READ = -3;
    int FORMAT_READ = -4;
    /** readDiscontinuity: no discontinuity pending. */
    long NO_DISCONTINUITY = Long.MIN_VALUE;

    SampleSourceReader register();

    interface SampleSourceReader {
        void maybeThrowError() throws IOException;

        /** True once the tracks and their formats are known. */
        boolean prepare(long positionUs);

        int getTrackCount();

        MediaFormat getFormat(int track);

        void enable(int track, long positionUs);

        /** True if samples of the track are ready to read. */
        boolean continueBuffering(int track, long positionUs);

        /** A position to restart from after a seek, or NO_DISCONTINUITY. */
        long readDiscontinuity(int track);

        /** FORMAT_READ, SAMPLE_READ, NOTHING_READ or END_OF_STREAM. */
        int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder);

        void seekToUs(long positionUs);

        long getBufferedPositionUs();

        void disable(int track);

        void release();
    }
}
