package app.engine;

import a3.j_2;
import a3.m_2;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.util.Log;

import d3.v_2;

import e1.j1_2;
import e1.z2_2;

import f2.g1_2;
import f2.i1_2;
import f2.y0_2;
import f2.y_2;

import h1.g_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.mediaengine.MediaEnginePlayer;

import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

/**
 * Tracks come from the engine, each track forms its own single-format group, and at most one audio
 * and one video track are selected at a time.
 */
public class EngineMediaPeriod implements y_2
{
    private static final String TAG = "EngineMediaPeriod";
    private final c3.b_2 allocator;
    MediaEnginePlayer engine;
    /**
     * Handle captured once at construction and passed to every native call.
     */
    int engineHandle;

    private y_2.a_2 callback;

    private int audioStreamIndex = -1;
    private int audioTrack = -1;
    private int videoStreamIndex = -1;
    private int videoTrack = -1;
    private boolean keyframeSeen = false;
    private boolean selected = false;
    private long lastPosition = 0;
    private int readCount = 0;
    /**
     * -1 means no pending position; f() skips the native seek when asked for the position already
     * held here.
     */
    private long seekPositionUs = -1;
    private boolean endOfStream = false;
    private boolean isTrueHd = false;
    private long estimatedBitrate = -1;
    /**
     * -1 until the first TrueHD frame with data sets it; reset on every audio selection.
     */
    private long lastPts = -1;
    private long bytesSinceLastPts = 0;
    private ByteBuffer frameBuffer = ByteBuffer.allocateDirect(10 << 20);
    private i1_2 trackGroups = null;
    private e1.i1_2[] formats = null;
    /**
     * Shared by all instances; the TrueHD and Dolby Vision paths run only while it equals the
     * value checked there.
     */
    public static int sessionKey = 0;


    private final class SampleStream implements y0_2 {
        private final int trackIndex;

        public SampleStream(int trackIndex) {
            Log.d(TAG, "Created sample stream for track: " + trackIndex);
            this.trackIndex = trackIndex;
        }

        @Override
        public boolean g() {
            return EngineMediaPeriod.this.b(trackIndex);
        }

        @Override
        public void b() {
            EngineMediaPeriod.this.g();
        }

        @Override
        public int o(long positionUs) {
            return EngineMediaPeriod.this.o(trackIndex, positionUs);
        }

        @Override
        public int e(j1_2 formatHolder, g_2 buffer, int readFlags) {
            // Bit 2 asks for the format and bit 4 marks loading finished; readFlags 6 sets both,
            // and the format request then wins in readSampleInternal.
            boolean formatRequired = (readFlags & 2) != 0;
            boolean loadingFinished = (readFlags & 4) != 0;

            return EngineMediaPeriod.this.k(trackIndex, formatHolder, buffer, formatRequired, loadingFinished);
        }
    }

    public EngineMediaPeriod(MediaEnginePlayer engine, c3.b_2 allocator) {
        this.engine = engine;
        this.engineHandle = engine.getHandle();
        this.allocator = allocator;
    }

    /**
     * callback must be set before buildTracks, which ends by calling callback.o.
     */
    @Override
    public void m(y_2.a_2 callback, long positionUs) {
        this.callback = callback;
        buildTracks();
    }

    @Override
    public void r() {
    }

    @Override
    public i1_2 q() {
        return trackGroups;
    }

