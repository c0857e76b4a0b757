/*
 * Adapts a native media engine to ExoPlayer's MediaPeriod. prepare() builds one single-format
 * track group per engine track and reports readiness. selectTracks() maps the chosen groups onto
 * the engine's audio and video stream indices and hands out SampleStream objects. Each
 * SampleStream read pulls elementary-stream frames through MediaEngineJNI into the decoder buffer.
 * Loading is driven by continueLoading(), which asks the native side to buffer frames, and the
 * buffered position comes from the engine's PTS values. Every native call uses the engineHandle
 * taken at construction, and the selection fields are shared by selection, reading and seeking.
 */
package app.engine;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.mediaengine.MediaEnginePlayer;

import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

public class EngineMediaPeriod implements MediaPeriod
{
    private static final String TAG = "EngineMediaPeriod";
    private final com.google.android.exoplayer2.upstream.Allocator allocator;
    MediaEnginePlayer engine;
    /**
     * Context id from the engine, passed as the first argument to every MediaEngineJNI call made
     * here.
     */
    int engineHandle;

    private MediaPeriod.Callback callback;

    /**
     * audioTrack and videoTrack index the engine's track list and trackGroups, while
     * audioStreamIndex and videoStreamIndex hold that track's streamIndex for the native calls; -1
     * means no track of that kind is selected.
     */
    private int audioStreamIndex = -1;
    private int audioTrack = -1;
    private int videoStreamIndex = -1;
    private int videoTrack = -1;
    /**
     * False after a seek, and before any video frame has been read; the next video frame read is
     * then flagged as a keyframe.
     */
    private boolean keyframeSeen = false;
    /**
     * Set by selectTracks(); continueLoading() refuses to load until then.
     */
    private boolean selected = false;
    private long lastPosition = 0;
    private int readCount = 0;
    /**
     * -1 means no pending position; seekToUs() skips the native seek when asked for the position already
     * held here.
     */
    private long seekPositionUs = -1;
    /**
     * Set when the native side reports end of stream, and cleared only by a seek to a new
     * position.
     */
    private boolean endOfStream = false;
    /**
     * Set from the selected audio track's output MIME type; together with sessionKey it sends
     * audio reads through the multi-frame path in readData().
     */
    private boolean isTrueHd = false;
    /**
     * Bytes per second, derived from audio frame sizes between PTS changes; -1 until a forward PTS
     * step has been measured. It is reset with lastPts and bytesSinceLastPts on every audio
     * selection.
     */
    private long estimatedBitrate = -1;
    private long lastPts = -1;
    private long bytesSinceLastPts = 0;
    /**
     * 10 << 20 = 10,485,760 bytes, allocated direct.
     */
    private ByteBuffer frameBuffer = ByteBuffer.allocateDirect(10 << 20);
    /**
     * Both are filled by buildTracks(), so formats[i], trackGroups group i and engine track i
     * describe the same track.
     */
    private TrackGroupArray trackGroups = null;
    private Format[] formats = null;
    /**
     * Static, so one value applies to every period. Only the exact value compared in readData()
     * and buildTracks() enables TrueHD frame merging and passing on the Dolby Vision codec string.
     */
    public static int sessionKey = 0;


    /**
     * Per-track stream handed to ExoPlayer. Every call delegates to the outer period with the
     * track index, and selectTracks() casts streams back to this class to recover that index.
     */
    private final class SampleStream implements com.google.android.exoplayer2.source.SampleStream {
        private final int trackIndex;

        public SampleStream(int trackIndex) {
            Log.d(TAG, "Created sample stream for track: " + trackIndex);
            this.trackIndex = trackIndex;
        }

        @Override
        public boolean isReady() {
            return EngineMediaPeriod.this.isReady(trackIndex);
        }

        @Override
        public void maybeThrowError() {
            EngineMediaPeriod.this.maybeThrowError();
        }

        @Override
        public int skipData(long positionUs) {
            return EngineMediaPeriod.this.skipData(trackIndex, positionUs);
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            // Bit 2 asks for the format and bit 4 for no sample data; readFlags 6 sets both,
            // and the format request then wins in readSampleInternal.
            boolean formatRequired = (readFlags & FLAG_REQUIRE_FORMAT) != 0;
            boolean omitSampleData = (readFlags & FLAG_OMIT_SAMPLE_DATA) != 0;

            return EngineMediaPeriod.this.readData(trackIndex, formatHolder, buffer, formatRequired, omitSampleData);
        }
    }

