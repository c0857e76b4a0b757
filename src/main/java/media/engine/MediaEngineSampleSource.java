/*
 * Adapts a native media engine, reached through MediaEngineJNI with the player's context id, into
 * an ExoPlayer SampleSource whose single reader serves every audio and video track. enable records
 * which player track is the audio and which the video. readData first hands each track its format,
 * then pulls elementary-stream frames from native code together with their timestamps and sync
 * flags. seekToUs moves the native position and raises per-track discontinuity flags that block
 * reads until readDiscontinuity clears them. Audio frames larger than the holder's space are kept
 * in a direct buffer and delivered over later reads.
 */
package media.engine;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.util.Log;

import app.mediaengine.MediaEnginePlayer;
import app.mediaengine.MediaEnginePlayer.TrackInfo;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.dramezo.videoplayer.mediaengine.MediaEngineJNI;

/**
 * This class implements 1 sample source for both audio/video.
*/
public class MediaEngineSampleSource implements SampleSource {
    private final String TAG = "MediaEngineSampleSource";

    /**
     * The one reader that register hands out; it is created in the constructor and holds all read,
     * seek and track state.
     */
    private MediaEngineTrack reader;
    /**
     * Maps player track numbers to native stream indices and keeps format, discontinuity and
     * split-audio state between the ExoPlayer calls.
     */
    class MediaEngineTrack implements SampleSource.SampleSourceReader
    {

        MediaEnginePlayer dataSource;
        /**
         * Native context id taken from the player; every MediaEngineJNI call passes it.
         */
        int engineHandle;

        /**
         * A 10 MiB direct buffer for audio bytes that did not fit into the sample holder. The
         * leftover bytes persist between calls of readData until a seek.
         */
        private ByteBuffer buffer = ByteBuffer
                .allocateDirect(10 * 1024 * 1024);
        /**
         * Microsecond timestamp of the last audio chunk; split-buffer reads advance it by each
         * chunk's play time.
         */
        private long lastPts = 0;
        /**
         * Set when the audio format is sent, as output rate times channels times 2; e.g. 48000 Hz
         * stereo gives 192000.
         */
        private int audioBytesPerSecond = 0;

        /**
         * Whether the current audio track's format has gone out; until it has, an audio read
         * returns FORMAT_READ instead of a sample.
         */
        private boolean audioFormatSent = false;
        private boolean videoFormatSent = false;
        /**
         * Native stream indices of the enabled tracks, used by readData's width, height, channel
         * and rate queries.
         */
        private int audioStreamIndex = -1;
        private int videoStreamIndex = -1;

        // Tracks
        private int audioTrackIndex = -1;
        /**
         * Player track numbers set by enable; while one is -1, readData matches no track to that
         * role and reads it with no format step and no overflow buffer.
         */
        private int videoTrackIndex = -1;

        /**
         * Set by seekToUs and cleared by readDiscontinuity for each track separately, so each
         * track sees one seek report.
         */
        private boolean audioDiscontinuity = false;
        private boolean videoDiscontinuity = false;
        /**
         * False after a seek until the next video sample, which is then flagged as a sync frame
         * whatever the native keyframe flag says.
         */
        private boolean keyframeSeen = false;

        /**
         * Set by enable. The next audio read in readData switches to this track and sends its format again.
         */
        private int pendingAudioTrack = -1;
        /**
         * Position of the last seek or enable. It is -1 once a sample has been delivered, and seekToUs
         * ignores a repeat of the current value.
         */
        private long pendingPts = -1;
        /**
         * Position of the last seek, which readDiscontinuity reports to each track.
         */
        private long seekPts = -1;
        /**
         * Set when native code returns -1 for a frame; cleared by prepare.
         */
        private boolean endOfStream = false;


        /**
         * Input data indicating at multiple possible tracks to play.
         *
         * @param source the player providing the tracks
         * @param readTracks the tracks to read (not used)
		 */
        MediaEngineTrack(MediaEnginePlayer source, int[] readTracks) {
            dataSource = source;

            engineHandle = source.getContextId();
        }


        @Override
        public int getTrackCount() {
            // Track numbers are indices into the player's track list, which getFormat, readData
            // and enable resolve with getTrack.
            return dataSource.getTracks().size();
        }


