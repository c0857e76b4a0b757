package app.matroska2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.subtitle.SsaHeaderParser;
import app.subtitle.SubtitleList;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MKV text subtitles, tracks and chapters, on a file made here with Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MkvSessionTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static File mkv;

  /** 60 s of video with a keyframe every 2 s, SRT tracks in English and French (the default), an SSA track, two chapters. */
  @BeforeClass
  public static void makeSample() throws Exception {
    File dir = tmp.getRoot();
    write(dir, "en.srt", "1\n00:00:01,000 --> 00:00:03,000\nHello one\n\n2\n00:00:45,000 --> 00:00:47,000\nHello two\n");
    write(dir, "fr.srt", "1\n00:00:01,000 --> 00:00:03,000\nBonjour un\n");
    write(dir, "de.ssa", "[Script Info]\nScriptType: v4.00\nPlayResX: 640\nPlayResY: 480\n\n[V4 Styles]\n"
        + "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, TertiaryColour, BackColour, Bold, Italic,"
        + " BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, AlphaLevel, Encoding\n"
        + "Style: Default,Arial,20,16777215,65535,65535,0,0,0,1,2,0,2,10,10,10,0,0\n\n[Events]\n"
        + "Format: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
        + "Dialogue: Marked=0,0:00:05.00,0:00:07.00,Default,,0000,0000,0000,,Hallo drei\n");
    write(dir, "meta.txt", ";FFMETADATA1\ntitle=Sample Title\n\n[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=12500\ntitle=Opening\n\n"
        + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=12500\nEND=60000\ntitle=Ending\n");
    mkv = new File(dir, "sample.mkv");
    Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=60",
        "-i", "en.srt", "-i", "fr.srt", "-i", "de.ssa", "-i", "meta.txt", "-map", "0:v", "-map", "1", "-map", "2", "-map", "3",
        "-map_metadata", "4", "-map_chapters", "4", "-c:v", "mpeg4", "-g", "10", "-c:s:0", "srt", "-c:s:1", "srt", "-c:s:2", "ass",
        "-metadata:s:s:0", "language=eng", "-metadata:s:s:1", "language=fre", "-metadata:s:s:2", "language=ger",
        "-disposition:s:0", "0", "-disposition:s:1", "default", "-disposition:s:2", "0", mkv.getName())
        .directory(dir).inheritIO().start();
    assertEquals("ffmpeg", 0, p.waitFor());
  }

  static void write(File dir, String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Starts a session on the file; the queue gets the stream info it delivers. */
  static MkvSession start(MkvSession session, BlockingQueue<StreamInfo> infos, long jumpTo) {
    session.setListener(info -> {
      if (jumpTo > 0) session.updatePosition(jumpTo);
      infos.add(info);
      return true;
    });
    session.start();
    return session;
  }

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
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(MkvSession.open("file://" + mkv.getPath(), null, false), infos, 0);
    StreamInfo info = infos.poll(10, TimeUnit.SECONDS);
    assertNotNull(info);
    assertEquals("Sample Title", info.title);
    assertEquals(64, info.videoTracks[0].width);
    assertEquals(3, info.subtitleTracks.length);
    String[] tracks = Arrays.stream(info.subtitleTracks).map(t -> t.codecId + " " + t.language + " " + t.isDefault).toArray(String[]::new);
    assertArrayEquals(new String[] {"S_TEXT/UTF8 eng false", "S_TEXT/UTF8 fre true", "S_TEXT/ASS ger false"}, tracks);
    assertEquals(2, info.chapters.length);
    assertEquals("Opening", info.chapters[0].title);
    assertEquals(0, info.chapters[0].startTime);
    assertEquals("Ending", info.chapters[1].title);
    assertEquals(12500, info.chapters[1].startTime);
    assertEquals(640, ((SsaHeaderParser) info.subtitleTracks[2].subtitles.style).playResX, 0);

    // playback follows behind the reading, which keeps going
    assertArrayEquals(new String[] {"1:Hello one"}, texts(info.subtitleTracks[0].subtitles, 2000));
    assertArrayEquals(new String[] {"1:Bonjour un"}, texts(info.subtitleTracks[1].subtitles, 2000));
    session.updatePosition(2000);
    String[] ssa = texts(info.subtitleTracks[2].subtitles, 6000);
    assertTrue(Arrays.toString(ssa), ssa.length == 1 && ssa[0].startsWith("2:") && ssa[0].endsWith(",Hallo drei"));
    session.updatePosition(6000);
    assertArrayEquals(new String[] {"1:Hello two"}, texts(info.subtitleTracks[0].subtitles, 46000));
    session.updatePosition(46000);
    session.join(10000);
    assertFalse(session.isAlive());
    assertEquals(2, info.subtitleTracks[0].subtitles.size());
    assertEquals(info, session.getStreamInfo());
  }

  /** Playback ahead of the reading makes it jump there through the cue index, skipping what lies before; read through the block cache. */
  @Test
  public void readingJumpsToAPositionAhead() throws Exception {
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(MkvSession.open(mkv.getPath(), null, true), infos, 20000);
    session.join(10000);
    StreamInfo info = infos.poll();
    assertNull(info.subtitleTracks[0].subtitles.findLinesAt(2000));
    assertArrayEquals(new String[] {"1:Hello two"}, texts(info.subtitleTracks[0].subtitles, 46000));
  }

  @Test
  public void nonMkvGivesNoStreamInfo() throws Exception {
    assertNull(MkvSession.open("http://127.0.0.1/clip.mp4?x=.mkv", null, false));
    File fake = tmp.newFile("fake.mkv");
    Files.copy(new File(tmp.getRoot(), "en.srt").toPath(), fake.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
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
    Files.write(cut.toPath(), Arrays.copyOf(all, all.length / 2));
    BlockingQueue<StreamInfo> infos = new ArrayBlockingQueue<>(1);
    MkvSession session = start(MkvSession.open(cut.getPath(), null, false), infos, 0);
    session.join(10000);
    assertFalse(session.isAlive());
    StreamInfo info = infos.poll();
    assertEquals(3, info.subtitleTracks.length);
    assertArrayEquals(new String[] {"1:Hello one"}, texts(info.subtitleTracks[0].subtitles, 2000));
    assertNull(info.subtitleTracks[0].subtitles.findLinesAt(46000));
  }
}