    /**
     * Only stores references; the tracks are built later, in prepare().
     */
    public EngineMediaPeriod(MediaEnginePlayer engine, com.google.android.exoplayer2.upstream.Allocator allocator) {
        this.engine = engine;
        this.engineHandle = engine.getContextId();
        this.allocator = allocator;
    }

    /**
     * callback must be set before buildTracks, which ends by calling callback.onPrepared.
     */
    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        this.callback = callback;
        buildTracks();
    }

    @Override
    public void maybeThrowPrepareError() {
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, com.google.android.exoplayer2.source.SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        Log.d(TAG, "Select tracks: selections: " + selections.length + " streams: " + streams.length);
        selected = true;

        // First pass: drop each stream whose slot lost its selection or may not be kept, clearing
        // the matching audio or video state and telling the engine that no track of that kind is
        // active. A stream for a track that is neither the audio nor the video track is dropped
        // without any engine change.
        for (int sel = 0; sel < selections.length; sel++) {
            Log.d(TAG, "Remove track over sel: " + sel);

            if (streams[sel] != null && (selections[sel] == null || !mayRetainStreamFlags[sel])) {
                Log.d(TAG, "Removed");
                int track = ((SampleStream) streams[sel]).trackIndex;

                if (track == audioTrack) {
                    Log.d(TAG, "Disabled audio track: " + track);
                    audioTrack = audioStreamIndex = -1;
                    engine.setAudioTrackIndex(-1);
                } else if (track == videoTrack) {
                    Log.d(TAG, "Disabled video track: " + track);
                    videoTrack = videoStreamIndex = -1;
                    engine.setVideoTrackIndex(-1);
                }

                streams[sel] = null;
            }
        }
        // Second pass: create streams for empty slots that have a selection. Retained streams are
        // left alone, so their slots get no reset flag.
        for (int sel = 0; sel < selections.length; sel++) {
            Log.d(TAG, "Add track over sel: " + sel + " Streams: " + streams[sel] + " Selections: " + selections[sel]);
            if (streams[sel] == null && selections[sel] != null) {
                TrackSelection selection = selections[sel];
                // Each group holds exactly one format (see buildTracks), so a selection must be
                // that single entry, at index 0.
                Assertions.checkArgument(selection.length() == 1);
                Assertions.checkArgument(selection.getIndexInTrackGroup(0) == 0);

                // The group's position is the engine track index, because the groups were built in
                // engine track order.
                int trackIndex = trackGroups.indexOf(selection.getTrackGroup());
                Log.d(TAG, "Got track id: " + trackIndex);

                MediaEnginePlayer.TrackInfo track = engine.getTrack(trackIndex);

                // streamType 0 is handled as audio and 1 as video. Other types still get a
                // SampleStream but change no engine state.
                switch (track.streamType) {
                    case 0:
                        audioTrack = trackIndex;
                        audioStreamIndex = track.streamIndex;
                        Log.d(TAG, "Selected audio track: " + audioTrack + "/" + audioStreamIndex);
                        MediaEngineJNI.setCurrentAudioStreamIndex(engineHandle, audioStreamIndex, track.codecFormat);
                        engine.setAudioTrackIndex(trackIndex);
                        // The timestamp interpolation state starts fresh for the new audio track.
                        isTrueHd = track.outputMimeType.equals("audio/true-hd");
                        estimatedBitrate = -1;
                        lastPts = -1;
                        bytesSinceLastPts = 0;
                        break;

                    case 1:
                        videoTrack = trackIndex;
                        videoStreamIndex = track.streamIndex;
                        Log.d(TAG, "Selected video track: " + videoTrack + "/" + videoStreamIndex);
                        MediaEngineJNI.setCurrentVideoStreamIndex(engineHandle, videoStreamIndex, track.codecFormat);

                        engine.setVideoTrackIndex(trackIndex);
                        break;
                }

                streams[sel] = new SampleStream(trackIndex);
                streamResetFlags[sel] = true;
            }
        }

        if (audioTrack == -1 && videoTrack == -1) {
            Log.e(TAG, "No active tracks!");
        }

        // Recording the position makes an immediate seekToUs() with the same value skip a second native
        // seek.
        return seekPositionUs = positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe)
    {

    }

    @Override
    public void reevaluateBuffer(long positionUs)
    {

    }

    @Override
    public long seekToUs(long positionUs)
    {
        // Only a position different from the one held triggers a native seek. selectTracks() sets
        // the held value, and each successful frame read resets it to -1.
        if (seekPositionUs != positionUs) {
            Log.d(TAG, "Seek request: " + positionUs);
            seekPositionUs = positionUs;
            // Microseconds are truncated to milliseconds: 1,500,999 becomes 1500.
            MediaEngineJNI.seekMsec(engineHandle, positionUs / 1000);
            // The next video frame read is flagged as a keyframe whatever its keyframe state.
            keyframeSeen = false;
            endOfStream = false;
        }

        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public long readDiscontinuity() {
        // Equals Long.MIN_VALUE + 1, distinct from the Long.MIN_VALUE that getBufferedPositionUs() returns.
        return C.TIME_UNSET;
    }

    @Override
    public long getBufferedPositionUs() {
        // Once end of stream is read this stays Long.MIN_VALUE until the next seek.
        if (endOfStream)
            return Long.MIN_VALUE;
        // A buffered PTS of zero or more wins; a negative one falls back to the engine's maximum
        // PTS.
        long currentEnginePos = engine.getMaxPts(),
                bufferedEnginePos = engine.getBufferedPts();

        if (bufferedEnginePos >= 0)
            return bufferedEnginePos;
        else
            return currentEnginePos;
    }

    @Override
    public long getNextLoadPositionUs()
    {
        // With neither audio nor video selected, there is nothing left to load.
        if ((audioTrack < 0) && (videoTrack < 0))
            return Long.MIN_VALUE;
        else
            return getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(long positionUs)
    {
        Log.i(TAG, "Continue loading: " + positionUs);
        if (!selected)
            return false;

        // Loading counts as progress only when the native buffering call returns 0.
        return MediaEngineJNI.bufferSomeFrames(engineHandle) == 0;
    }

    @Override
    public boolean isLoading()
    {
        return false;
    }

    /**
     * The selected TrueHD audio track, under the gating sessionKey, takes the multi-frame path
     * below. Every other read is a single readSampleInternal call at offset 0.
     */
    int readData(int trackIndex, FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired, boolean omitSampleData)
    {
        int rc;

        // TrueHD audio: read up to 16 frames into one buffer, interpolating timestamps from the byte rate
        if (isTrueHd && (trackIndex == audioTrack) && (sessionKey == 1312531)) {
            int collected = 0;
            long firstPts = 0;
            rc = C.RESULT_NOTHING_READ;

            // Each pass appends at the current position, so up to 16 frames share one buffer; rc
            // is whatever the last pass returned, or a read buffer when any pass added data.
            for (int i = 0; i < 16; i++) {
                // The offset is where this pass writes, so readSampleInternal appends after
                // earlier frames; it is 0 while the buffer has no data array.
                int offset = (buffer.data != null) ? buffer.data.position() : 0;
                rc = readSampleInternal(trackIndex, formatHolder, buffer, offset, formatRequired, omitSampleData);

                // Bytes added by this pass, or 0 when nothing was read.
                int length = ((buffer.data != null) ? buffer.data.position() : 0) - offset;
                collected += length;

                // Only frames longer than 4 bytes are inspected. Shorter ones count toward
                // collected but do not touch the bitrate state.
                if (length > 4) {
                    // The low 4 bits of the first byte and all 8 bits of the second form a 12-bit
                    // count, which is doubled into bytes: bytes 0x01 and 0x40 give 0x140 = 320, so
                    // 640 bytes.
                    int val = (buffer.data.get(offset) & 0x0F);
                    val = (val << 8) | (buffer.data.get(offset + 1) & 0xFF);
                    val *= 2;

                    // When that size is positive and shorter than what was read, the position is
                    // pulled back so that only that many bytes of this frame are kept; for
                    // example, 640 of 1000 read bytes.
                    if ((val > 0) && (val < length))
                        ((Buffer) buffer.data).position(offset + val);

                    if (lastPts >= 0) {
                        // A new PTS closes a span: 4000 bytes over 5000 us gives 4000 * 1000000 /
                        // 5000 = 800,000 bytes per second, while a PTS that goes backwards only
                        // restarts the span. A repeated PTS is replaced by an interpolated one:
                        // 2000 bytes at 800,000 bytes per second gives lastPts + 2500 us.
                        if (buffer.timeUs != lastPts) {
                            if (buffer.timeUs > lastPts)
                                estimatedBitrate = bytesSinceLastPts * 1000000 / (buffer.timeUs - lastPts);

                            lastPts = buffer.timeUs;
                            bytesSinceLastPts = 0;
                        } else if (estimatedBitrate > 0)
                            buffer.timeUs = lastPts + ((bytesSinceLastPts * 1000000) / estimatedBitrate);
                    } else
                        lastPts = buffer.timeUs;

                    // Counts the bytes kept after any trimming, not the raw read length.
                    bytesSinceLastPts += buffer.data.position() - offset;
                }

                // The first pass's PTS, after any interpolation, becomes the merged buffer's
                // timestamp at the end.
                if (i == 0)
                    firstPts = buffer.timeUs;
            }
            buffer.timeUs = firstPts;
            if (collected > 0)
                rc = C.RESULT_BUFFER_READ;

            // Scan for the sync word; the found offset is not used further
            if (buffer.data != null) {
                int aOffset = 0;
                // Stopping 10 bytes before the limit keeps each 4-byte read at aOffset + 4 inside
                // the buffer.
                int lastByte = buffer.data.limit() - 10;
                while (aOffset <= lastByte) {
                    int val = buffer.data.getInt(aOffset + 4);
                    // The mask ignores one bit of the int, so two values match.
                    if ((val & 0xFEFFFFFF) == 0xBA6F72F8) break;
                    aOffset++;
                }
            }
        } else
            rc = readSampleInternal(trackIndex, formatHolder, buffer, 0, formatRequired, omitSampleData);

        return rc;
    }

    // Returns -5 when the format was read, -4 when a buffer was read, -3 when nothing was read
    int readSampleInternal(int trackIndex, FormatHolder formatHolder, DecoderInputBuffer buffer, int fill, boolean formatRequired, boolean omitSampleData)
    {
        int rc;

        // A format request is answered from formats without touching the native side, even when
        // omitSampleData is also set.
        if (formatRequired) {
            formatHolder.format = formats[trackIndex];
            rc = C.RESULT_FORMAT_READ;
        } else if (omitSampleData)
            rc = C.RESULT_NOTHING_READ;
        else {
            MediaEnginePlayer.TrackInfo nextTrack = engine.getTrack(trackIndex);
            // Stages the next frame of this track's stream. The switch treats -1 as end of stream,
            // 0 as nothing ready, and any other value as the frame size in bytes.
            int itemSize = MediaEngineJNI.prepareNextESFrame(engineHandle, nextTrack.streamIndex);

            switch (itemSize) {
                case -1:
                    Log.d(TAG, "FF found EOF");
                    // getBufferedPositionUs() reports Long.MIN_VALUE until the next seek.
                    endOfStream = true;
                    // End of stream is returned as a read buffer that carries the end-of-stream
                    // flag.
                    buffer.addFlag(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    rc = C.RESULT_BUFFER_READ;
                    break;

                case 0: {
                    rc = C.RESULT_NOTHING_READ;

                    break;
                }

                default: {
                    // Makes room for the staged frame after the fill bytes already written by
                    // earlier passes.
                    buffer.ensureSpaceForWrite(itemSize + fill);
                    ByteBuffer byteBuffer = buffer.data;
                    if (byteBuffer == null) {
                        Log.w(TAG, "No read cause holder null");
                        return C.RESULT_NOTHING_READ;
                    }
                    // The frame is copied in starting at fill; a zero length means nothing was
                    // copied.
                    int length = MediaEngineJNI.getPreparedESFrame(engineHandle, byteBuffer, fill);
                    if (length == 0) {
                        rc = C.RESULT_NOTHING_READ;
                        break;
                    }
                    ((Buffer) buffer.data).position(length + fill);
                    // The position now marks the end of this frame, which readData() uses to
                    // measure it, and the PTS comes from the frame just copied.
                    buffer.timeUs = MediaEngineJNI.getLastESFramePTS(engineHandle);
                    // setFlags replaces the buffer's flags rather than adding to them.
                    if ((trackIndex == videoTrack) && (!keyframeSeen || MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle))) {
                        keyframeSeen = true;
                        buffer.setFlags(C.BUFFER_FLAG_KEY_FRAME);
                    }

                    if ((trackIndex == audioTrack) && MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle))
                        buffer.setFlags(C.BUFFER_FLAG_KEY_FRAME);

                    // Clearing the held seek position lets a later seek to that same value reach
                    // the native side.
                    seekPositionUs = -1;
                    rc = C.RESULT_BUFFER_READ;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Reports 0 samples skipped for any position.
     */
    int skipData(int trackIndex, long positionUs)
    {
        Log.d(TAG, "Skip data track: " + trackIndex + " Position:" + positionUs);
        return 0;
    }

    boolean isReady(int trackIndex)
    {
        return true;
    }

    void maybeThrowError()
    {
    }

    @SuppressLint("WrongConstant")
    private void buildTracks()
    {
        // One Format is built per engine track, in engine order, so index i matches across
        // formats, groups and engine.getTrack(i).
        int trackCount = engine.getTracks().size();
        formats = new Format[trackCount];
        TrackGroup[] groups = new TrackGroup[trackCount];

        for (int i = 0; i < trackCount; i++) {
            Format.Builder builder;
            MediaEnginePlayer.TrackInfo track = engine.getTrack(i);

            switch (track.streamType) {
                case 0: {
                    List<byte[]> extraParams = new ArrayList<>();
                    if (track.extraData != null)
                        extraParams.add(track.extraData);

                    // Channel count is queried with whether codecFormat equals 1, and sample rate
                    // with codecFormat itself.
                    int audioChannels = MediaEngineJNI.getAudioChannels(engineHandle, track.streamIndex, track.codecFormat == 1);
                    int audioRate = MediaEngineJNI.getAudioSampleRate(engineHandle, track.streamIndex, track.codecFormat);

                    // The default and forced stream marks become ExoPlayer selection flags; a
                    // stream that is both gives SELECTION_FLAG_DEFAULT | SELECTION_FLAG_FORCED.
                    int flags = 0;
                    if (MediaEngineJNI.isStreamDefault(engineHandle, track.streamIndex))
                        flags |= C.SELECTION_FLAG_DEFAULT;
                    if (MediaEngineJNI.isStreamForced(engineHandle, track.streamIndex))
                        flags |= C.SELECTION_FLAG_FORCED;

                    // Audio formats declare 16-bit PCM encoding and a maximum input size of 100000
                    // bytes; extraData, when present, is the only initialization entry.
                    builder = new Format.Builder().
                            setId(Integer.toString(i)).setLanguage(track.language)
                            .setSelectionFlags(flags).setSampleMimeType(track.outputMimeType).setMaxInputSize(100000)
                            .setChannelCount(audioChannels)
                            .setSampleRate(audioRate).setPcmEncoding(C.ENCODING_PCM_16BIT).setSelectionFlags(flags)
                            .setInitializationData(extraParams);
                    break;
                }

                case 1: {
                    List<byte[]> extraParams = new ArrayList<>();
                    if (track.extraData != null)
                        extraParams.add(track.extraData);

                    int width = MediaEngineJNI.getVideoWidth(engineHandle, track.streamIndex);
                    int height = MediaEngineJNI.getVideoHeight(engineHandle, track.streamIndex);
                    float framerate = MediaEngineJNI.getVideoFramerate(engineHandle, track.streamIndex);
                    float aspect = MediaEngineJNI.getVideoAspect(engineHandle, track.streamIndex);

                    // Codec string is only passed on for Dolby Vision streams
                    String codecOverride = null;
                    String codecString = MediaEngineJNI.getCodecCodecs(engineHandle, track.streamIndex);

                    if ((codecString != null) && (codecString.length() > 0)) {
                        if ((codecString.startsWith("dvhe") || codecString.startsWith("dvh1")) && (sessionKey == 1312531)) {
                            Log.i(TAG, "Dolby vision codecs: " + codecString);
                            codecOverride = codecString;
                        }
                    }

                    builder = new Format.Builder()
                            .setId(Integer.toString(i))
                            .setCodecs(codecOverride)
                            .setSampleMimeType(track.outputMimeType)
                            .setInitializationData(extraParams)
                            .setWidth(width)
                            .setHeight(height)
                            .setFrameRate(framerate)
                            .setPixelWidthHeightRatio(aspect);
                    break;
                }

                // Tracks of any other type get a placeholder MIME type, so every index still has a
                // format.
                default: {
                    builder = new Format.Builder()
                            .setId(Integer.toString(i))
                            .setSampleMimeType("application/fake");
                    break;
                }
            }

            Format format = builder.build();
            formats[i] = format;
        }

        for (int i = 0; i < trackCount; i++) {
            Format format = formats[i];
            Log.i(TAG, "Track array: " + i + " - format: " + format.toString());
            // One format per group, matching the single-index check in selectTracks().
            groups[i] = new TrackGroup(format);

            String mimeType = format.sampleMimeType;
            if (!MimeTypes.isText(mimeType))
                MimeTypes.normalizeMimeType(mimeType);
        }
        trackGroups = new TrackGroupArray(groups);
        // Called only after trackGroups is set, so getTrackGroups() has groups from the callback
        // onward.
        callback.onPrepared(this);
    }
}
