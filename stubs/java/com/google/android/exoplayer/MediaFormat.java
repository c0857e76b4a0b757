package com.google.android.exoplayer;

import java.util.List;

/**
 * Stand-in for ExoPlayer 1.x's MediaFormat (see ExoPlayer): the format of a track.
 */
public class MediaFormat {

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final String language;
    public final List<byte[]> initializationData;
    /** The stream's own sample rate where sampleRate is that of the output (pass-through). */
    public int sourceSampleRate;

    private MediaFormat(String trackId, String mimeType, int bitrate, int maxInputSize, long durationUs,
            int width, int height, int channelCount, int sampleRate, int pcmEncoding, String language,
            List<byte[]> initializationData) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.pcmEncoding = pcmEncoding;
        this.language = language;
        this.initializationData = initializationData;
        this.sourceSampleRate = sampleRate;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate,
            int maxInputSize, long durationUs, int width, int height, List<byte[]> initializationData) {
        // -1 marks a value the format lacks, like the library's NO_VALUE; video formats here carry
        // no rotation or pixel aspect ratio, unlike the library's.
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                -1, -1, -1, null, initializationData);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
            int maxInputSize, long durationUs, int channelCount, int sampleRate,
            List<byte[]> initializationData, String language) {
        return createAudioFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, channelCount,
                sampleRate, initializationData, language, -1);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate,
            int maxInputSize, long durationUs, int channelCount, int sampleRate,
            List<byte[]> initializationData, String language, int pcmEncoding) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, -1, -1,
                channelCount, sampleRate, pcmEncoding, language, initializationData);
    }

    public static MediaFormat createFormatForMimeType(String trackId, String mimeType, int bitrate,
            long durationUs) {
        return new MediaFormat(trackId, mimeType, bitrate, -1, durationUs, -1, -1, -1, -1, -1, null, null);
    }
}