        @Override
        public MediaFormat getFormat(int track) {
            // Builds the format from the track's own stream index, whereas readData uses the index
            // stored by enable; the player's duration is scaled by 1000 for MediaFormat.
            TrackInfo ti = dataSource.getTrack(track);
            switch(ti.streamType) {
                case 1: // video
                    List<byte[]> initData = new ArrayList<byte[]>();

                    // Codec extra data, if present, becomes the only initialization entry.
                    if (ti.extraData != null) {
                        initData.add(ti.extraData);
                    }

                    return MediaFormat.createVideoFormat(null,
                            ti.outputMimeType,
                            -1,
                            -1,
                            dataSource.getDuration() * 1000L,
                            MediaEngineJNI.getVideoWidth(engineHandle, ti.streamIndex),
                            MediaEngineJNI.getVideoHeight(engineHandle, ti.streamIndex),
                            initData);

                case 0: // audio
                    initData = new ArrayList<byte[]>();

                    if (ti.extraData != null) {
                        initData.add(ti.extraData);
                    }
                    // codecFormat 1 sets the eac3 flag for the channel query, while the rate query
                    // receives codecFormat unchanged.
                    boolean eac3Format = (ti.codecFormat == 1);
                    // Max input size is 100000 bytes; unlike readData, this format has no encoding
                    // and uses the source rate without adjustment.
                    return MediaFormat.createAudioFormat(null,
                            ti.outputMimeType,
                            -1,
                            100000,
                            dataSource.getDuration() * 1000L,
                            MediaEngineJNI.getAudioChannels(engineHandle, ti.streamIndex, eac3Format),
                            MediaEngineJNI.getAudioSampleRate(engineHandle, ti.streamIndex, ti.codecFormat),
                            initData,
                            null);
                // Tracks that are neither audio nor video get a placeholder format with zero
                // values.
                default:
                    return MediaFormat.createFormatForMimeType(null,
                            "application/fake",
                            0,
                            0L);
            }
        }

        @Override
        public void maybeThrowError() {
        }

        @Override
        public boolean prepare(long positionUs) {
            // Clears end-of-stream, pending discontinuities and any pending audio switch, and
            // reports ready immediately.
            endOfStream = false;
            audioDiscontinuity = false;
            videoDiscontinuity = false;
            pendingAudioTrack = -1;
            return true;
        }

        @Override
        public boolean continueBuffering(int track, long positionUs) {
            // Asks native code to buffer more frames for the whole context; track and position are
            // ignored and any nonzero result counts as success.
            return (MediaEngineJNI.bufferSomeFrames(engineHandle) != 0);
        }