    @Override
    public long v(j_2[] selections, boolean[] mayRetainStreamFlags, y0_2[] streams, boolean[] streamResetFlags, long positionUs) {
        Log.d(TAG, "Select tracks: selections: " + selections.length + " streams: " + streams.length);
        selected = true;

        // Removal runs over all slots before any addition, so a slot freed here is refilled by the
        // second loop in the same call.
        for (int sel = 0; sel < selections.length; sel++) {
            Log.d(TAG, "Remove track over sel: " + sel);

            if (streams[sel] != null && (selections[sel] == null || !mayRetainStreamFlags[sel])) {
                Log.d(TAG, "Removed");
                // The cast assumes every non-null stream was created by this period.
                int track = ((SampleStream) streams[sel]).trackIndex;

                if (track == audioTrack) {
                    Log.d(TAG, "Disabled audio track: " + track);
                    // Only the matching kind is cleared; a track of any other type is just dropped
                    // from its slot.
                    audioTrack = audioStreamIndex = -1;
                    engine.setAudioTrack(-1);
                } else if (track == videoTrack) {
                    Log.d(TAG, "Disabled video track: " + track);
                    videoTrack = videoStreamIndex = -1;
                    engine.setVideoTrack(-1);
                }

                streams[sel] = null;
            }
        }
        for (int sel = 0; sel < selections.length; sel++) {
            Log.d(TAG, "Add track over sel: " + sel + " Streams: " + streams[sel] + " Selections: " + selections[sel]);
            if (streams[sel] == null && selections[sel] != null) {
                m_2 selection = selections[sel];
                // Each group holds one format, so a selection must name exactly index 0 of one
                // group.
                d3.a_2.f(selection.length() == 1);
                d3.a_2.f(selection.e(0) == 0);

                // Groups are built in track order, so the group index is the engine track index.
                int trackIndex = trackGroups.d(selection.i());
                Log.d(TAG, "Got track id: " + trackIndex);

                MediaEnginePlayer.EngineTrack track = engine.getTrack(trackIndex);

                switch (track.type) {
                    case 0:
                        // A new audio selection replaces the previous one even without a removal
                        // pass.
                        audioTrack = trackIndex;
                        audioStreamIndex = track.streamIndex;
                        Log.d(TAG, "Selected audio track: " + audioTrack + "/" + audioStreamIndex);
                        MediaEngineJNI.setCurrentAudioStreamIndex(engineHandle, audioStreamIndex, track.sourceType);
                        engine.setAudioTrack(trackIndex);
                        isTrueHd = track.mimeType.equals("audio/true-hd");
                        // Starts the TrueHD rate estimate afresh for the new track.
                        estimatedBitrate = -1;
                        lastPts = -1;
                        bytesSinceLastPts = 0;
                        break;

                    case 1:
                        videoTrack = trackIndex;
                        videoStreamIndex = track.streamIndex;
                        Log.d(TAG, "Selected video track: " + videoTrack + "/" + videoStreamIndex);
                        MediaEngineJNI.setCurrentVideoStreamIndex(engineHandle, videoStreamIndex, track.sourceType);

                        engine.setVideoTrack(trackIndex);
                        break;
                }

                streams[sel] = new SampleStream(trackIndex);
                streamResetFlags[sel] = true;
            }
        }

        if (audioTrack == -1 && videoTrack == -1) {
            Log.e(TAG, "No active tracks!");
        }

        // Recording the position makes an immediate f() with the same value skip a second native
        // seek.
        return seekPositionUs = positionUs;
    }

    @Override
    public void s(long positionUs, boolean toKeyframe)
    {

    }

    @Override
    public void j(long positionUs)
    {

    }

    @Override
    public long f(long positionUs)
    {
        if (seekPositionUs != positionUs) {
            Log.d(TAG, "Seek request: " + positionUs);
            seekPositionUs = positionUs;
            // Microseconds to milliseconds, truncating: 2,500,999 becomes 2500.
            MediaEngineJNI.seekMsec(engineHandle, positionUs / 1000);
            // The next video frame read is flagged with p(1) whatever its keyframe state.
            keyframeSeen = false;
        }

        return positionUs;
    }

    @Override
    public long i(long positionUs, z2_2 seekParameters) {
        return positionUs;
    }

    @Override
    public long n() {
        // Equals Long.MIN_VALUE + 1, distinct from the Long.MIN_VALUE that c() returns.
        return -9223372036854775807L;
    }

    @Override
    public long c() {
        // Once end of stream is read this stays Long.MIN_VALUE; nothing here clears the flag.
        if (endOfStream)
            return Long.MIN_VALUE;
        long currentEnginePos = engine.getCurrentPosition(),
                bufferedEnginePos = engine.getBufferedPosition();

        // A negative buffered position falls back to the playback position.
        if (bufferedEnginePos >= 0)
            return bufferedEnginePos;
        else
            return currentEnginePos;
    }

    @Override
    public long d()
    {
        // With no selected track this is Long.MIN_VALUE regardless of engine state.
        if ((audioTrack < 0) && (videoTrack < 0))
            return Long.MIN_VALUE;
        else
            return c();
    }

    @Override
    public boolean h(long custom)
    {
        Log.i(TAG, "Continue loading: " + custom);
        // No loading before track selection; afterwards true only when the engine returns 0.
        if (!selected)
            return false;

        return MediaEngineJNI.bufferSomeFrames(engineHandle) == 0;
    }

