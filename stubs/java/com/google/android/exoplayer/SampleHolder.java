package com.google.android.exoplayer;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1.x's SampleHolder (see ExoPlayer): receives a sample read from a sample
 * source. The renderer provides the data buffer.
 */
public final class SampleHolder {
    public ByteBuffer data;
    public int size;
    /** MediaCodec.BUFFER_FLAG_* values. */
    public int flags;
    public long timeUs;
}