        @Override
        public int readData(int track, long positionUs,
                MediaFormatHolder mediaFormatHolder,
                SampleHolder sampleHolder) {
            int bytesRead = 0;
            ByteBuffer localBuffer = null;
            int bufSize = 0;

            // While a seek discontinuity is pending for this track, reads return -2 until readDiscontinuity
            // reports it and clears the flag.
            if ((track == videoTrackIndex) && videoDiscontinuity) {
                return NOTHING_READ;
            }
            if ((track == audioTrackIndex) && audioDiscontinuity) {
                return NOTHING_READ;
            }

            TrackInfo ti = dataSource.getTrack(track);

            // bufSize starts at the holder's capacity, or 0 with no data buffer; audio replaces it
            // with a fixed 32768 below.
            if (sampleHolder != null) {
                if (sampleHolder.data != null) {
                    bufSize = sampleHolder.data.capacity();
                }
            }

            if (track == videoTrackIndex) {

                // The first video read after construction returns the format instead of a sample.
                if (!videoFormatSent) {
                    Log.i(TAG, "Require video format for native index: " + videoStreamIndex);

                    List<byte[]> initData = new ArrayList<byte[]>();

                    if (ti.extraData != null) {
                        initData.add(ti.extraData);
                    }

                    mediaFormatHolder.format = MediaFormat.createVideoFormat(null,
                        ti.outputMimeType,
                        -1,
                        -1,
                        dataSource.getDuration() * 1000L,
                        MediaEngineJNI.getVideoWidth(engineHandle, videoStreamIndex),
                        MediaEngineJNI.getVideoHeight(engineHandle, videoStreamIndex),
                        initData);

                    videoFormatSent = true;

                    Log.i(TAG, "Format video");
                    return FORMAT_READ;
                }
            } else if (track == audioTrackIndex) {
                // An audio switch requested through enable takes effect here. The indices move to the
                // new track and its format is resent.
                if (pendingAudioTrack != -1) {
                    audioTrackIndex = pendingAudioTrack;
                    audioFormatSent = false;
                    ti = dataSource.getTrack(audioTrackIndex);
                    audioStreamIndex = ti.streamIndex;
                    pendingAudioTrack = -1;
                }
                if (!audioFormatSent) {
                    Log.i(TAG, "Require audio format for native index: " + audioStreamIndex);

                    List<byte[]> initData = new ArrayList<byte[]>();


                    if (ti.extraData != null) {
                        initData.add(ti.extraData);
                    }
                    boolean eac3Format = (ti.codecFormat == 1);
                    int audioChannels = MediaEngineJNI.getAudioChannels(engineHandle, audioStreamIndex, eac3Format);
                    int audioSampleRate = MediaEngineJNI.getAudioSampleRate(engineHandle, audioStreamIndex, ti.codecFormat);

                    // 13: IEC 61937 passthrough, 2: 16-bit PCM
                    int encoding = (ti.codecFormat == 13) ? AudioFormat.ENCODING_IEC61937 : AudioFormat.ENCODING_PCM_16BIT;
                    // Default output rate; the passthrough branches below override it by source
                    // type.
                    int outputSampleRate = 48000;

                    if (encoding == AudioFormat.ENCODING_IEC61937) {
                        if (ti.mimeType.equals("audio/vnd.dts")) {
                            outputSampleRate = 48000;
                        } else if (ti.mimeType.equals("audio/eac3")) {
                            // Output runs at four times the source rate, e.g. 48000 becomes
                            // 192000.
                            outputSampleRate = audioSampleRate * 4;
                        } else if (ti.mimeType.equals("audio/true-hd")) {
                            // Sent as 8 channels; 48, 96 and 192 kHz sources go out at 192000 and
                            // any other rate at 176400, e.g. 44100 gives 176400.
                            audioChannels = 8;

                            if ((audioSampleRate == 48000) ||
                                (audioSampleRate == 96000) ||
                                (audioSampleRate == 192000)) {
                                outputSampleRate = 192000;
                            } else {
                                outputSampleRate = 176400;
                            }
                        } else if (ti.mimeType.equals("audio/vnd.dts.hd")) {
                            outputSampleRate = 192000;
                        } else {
                            // Other passthrough types, like all PCM output below, keep the source
                            // rate.
                            outputSampleRate = audioSampleRate;
                        }
                    } else {
                        outputSampleRate = audioSampleRate;
                    }

                    mediaFormatHolder.format = MediaFormat.createAudioFormat(null,
                        ti.outputMimeType,
                        -1,
                        100000,
                        dataSource.getDuration() * 1000L,
                        audioChannels,
                        outputSampleRate,
                        initData,
                        null,
                        encoding);
                        // The source rate is stored apart because the output rate chosen above can
                        // differ from it.
                        mediaFormatHolder.format.sourceSampleRate = audioSampleRate;

                    audioFormatSent = true;


                    Log.i(TAG, "Format audio: " +
                            " Ch: " + audioChannels + ", Rate: " + outputSampleRate);

                    // Uses 2 bytes per sample for every encoding; this rate sets the timestamp
                    // step of split audio chunks.
                    audioBytesPerSecond = outputSampleRate * audioChannels * 2;

                    return FORMAT_READ;
                }
                // Audio always fills a fixed 32768-byte window of the holder, whatever its
                // capacity.
                bufSize = 32768;
                // A nonzero position means bytes left from an oversized frame wait between
                // position and limit; they are served before any new native read.
                if (buffer.position() > 0) {
                    Log.i(TAG,"Have split data: " + buffer.position() + " from " + buffer.limit());
                    int sourcePosition = sampleHolder.data.position();
                    // Room left in the 32768-byte window after what the holder already contains.
                    int limit = bufSize - sampleHolder.data.position();

                    int dataInBuffer = buffer.limit() - buffer.position();
                    int dataSize;

                    if (limit < dataInBuffer) {
                        dataSize = limit;
                    } else {
                        dataSize = dataInBuffer;
                    }
                    // Chunks over 4 bytes are cut to a multiple of 4, e.g. 1002 becomes 1000; the
                    // remainder waits for the next read.
                    if (dataSize > 4) {
                        dataSize = (dataSize / 4) * 4;
                    }
                    Log.i(TAG,"Stat datainbuffer " + dataInBuffer + "limit " + limit + " datasize " + dataSize);

                    // The limit is narrowed so put copies just dataSize bytes, then restored so
                    // the rest stays queued.
                    int oldlim = buffer.limit();
                    ((Buffer) buffer).limit(buffer.position() + dataSize);
                    sampleHolder.data.put(buffer);
                    ((Buffer) buffer).limit(oldlim);

                    Log.i(TAG,"Now position " + buffer.position() + " Limit " + oldlim + " Data pos " + sampleHolder.data.position() + " from " + sourcePosition);
                    // Advances by the chunk's play time, e.g. 19200 bytes at 192000 bytes per
                    // second adds 100000 us.
                    lastPts = lastPts + ((dataSize * 1000000L) / audioBytesPerSecond);
                    sampleHolder.timeUs = lastPts;
                    sampleHolder.size = dataSize;
                    sampleHolder.flags = 0;

                    // Once drained, position 0 marks the buffer empty for the check above.
                    if (buffer.position() >= buffer.limit()) {
                        ((Buffer) buffer).position(0);
                    }
                    return SAMPLE_READ;
                }


                // Audio gives native code the overflow buffer reset to full capacity; video passes
                // null, so an oversized video frame ends the stream below.
                localBuffer = buffer;

                ((Buffer) localBuffer).limit(buffer.capacity());
                ((Buffer) localBuffer).position(0);
            }


            ByteBuffer dstBuffer = sampleHolder.data;
            if (dstBuffer == null) {
                Log.w(TAG,"No read cause holder null");
                return NOTHING_READ;
            }
            int oldPos = sampleHolder.data.position();
            // Video gets capacity minus position, audio 32768 minus position.
            int freeSpace = bufSize - oldPos;

            // Returns the frame size, or -1 at end of stream; when the size exceeds freeSpace, the
            // code below takes the whole frame from localBuffer.
            bytesRead = MediaEngineJNI.getNextESFrame(
                    engineHandle,
                    ti.streamIndex, /* stream index */
                    sampleHolder.data, /* byte buffer */
                    localBuffer,    /* Temp Byte Buffer for storing excess data*/
                    oldPos,         /* output buffer position */
                    freeSpace       /* free space in output buffer */);
            // -1 from native ends the stream. After that, getBufferedPositionUs returns -3.
            if (bytesRead == -1) {
                /*
                 * Tell caller it is last
                 */
                Log.d(TAG, "FF found EOF");
                endOfStream = true;
                return END_OF_STREAM;
            }
            // Oversized frame: the first freeSpace bytes go to the holder now, and localBuffer is
            // left holding the rest, so the next audio read takes the split path.
            if (bytesRead > freeSpace) {
                if (localBuffer == null) {
                    Log.e(TAG,"Buffer error!");
                    return END_OF_STREAM;
                }
                Log.i(TAG, "Split buffer!");

                ((Buffer) localBuffer).limit(freeSpace);
                sampleHolder.data.put(localBuffer);

                ((Buffer) localBuffer).limit(bytesRead);
                ((Buffer) localBuffer).position(freeSpace);

                ((Buffer) sampleHolder.data).position(oldPos);
                bytesRead = freeSpace;
                // lastPts takes the native frame timestamp so the leftover chunks are timed onward
                // from it.
                lastPts = MediaEngineJNI.getLastESFramePTS(engineHandle);
            }
            // A zero-byte read delivers nothing and leaves pendingPts unchanged.
            if (bytesRead == 0) {
                return NOTHING_READ;
            }
            ((Buffer) sampleHolder.data).position(oldPos + bytesRead);

            // Reported as the native timestamp of the frame just read.
            sampleHolder.timeUs = MediaEngineJNI.getLastESFramePTS(engineHandle);

            sampleHolder.size = bytesRead;
            sampleHolder.flags = 0;
            // Video is a sync frame when native code flags it or when it is the first frame since
            // a seek.
            if ((track == videoTrackIndex) && (!keyframeSeen || MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle))) {
                keyframeSeen = true;
                sampleHolder.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }
            // Audio relies only on the native keyframe flag.
            if ((track == audioTrackIndex) && MediaEngineJNI.getLastESFrameIsKeyframe(engineHandle)) {
                sampleHolder.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }
            // Clearing pendingPts after any delivered sample lets a later seek to that same time
            // go through.
            pendingPts = -1;
            return SAMPLE_READ;
        }