    @Override
    public boolean a()
    {
        return false;
    }

    int k(int trackIndex, j1_2 formatHolder, g_2 buffer, boolean formatRequired, boolean loadingFinished)
    {
        int rc;

        // TrueHD audio: read up to 16 frames into one buffer, interpolating timestamps from the byte rate
        if (isTrueHd && (trackIndex == audioTrack) && (sessionKey == 1312531)) {
            int collected = 0;
            long firstPts = 0;
            rc = -3;

            // Each pass appends at the current position, so up to 16 frames share one buffer; rc
            // is whatever the last pass returned.
            for (int i = 0; i < 16; i++) {
                int offset = (buffer.d0 != null) ? buffer.d0.position() : 0;
                rc = readSampleInternal(trackIndex, formatHolder, buffer, offset, formatRequired, loadingFinished);

                // Bytes this pass added; 0 when nothing was read.
                int length = ((buffer.d0 != null) ? buffer.d0.position() : 0) - offset;

                if (length > 4) {
                    // Low 4 bits of the first byte plus the second byte form a 12-bit count of
                    // 2-byte units; 0x12 0x34 gives 0x234 = 564, so 1128 bytes.
                    int val = (buffer.d0.get(offset) & 0x0F);
                    val = (val << 8) | (buffer.d0.get(offset + 1) & 0xFF);
                    val *= 2;

                    // Outside 1..length-1 the appended data is kept whole; otherwise the position
                    // is cut back to offset + val.
                    if ((val > 0) && (val < length))
                        ((Buffer) buffer.d0).position(offset + val);

                    if (lastPts >= 0) {
                        // A repeated PTS is replaced by one extrapolated from the estimate: 2000
                        // bytes since the last PTS at a rate of 4,000,000 gives lastPts + 500.
                        if (buffer.f0 != lastPts) {
                            // The rate changes only when the PTS moves forward, so a repeat or a
                            // step back never divides by zero or a negative span; 4000 bytes over
                            // 1000 gives 4,000,000.
                            if (buffer.f0 > lastPts)
                                estimatedBitrate = bytesSinceLastPts * 1000000 / (buffer.f0 - lastPts);

                            lastPts = buffer.f0;
                            bytesSinceLastPts = 0;
                        } else if (estimatedBitrate > 0)
                            buffer.f0 = lastPts + ((bytesSinceLastPts * 1000000) / estimatedBitrate);
                    } else
                        lastPts = buffer.f0;

                    bytesSinceLastPts += buffer.d0.position();
                }

                if (i == 0)
                    firstPts = buffer.f0;
            }
            // The combined buffer carries the first pass's PTS, not the last.
            buffer.f0 = firstPts;

            // Scan for the sync word; the found offset is not used further
            if (buffer.d0 != null) {
                int aOffset = 0;
                int lastByte = buffer.d0.limit() - 10;
                while (aOffset <= lastByte) {
                    int val = buffer.d0.getInt(aOffset + 4);
                    if ((val & 0xFEFFFFFF) == 0xBA6F72F8) break;
                    aOffset++;
                }
            }
        } else
            rc = readSampleInternal(trackIndex, formatHolder, buffer, 0, formatRequired, loadingFinished);

        return rc;
    }

