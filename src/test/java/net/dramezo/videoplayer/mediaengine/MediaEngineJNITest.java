package net.dramezo.videoplayer.mediaengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.TestHttpServer;

/** The native engine (stand-in libmediaengine over FFmpeg) on the sample made by make-samples.sh. */
@RunWith(RobolectricTestRunner.class)
public class MediaEngineJNITest {
    static final String SAMPLE = new File(System.getProperty("test.media"), "sample.mkv").getPath();
    private int h = -1;

    @After
    public void close() {
        if (h >= 0) MediaEngineJNI.close(h);
    }

    @Test
    public void opensAndDescribesTheSample() {
        h = MediaEngineJNI.open(SAMPLE, "", null);
        assertTrue(h >= 0);
        assertEquals(3, MediaEngineJNI.getNumberOfStreams(h));
        assertArrayEquals(new int[] {1, 0, 3}, new int[] {MediaEngineJNI.getStreamType(h, 0),
                MediaEngineJNI.getStreamType(h, 1), MediaEngineJNI.getStreamType(h, 2)});
        assertEquals("video/avc", MediaEngineJNI.getCodecMimeType(h, 0));
        assertEquals("audio/mp4a-latm", MediaEngineJNI.getCodecMimeType(h, 1));
        assertEquals("application/x-subrip", MediaEngineJNI.getCodecMimeType(h, 2));
        assertEquals(320, MediaEngineJNI.getVideoWidth(h, 0));
        assertEquals(240, MediaEngineJNI.getVideoHeight(h, 0));
        assertEquals(25f, MediaEngineJNI.getVideoFramerate(h, 0), 0.01f);
        assertEquals(2, MediaEngineJNI.getAudioChannels(h, 1, false));
        assertEquals(48000, MediaEngineJNI.getAudioSampleRate(h, 1, 0));
        assertEquals(4000, MediaEngineJNI.getDurationMsec(h), 100);
        assertEquals("Sample Title", MediaEngineJNI.getStreamMetaItemString(h, -1, "title"));
        assertEquals("fre", MediaEngineJNI.getStreamMetaItemString(h, 2, "language"));
        assertEquals(2, MediaEngineJNI.getChapterCount(h));
        assertEquals("Opening", MediaEngineJNI.getChapterTitle(h, 0));
        assertEquals("Ending", MediaEngineJNI.getChapterTitle(h, 1));
        assertEquals(0L, MediaEngineJNI.getChapterStartTimeUsec(h, 0));
        assertEquals(2000000L, MediaEngineJNI.getChapterStartTimeUsec(h, 1));
        assertTrue(MediaEngineJNI.isContainerSeekable(h));
    }

    @Test
    public void deliversFramesInOrderAndSeeks() {
        h = MediaEngineJNI.open("file://" + SAMPLE, "", null);
        MediaEngineJNI.setCurrentVideoStreamIndex(h, 0, 1);
        MediaEngineJNI.setCurrentAudioStreamIndex(h, 1, 0);
        ByteBuffer buf = ByteBuffer.allocateDirect(1 << 20);
        long first = -1, last = -1;
        for (int i = 0; i < 10; i++) {
            int size = MediaEngineJNI.prepareNextESFrame(h, 0);
            assertTrue(size > 0);
            assertEquals(size, MediaEngineJNI.getPreparedESFrame(h, buf, 16));
            long pts = MediaEngineJNI.getLastESFramePTS(h);
            assertTrue(pts > last);
            last = pts;
            if (i == 0) {
                first = pts;
                assertTrue(MediaEngineJNI.getLastESFrameIsKeyframe(h));
                // MediaCodec mode: Annex B start code
                assertEquals(1, buf.getInt(16));
            }
        }
        assertEquals(9 * 40000L, last - first);
        // decoded audio: 16-bit stereo PCM
        int pcm = MediaEngineJNI.getNextESFrame(h, 1, buf, null, 0, buf.capacity());
        assertTrue(pcm > 0 && pcm % 4 == 0);

        MediaEngineJNI.seekMsec(h, 2500);
        assertTrue(MediaEngineJNI.prepareNextESFrame(h, 0) > 0);
        MediaEngineJNI.getPreparedESFrame(h, buf, 0);
        long pts = MediaEngineJNI.getLastESFramePTS(h);
        assertTrue("pts " + pts, pts >= 1500000 && pts <= 2500000);
        assertTrue(MediaEngineJNI.getLastESFrameIsKeyframe(h));
        while (MediaEngineJNI.prepareNextESFrame(h, 0) > 0) MediaEngineJNI.getPreparedESFrame(h, buf, 0);
        assertEquals(-1, MediaEngineJNI.prepareNextESFrame(h, 0));
    }

    @Test
    public void readsThroughAnFFMpegDataStream() throws Exception {
        try (TestHttpServer http = new TestHttpServer()) {
            http.serve("/media/sample.mkv", Files.readAllBytes(new File(SAMPLE).toPath()), "user", "pass");
            String url = "dav://" + http.hostPort() + "/media/sample.mkv?u=user&p=pass";
            FFMpegDataStream stream = FFMpegDataStream.createDataStream(url, RuntimeEnvironment.getApplication());
            h = MediaEngineJNI.open(url, "", stream);
            assertTrue(h >= 0);
            assertEquals(3, MediaEngineJNI.getNumberOfStreams(h));
            assertEquals("Sample Title", MediaEngineJNI.getStreamMetaItemString(h, -1, "title"));
            MediaEngineJNI.setCurrentVideoStreamIndex(h, 0, 1);
            MediaEngineJNI.seekMsec(h, 3000);
            ByteBuffer buf = ByteBuffer.allocateDirect(1 << 20);
            assertTrue(MediaEngineJNI.prepareNextESFrame(h, 0) > 0);
            MediaEngineJNI.getPreparedESFrame(h, buf, 0);
            assertEquals(3000000, MediaEngineJNI.getLastESFramePTS(h), 1000000);
        }
    }

    @Test
    public void missingFileGivesNegativeHandle() {
        assertTrue(MediaEngineJNI.open(SAMPLE + ".missing", "", null) < 0);
    }
}