        @Override
        public void seekToUs(long us) {
            // A seek to the current pendingPts is ignored, which includes the time just passed to
            // enable.
            if (pendingPts!=us) {
                // Stores the target both for readDiscontinuity and as the value a repeated seek is
                // compared against.
                pendingPts = seekPts = us;
                Log.e(TAG, "Seek request: " + us);
                // Native seek takes milliseconds, e.g. 5000000 us becomes 5000.
                MediaEngineJNI.seekMsec(engineHandle, us / 1000);
                audioDiscontinuity = true;
                videoDiscontinuity = true;
                keyframeSeen = false;
                // Audio left over from before the seek is dropped.
                ((Buffer) buffer).position(0);
            }

        }

        @Override
        public long getBufferedPositionUs() {
            if (endOfStream) {
                return -3L;
            }
            // A non-negative buffered pts is returned; otherwise the player's max pts is returned,
            // both unchanged.
            long duration = dataSource.getMaxPts();
            long bufferedPos = dataSource.getBufferedPts();
            if (bufferedPos>=0) {
                return bufferedPos;
            }
            return duration;
        }

        /**
         * Returns the seek position once per track after a seek, which also unblocks readData for
         * that track, or Long.MIN_VALUE when nothing is pending.
         */
        @Override
        public long readDiscontinuity(int track) {
            if ((track == videoTrackIndex) &&
                    videoDiscontinuity) {
                videoDiscontinuity = false;
                Log.i(TAG, "Discontinuty video reported");
                return seekPts;
            }
            if ((track == audioTrackIndex) &&
                    audioDiscontinuity) {
                audioDiscontinuity = false;
                Log.i(TAG, "Discontinuty audio reported");
                return seekPts;
            }
            return Long.MIN_VALUE;
        }