    // Returns -5 when the format was read, -4 when a buffer was read, -3 when nothing was read
    int readSampleInternal(int trackIndex, j1_2 formatHolder, g_2 buffer, int fill, boolean formatRequired, boolean loadingFinished)
    {
        int rc;

        if (formatRequired) {
            // Only the format is delivered; no frame is pulled from the engine.
            formatHolder.b = formats[trackIndex];
            rc = -5;
        } else if (loadingFinished)
            rc = -3;
        else {
            MediaEnginePlayer.EngineTrack nextTrack = engine.getTrack(trackIndex);
            // -1 at end of stream, 0 when no frame is ready, otherwise the frame size.
            int itemSize = MediaEngineJNI.prepareNextESFrame(engineHandle, nextTrack.streamIndex);

            switch (itemSize) {
                case -1:
                    Log.d(TAG, "FF found EOF");
                    // Sticky: c() reports Long.MIN_VALUE from now on.
                    endOfStream = true;
                    buffer.h(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // End of stream is reported as a read buffer carrying only the end flag.
                    rc = -4;
                    break;

                case 0: {
                    rc = -3;

                    break;
                }

                default: {
                    // fill bytes are already present and the frame goes after them, so the total
                    // is itemSize + fill.
                    buffer.r(itemSize + fill);
                    ByteBuffer byteBuffer = buffer.d0;
                    if (byteBuffer == null) {
                        Log.w(TAG, "No read cause holder null");
                        return -3;
                    }
                    // The frame is written from fill and the position then moves past it, e.g.
                    // fill 3000 and length 1500 give 4500.
                    int length = MediaEngineJNI.getPreparedESFrame(engineHandle, byteBuffer, fill);
                    if (length == 0) {
                        rc = -3;
                        break;
                    }
                    ((Buffer) buffer.d0).position(length + fill);
                    buffer.f0 = MediaEngineJNI.getLastESFramePTS(engineHandle);
                    // The first video frame after a seek is flagged like a keyframe even when the
                    // engine says otherwise; later ones only when the engine reports one.
                    if ((trackIndex == videoTrack) && (!keyframeSeen || MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle))) {
                        keyframeSeen = true;
                        buffer.p(1);
                    }

                    if ((trackIndex == audioTrack) && MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle))
                        buffer.p(1);

                    // Clearing after a read lets a later seek back to the same position reach the
                    // engine.
                    seekPositionUs = -1;
                    rc = -4;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Skips nothing and always reports 0.
     */
    int o(int trackIndex, long positionUs)
    {
        Log.d(TAG, "Skip data track: " + trackIndex + " Position:" + positionUs);
        return 0;
    }

    /**
     * Always reports ready.
     */
    boolean b(int trackIndex)
    {
        return true;
    }

    void g()
    {
    }

    @SuppressLint("WrongConstant")
    private void buildTracks()
    {
        // Format i and group i both describe engine track i, and the format id is i as text.
        int trackCount = engine.getTracks().size();
        formats = new e1.i1_2[trackCount];
        g1_2[] groups = new g1_2[trackCount];

        for (int i = 0; i < trackCount; i++) {
            e1.i1_2.b_2 builder;
            MediaEnginePlayer.EngineTrack track = engine.getTrack(i);

            switch (track.type) {
                case 0: {
                    List<byte[]> extraParams = new ArrayList<>();
                    if (track.codecData != null)
                        extraParams.add(track.codecData);

                    int audioChannels = MediaEngineJNI.getAudioChannels(engineHandle, track.streamIndex, track.sourceType == 1);
                    int audioRate = MediaEngineJNI.getAudioSampleRate(engineHandle, track.streamIndex, track.sourceType);

                    // Bit 1 marks the default stream, bit 2 a forced one.
                    int flags = 0;
                    if (MediaEngineJNI.isStreamDefault(engineHandle, track.streamIndex))
                        flags |= 1;
                    if (MediaEngineJNI.isStreamForced(engineHandle, track.streamIndex))
                        flags |= 2;

                    builder = new e1.i1_2.b_2().
                            S(Integer.toString(i)).V(track.language)
                            .g0(flags).e0(track.mimeType).W(100000)
                            .H(audioChannels)
                            .f0(audioRate).Y(2).g0(flags);
                    break;
                }

                case 1: {
                    List<byte[]> extraParams = new ArrayList<>();
                    if (track.codecData != null)
                        extraParams.add(track.codecData);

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

                    builder = new e1.i1_2.b_2()
                            .S(Integer.toString(i))
                            .I(codecOverride)
                            .e0(track.mimeType)
                            .T(extraParams)
                            .j0(width)
                            .Q(height)
                            .P(framerate)
                            .a0(aspect);
                    break;
                }

                default: {
                    // Other types still get a format and group, under "application/fake", so
                    // indices stay aligned with engine tracks.
                    builder = new e1.i1_2.b_2()
                            .S(Integer.toString(i))
                            .e0("application/fake");
                    break;
                }
            }

            e1.i1_2 format = builder.E();
            formats[i] = format;
        }

        trackGroups = new i1_2(groups);

        for (int i = 0; i < trackCount; i++) {
            e1.i1_2 format = formats[i];
            Log.i(TAG, "Track array: " + i + " - format: " + format.toString());
            // One format per group, matching the single-index check in v().
            groups[i] = new g1_2(format);

            String mimeType = format.m0;
            if (!v_2.t(mimeType))
                v_2.p(mimeType);
        }
        // Reports the period prepared only after every format and group exists.
        callback.o(this);
    }
}
