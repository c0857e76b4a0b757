/*
 * Tests MKV parsing on a 30-second sample holding two SRT tracks, an SSA track and two chapters. A
 * helper starts a session whose listener queues the one StreamInfo it delivers and can move
 * playback to a set position first. The session reads on its own thread and fills subtitle lists
 * as updatePosition lets it go further, so a polling helper waits for lines to appear. Other tests
 * cover jumps forward and back, a signed block timecode, input that is not MKV, a truncated file
 * and the engine-backed ExtendedSubtitleParser.
 */
package app.matroska2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.matroska.MatroskaBlock;
import app.matroska.MkvFrame;
import app.mediaengine.MediaEnginePlayer;
import app.subtitle.SsaHeaderParser;
import app.subtitle.SubtitleList;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MKV text subtitles, tracks and chapters, on a file made at build time with Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MkvSessionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /** 30 s, SRT tracks in English and French (the default), an SSA track, two chapters (src/test/media/make-samples.sh). */
  static File mkv = new File(System.getProperty("test.media"), "subtitles.mkv");

  /** Starts a session on the file; the queue gets the stream info it delivers. */
  static MkvSession start(MkvSession session, BlockingQueue<StreamInfo> infos, long jumpTo) {
    // When jumpTo is set, playback is moved there as soon as the stream info arrives, before any
    // cue is read.
    session.setListener(info -> {
      if (jumpTo > 0) session.updatePosition(jumpTo);
      infos.add(info);
      return true;
    });
    session.start();
    return session;
  }

  /**
   * Retries up to 100 times, 50 ms apart (about 5 s), because the lines are filled on the
   * session's thread. Each line comes back as "type:text", or the result is null if nothing
   * appeared in time.
   */
  static String[] texts(SubtitleList list, long time) throws InterruptedException {
    SubtitleList.Line[] lines = null;
    for (int i = 0; i < 100 && lines == null; i++) {
      lines = list.findLinesAt(time);
      if (lines == null) Thread.sleep(50);
    }
    return lines == null ? null : Arrays.stream(lines).map(l -> l.type + ":" + l.text).toArray(String[]::new);
  }

  @Test
  public void openDeliversTracksChaptersAndCuesAsPlaybackMoves() throws Exception {
    // Capacity 1 makes add() throw if a second StreamInfo were delivered.
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(MkvSession.open("file://" + mkv.getPath(), null, false), infos, 0);
    StreamInfo info = infos.poll(10, TimeUnit.SECONDS);
    assertNotNull(info);
    assertEquals("Sample Title", info.title);
    assertEquals(64, info.videoTracks[0].width);
    assertEquals(3, info.subtitleTracks.length);
    String[] tracks = Arrays.stream(info.subtitleTracks).map(t -> t.codecId + " " + t.language + " " + t.isDefault).toArray(String[]::new);
    // The French track carries the default flag.
    assertArrayEquals(new String[] {"S_TEXT/UTF8 eng false", "S_TEXT/UTF8 fre true", "S_TEXT/ASS ger false"}, tracks);
    // Chapter start times are in milliseconds.
    assertEquals("[Opening 0, Ending 2000]", Arrays.toString(Arrays.stream(info.chapters).map(c -> c.title + " " + c.startTime).toArray()));
    assertEquals(640, ((SsaHeaderParser) info.subtitleTracks[2].subtitles.style).playResX, 0);

    // playback follows behind the reading, which keeps going (ffmpeg moves all by AAC's 128 ms priming)
    assertArrayEquals(new String[] {"1:Bonjour"}, texts(info.subtitleTracks[1].subtitles, 1500));
    session.updatePosition(1500);
    assertArrayEquals(new String[] {"1:Hello one"}, texts(info.subtitleTracks[0].subtitles, 2000));
    session.updatePosition(2000);
    String[] ssa = texts(info.subtitleTracks[2].subtitles, 6000);
    assertTrue(Arrays.toString(ssa), ssa.length == 1 && ssa[0].startsWith("2:") && ssa[0].endsWith(",Hallo drei"));
    session.updatePosition(6000);
    assertArrayEquals(new String[] {"1:Hello two"}, texts(info.subtitleTracks[0].subtitles, 26000));
    session.updatePosition(26000);
    // Once playback is at 26000, the reading finishes and the thread ends within the wait.
    session.join(10000);
    assertFalse(session.isAlive());
    // The English track holds exactly two cues once the whole file has been read.
    assertEquals(2, info.subtitleTracks[0].subtitles.size());
    assertEquals(info, session.getStreamInfo());
  }

  /** Playback ahead of the reading makes it jump there through the cue index, skipping what lies before; read through the block cache. */
  @Test
  public void readingJumpsToAPositionAhead() throws Exception {
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    // A plain path without a scheme; true reads through the block cache.
    MkvSession session = start(MkvSession.open(mkv.getPath(), null, true), infos, 10000);
    session.join(10000);
    StreamInfo info = infos.poll();
    // The jump to 10000 happens before the 2000 ms cue is read, so it never enters the list.
    assertNull(info.subtitleTracks[0].subtitles.findLinesAt(2000));
    assertArrayEquals(new String[] {"1:Hello two"}, texts(info.subtitleTracks[0].subtitles, 26000));
  }

  /** Playback jumping back below the last jump reads again from there. */
  @Test
  public void readingJumpsBackToAnEarlierPosition() throws Exception {
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(new MkvTrackExtractor(mkv.getPath()) {
      @Override public boolean onSample(MkvFrame f) {
        // Once a sample at 20 s or later is seen, playback is pulled back to 1000. The position >
        // 1000 check stops it from pulling back again on every later sample.
        if (f.timecode >= 20000 && position > 1000) updatePosition(1000);
        return super.onSample(f);
      }
    }, infos, 10000);
    session.join(10000);
    assertArrayEquals(new String[] {"1:Hello one"}, texts(infos.poll().subtitleTracks[0].subtitles, 2000));
  }

  /** A block's timecode is a signed offset from its cluster's. */
  @Test
  public void negativeBlockTimecodeIsBeforeTheCluster() {
    // 0x81 is track 1 as an EBML number, 0xFF 0xF6 is the signed 16-bit offset -10, and 0x80 is
    // the flags byte with no lacing bits. The last two bytes are the single frame.
    MatroskaBlock block = new MatroskaBlock(new byte[] {(byte) 0x81, (byte) 0xFF, (byte) 0xF6, (byte) 0x80, 1, 2});
    block.parseHeader();
    // Worked example: cluster 1000 plus offset -10 gives 990, with a timecode scale of 1,000,000
    // ns (1 ms per tick).
    assertEquals(990, block.getTimestamp(1000, 1000000));
    assertArrayEquals(new byte[] {1, 2}, block.getFrame(0));
  }

  @Test
  public void nonMkvGivesNoStreamInfo() throws Exception {
    // A ".mkv" only in the query is not enough, so no session is made.
    assertNull(MkvSession.open("http://127.0.0.1/clip.mp4?x=.mkv", null, false));
    File fake = tmp.newFile("fake.mkv");
    Files.write(fake.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nHello\n".getBytes(StandardCharsets.UTF_8));
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    // The MKV mime type makes a session start, but the SRT text inside yields no StreamInfo, and
    // the thread ends.
    MkvSession session = start(MkvSession.open(fake.getPath(), "video/x-matroska", false), infos, 0);
    session.join(10000);
    assertFalse(session.isAlive());
    assertNull(infos.poll());
    assertNull(session.getStreamInfo());
  }

  @Test
  public void truncatedMkvEndsTheParse() throws Exception {
    byte[] all = Files.readAllBytes(mkv.toPath());
    File cut = tmp.newFile("cut.mkv");
    // Half the file keeps the headers and the early clusters.
    Files.write(cut.toPath(), Arrays.copyOf(all, all.length / 2));
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(MkvSession.open(cut.getPath(), null, false), infos, 0);
    session.join(10000);
    assertFalse(session.isAlive());
    StreamInfo info = infos.poll();
    assertEquals(3, info.subtitleTracks.length);
    // The tracks and the early cue survive, but the 26 s cue lies in the missing half.
    assertArrayEquals(new String[] {"1:Hello one"}, texts(info.subtitleTracks[0].subtitles, 2000));
    assertNull(info.subtitleTracks[0].subtitles.findLinesAt(26000));
  }

  /** The same tracks and chapters through the native engine; the session waits until closed. */
  @Test
  public void extendedParserReadsTheEngine() throws Exception {
    MediaEnginePlayer engine = new MediaEnginePlayer(RuntimeEnvironment.getApplication(), false);
    assertTrue(engine.open(mkv.getPath(), null));
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(new ExtendedSubtitleParser(engine), infos, 0);
    StreamInfo info = infos.poll(10, TimeUnit.SECONDS);
    assertEquals("", info.title);
    // Through the engine, embeddedSubtitles holds the AAC audio track with language UND.
    String[] audio = Arrays.stream(info.embeddedSubtitles).map(t -> t.type + " " + t.name + " " + t.language).toArray(String[]::new);
    assertArrayEquals(new String[] {"2 AAC UND"}, audio);
    String[] tracks = Arrays.stream(info.subtitleTracks).map(t -> t.name + " " + t.language + " " + t.isDefault).toArray(String[]::new);
    assertArrayEquals(new String[] {"SubRip eng false", "SubRip fre true", "ASS ger false"}, tracks);
    assertEquals(640, ((SsaHeaderParser) info.subtitleTracks[2].subtitles.style).playResX, 0);
    assertEquals("[Opening 0, Ending 2000]", Arrays.toString(Arrays.stream(info.chapters).map(c -> c.title + " " + c.startTime).toArray()));
    // Unlike the file sessions, this one stays alive after delivering until close() is called.
    assertTrue(session.isAlive());
    session.close();
    session.join(5000);
    assertFalse(session.isAlive());
    engine.close();
  }
}