        @Override
        public void enable(int track, long timeUs) {
            TrackInfo ti = dataSource.getTrack(track);
            switch(ti.streamType) {
                case 0: // audio


                    Log.i(TAG,"Using enable audio track: " + ti.streamIndex);
                    audioStreamIndex = ti.streamIndex;
                    // Setting both indices makes the next audio read in readData resend the format for
                    // this track.
                    pendingAudioTrack = track;
                    audioTrackIndex = track;
                    // Native code is told which audio stream to decode, together with the track's
                    // codecFormat.
                    MediaEngineJNI.setCurrentAudioStreamIndex(engineHandle, audioStreamIndex, ti.codecFormat);

                    break;
                case 1: // video
                    // Video needs no native call; only the indices are recorded.
                    videoStreamIndex = ti.streamIndex;
                    videoTrackIndex = track;
                    break;
            }
            // Set for every track type, including types the switch does not handle.
            pendingPts = timeUs;
        }

        @Override
        public void disable(int track) {
            // Disabling only logs; indices, flags and queued audio are unchanged.
            Log.d(TAG,"Disable track: " + track);
        }

        @Override
        public void release() {
        }
    }

    /**
     * readTracks is passed to the reader, whose constructor does not store it.
     */
    public MediaEngineSampleSource(MediaEnginePlayer source, int[] readTracks) {
        reader = new MediaEngineTrack(source, readTracks);
    }

    @Override
    public SampleSource.SampleSourceReader register() {
        return reader;
    }

}
