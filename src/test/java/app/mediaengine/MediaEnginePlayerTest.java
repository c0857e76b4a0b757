/*
 * Drives MediaEnginePlayer against one sample file in four ways. The first uses its own track,
 * language, chapter and metadata queries. The second runs ExoPlayer 2 through EngineMediaSource
 * inside a full player. The third reads the ExoPlayer 1 SampleSourceReader from
 * MediaEngineSampleSource, and the fourth reads a bare MediaPeriod by hand. Each test calls
 * open(), which stores the player in the engine field so closeEngine() closes it afterwards; a
 * test that hands the player to an owner that closes it sets the field to null to avoid a second
 * close.
 */
package app.mediaengine;

import static net.dramezo.videoplayer.PlayerActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.engine.EngineMediaSource;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import java.io.File;
import java.nio.ByteBuffer;

import media.engine.MediaEngineSampleSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MediaEnginePlayer over the native engine, and ExoPlayer 2.19.1 that it feeds through
 * EngineMediaSource. The sample tracks.mkv (4 s: H.264, AAC in English and German, French SRT,
 * two chapters, a title) comes from src/test/media/make-samples.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEnginePlayerTest {
    private static final String SAMPLE = "file://" + new File(System.getProperty("test.media"), "tracks.mkv");
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaEnginePlayer engine;

    @After
    public void closeEngine() {
        // The field is null when a test never opened a player or when the player passed to a
        // source that closes it.
        if (engine != null) engine.close();
    }

    /**
     * Replaces the field without closing the previous player, so a test that opens twice must
     * close the first one itself.
     */
    private void open() {
        engine = new MediaEnginePlayer(context, false);
        assertTrue(engine.open(SAMPLE, null));
    }

    @Test
    public void listsAudioTracksPicksThePreferredLanguageAndReportsChapters() {
        // Written with commit() before open(), so the engine already sees "ger" when it picks the
        // starting audio track; that is why list index 1 is current although index 0 is English.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefAudioLanguage", "ger").commit();
        open();
        assertEquals(2, engine.getAudioTrackCount());
        assertEquals("AAC", engine.getAudioTrackName(0));
        assertEquals("eng", engine.getAudioLanguage(0));
        assertEquals("ger", engine.getAudioLanguage(1));
        assertEquals(1, engine.getCurrentAudioListIndex());
        assertEquals("ger", engine.getCurrentAudioLanguage());
        // Selecting by list index changes what getCurrentAudioLanguage reports, from "ger" to
        // "eng".
        engine.selectAudioTrack(0);
        assertEquals("eng", engine.getCurrentAudioLanguage());
        assertEquals(1, engine.getSubtitleTrackCount());

        // With track index -1 the lookup returns the file's title rather than a track's.
        assertEquals("Sample Title", engine.getTrackMetadata(-1, "title"));
        assertEquals(2, engine.getChapterCount());
        assertEquals("Ending", engine.getChapterTitle(1));
        // Chapter starts are in milliseconds: the second of the two chapters in the 4 s file
        // starts at 2000.
        assertEquals(2000, engine.getChapterStartTime(1));
    }

    @Test
    public void exoPlayer2PlaysAndSeeksThroughEngineMediaSource() throws Exception {
        open();
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaSource(new EngineMediaSource(engine, Uri.parse(SAMPLE), null));
        player.prepare();
        // runUntil gives a boolean after at most 20000 ms, so assertTrue with a label names the
        // state that was never reached.
        assertTrue("READY", runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 20000));
        assertEquals(4000, player.getDuration(), 100);
        assertTrue(player.isCurrentMediaItemSeekable());

        TrackGroupArray groups = player.getCurrentTrackGroups();
        // Four groups in the engine's order: video, English audio, German audio and the single
        // French subtitle track.
        assertEquals(4, groups.length);
        Format video = groups.get(0).getFormat(0), english = groups.get(1).getFormat(0);
        assertEquals("video/avc", video.sampleMimeType);
        assertEquals(160, video.width);
        // Audio arrives as audio/raw at 48000 Hz although the file holds AAC, so the source passes
        // decoded samples to ExoPlayer.
        assertEquals("audio/raw", english.sampleMimeType);
        assertEquals(48000, english.sampleRate);
        // ExoPlayer sees two-letter codes "en" and "de", while the engine itself reported "eng"
        // and "ger".
        assertEquals("en", english.language);
        assertEquals("de", groups.get(2).getFormat(0).language);
        // The subtitle group carries the mime type application/fake rather than a text format.
        assertEquals("application/fake", groups.get(3).getFormat(0).sampleMimeType);
        assertTrue(player.getCurrentTracks().getGroups().get(1).isSelected());

        // Seeking to 2500 ms must settle back to READY at that position within 100 ms.
        player.seekTo(2500);
        assertTrue("READY after seek", runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 20000));
        assertEquals(2500, player.getCurrentPosition(), 100);
        player.play();
        assertTrue("ENDED", runUntil(() -> player.getPlaybackState() == Player.STATE_ENDED, 20000));
        // After ENDED, the position sits at the 4000 ms duration within 200 ms.
        assertEquals(4000, player.getCurrentPosition(), 200);

        player.release();
        engine = null; // closed by the source
    }

    /** The engine hands a closed player's context to the next player it opens. */
    @Test
    public void aClosedPlayerNoLongerReachesTheEngine() {
        open();
        MediaEnginePlayer closed = engine;
        closed.close();
        open();
        // The closed player keeps no hold on the engine: it answers 0, not the new player's 4000
        // ms.
        assertEquals(0, closed.getDuration());
        // A second close on the old object must leave the new player working, which the next
        // assertion checks.
        closed.close();
        assertEquals(4000, engine.getDuration(), 100);
    }

    /** ExoPlayer 1's source after a seek: each track restarts at the seek, without audio split off before it. */
    @Test
    public void exoPlayer1SourceRestartsEachTrackAtTheSeek() {
        open();
        // register() returns the reader. Track 0 (video) and track 1 (English audio) are enabled
        // at position 0 before prepare.
        SampleSource.SampleSourceReader source = new MediaEngineSampleSource(engine, null).register();
        source.enable(0, 0);
        source.enable(1, 0);
        source.prepare(0);
        MediaFormatHolder format = new MediaFormatHolder();
        SampleHolder video = new SampleHolder(), audio = new SampleHolder();
        // Direct buffers of 65536 and 32768 bytes. The first read on each track returns
        // FORMAT_READ and fills only the format holder.
        video.data = ByteBuffer.allocateDirect(65536);
        audio.data = ByteBuffer.allocateDirect(32768);
        assertEquals(SampleSource.FORMAT_READ, source.readData(0, 0, format, video));
        assertEquals(SampleSource.FORMAT_READ, source.readData(1, 0, format, audio));
        // an audio frame past the room left in the holder is split, the rest held for the next read
        audio.data.position(32000);
        // With the position at 32000 in a 32768-byte buffer, only 768 bytes remain free, and that
        // is what forces the split.
        assertEquals(SampleSource.SAMPLE_READ, source.readData(1, 0, format, audio));

        // 2000000 µs is the second chapter's start. Each enabled track must report the
        // discontinuity on its own before its next sample.
        source.seekToUs(2000000);
        assertEquals(2000000, source.readDiscontinuity(0));
        assertEquals(SampleSource.SAMPLE_READ, source.readData(0, 0, format, video));
        assertEquals(2000000, source.readDiscontinuity(1));
        // clear() resets the position left past 32000, so the full 32768 bytes are free again.
        audio.data.clear();
        assertEquals(SampleSource.SAMPLE_READ, source.readData(1, 0, format, audio));
        // A timestamp above 500000 µs shows the audio resumed near the seek and not with the
        // remainder held from before it.
        assertTrue(audio.timeUs > 500000);
    }

    @Test
    public void seekingBackAfterTheEndReadsAgain() {
        open();
        // Builds a MediaPeriod directly, without a player, with a fresh Object as period uid and
        // an allocator of 65536-byte segments.
        MediaPeriod period = new EngineMediaSource(engine, Uri.parse(SAMPLE), null)
                .createPeriod(new MediaSource.MediaPeriodId(new Object()), new DefaultAllocator(true, 65536), 0);
        // The callback ignores its events, and getTrackGroups() is used right after prepare, so
        // the groups must be ready when prepare returns.
        period.prepare(new MediaPeriod.Callback() {
            @Override public void onPrepared(MediaPeriod mediaPeriod) {}
            @Override public void onContinueLoadingRequested(MediaPeriod source) {}
        }, 0);
        SampleStream[] streams = new SampleStream[1];
        // Selects the first format of group 1 (English audio) into a one-slot stream array; each
        // boolean array has one entry to match.
        period.selectTracks(new ExoTrackSelection[] {new FixedTrackSelection(period.getTrackGroups().get(1), 0)},
                new boolean[1], streams, new boolean[1], 0);
        FormatHolder formatHolder = new FormatHolder();
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        // Reads until end of stream, capped at 10000 reads so a stream that never ends fails
        // instead of hanging; clear() before each read drops the previous sample's flags.
        for (int reads = 0; !buffer.isEndOfStream(); reads++) {
            assertTrue(reads < 10000);
            buffer.clear();
            streams[0].readData(formatHolder, buffer, 0);
        }
        // Once end of stream has been delivered, the period reports C.TIME_END_OF_SOURCE as its
        // buffered position.
        assertEquals(C.TIME_END_OF_SOURCE, period.getBufferedPositionUs());

        period.seekToUs(1000000);
        // Seeking to 1000000 µs must leave that end state, so reading can start again.
        assertNotEquals(C.TIME_END_OF_SOURCE, period.getBufferedPositionUs());
        buffer.clear();
        assertEquals(C.RESULT_BUFFER_READ, streams[0].readData(formatHolder, buffer, 0));
        // The first sample after the seek is at or before 1000000 µs, so nothing between that
        // sample's time and the target is skipped.
        assertTrue(buffer.timeUs <= 1000000);
    }
}
