/*
 * Follows subtitles from file to screen. SrtParser reads SRT through a FileSource, in a set or
 * detected charset, into a SubtitleList, and findLinesAt answers which cues cover a time in
 * milliseconds. The charset detector tests check what each detector answers for ASCII, UTF-8 and
 * text it cannot place. For SSA, SsaHeaderParser turns a script header into play resolution and
 * styles. That header is stored as the list's style, and SubtitleRenderer reads it while it puts
 * type 2 lines into paired front and shadow TextViews.
 */
package app.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.stream2.FileSource;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import text.charset.AsciiCharsetDetector;
import text.charset.UniversalCharsetDetector;
import text.charset.VoidCharset;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two cues with CRLF line ends. The first has two text lines, which the parser must join into
   * one cue.
   */
  private static final String SRT = "1\r\n00:00:01,500 --> 00:00:04,000\r\nПривет, мир!\r\nВторая строка\r\n\r\n"
      + "2\r\n01:02:03,004 --> 01:02:05,000\r\nЁлка и ещё\r\n\r\n";

  /**
   * The text is written in the given charset to a temporary file and parsed through FileSource, as
   * a real file would be. A null encoding leaves the parser at its own setting.
   */
  private SubtitleList parse(String text, Charset charset, String encoding) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), text.getBytes(charset));
    SrtParser parser = new SrtParser();
    if (encoding != null) parser.setEncoding(encoding);
    return parser.parse(new FileSource(file.getPath()));
  }

  private static String[] texts(SubtitleList.Line[] lines) {
    // A null array stays null, so tests can assert that no cue covers a time.
    return lines == null ? null : Arrays.stream(lines).map(l -> l.text).toArray(String[]::new);
  }

  @Test
  public void utf8SrtIsDetectedAndParsed() throws Exception {
    SubtitleList list = parse(SRT, StandardCharsets.UTF_8, "Auto/UTF-8");
    assertEquals(2, list.size());
    // Each text line ends in <br>, the last one too. 1500 is exactly the first cue's start, so a
    // start time counts as covered.
    assertArrayEquals(new String[] {"Привет, мир!<br>Вторая строка<br>"}, texts(list.findLinesAt(1500)));
    SubtitleList.Line second = list.findLinesAt(3723004)[0];
    // 01:02:03,004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms, and 01:02:05,000 is 3725000 ms.
    assertEquals(3723004, second.startTime);
    assertEquals(3725000, second.endTime);
    assertEquals("Ёлка и ещё<br>", second.text);
    // SRT lines are type 1, while the SSA lines in the renderer tests are type 2.
    assertEquals(1, second.type);
  }

  @Test
  public void windows1251SrtParsesWithItsCharset() throws Exception {
    Charset cp1251 = Charset.forName("windows-1251");
    // jchardet knows no Cyrillic single-byte charset: detection answers "none", not a wrong one
    byte[] bytes = SRT.getBytes(cp1251);
    assertNull(UniversalCharsetDetector.getInstance().detect(new ByteArrayInputStream(bytes), bytes.length));
    SubtitleList list = parse(SRT, cp1251, "windows-1251");
    assertEquals(2, list.size());
    // 4000 is the first cue's end time, so an end time also counts as covered.
    assertEquals("Привет, мир!<br>Вторая строка<br>", list.findLinesAt(4000)[0].text);
    assertEquals("Ёлка и ещё<br>", list.findLinesAt(3724000)[0].text);
  }

  @Test
  public void charsetDetectorsTellAsciiUtf8AndNothing() {
    byte[] ascii = "plain text".getBytes(StandardCharsets.US_ASCII);
    byte[] utf8 = "Größe überall".getBytes(StandardCharsets.UTF_8);
    UniversalCharsetDetector universal = UniversalCharsetDetector.getInstance();
    assertEquals("US-ASCII", universal.detectCharset(new ByteArrayInputStream(ascii), ascii.length).name());
    assertEquals("UTF-8", universal.detect(new ByteArrayInputStream(utf8), utf8.length).name());
    // The ASCII detector is given 10 bytes, exactly the length of "plain text".
    assertEquals("US-ASCII", AsciiCharsetDetector.getInstance().detectCharset(new ByteArrayInputStream(ascii), 10).name());
    // In the UTF-8 text the third byte is already outside ASCII, so the ASCII detector answers
    // VoidCharset instead of a named charset.
    assertEquals(VoidCharset.getInstance(), AsciiCharsetDetector.getInstance().detectCharset(new ByteArrayInputStream(utf8), 10));
  }

  @Test
  public void asciiDetectorChecksOnlyTheBytesAskedFor() {
    byte[] bytes = "plain text, then ü".getBytes(StandardCharsets.UTF_8);
    // The ü starts after byte 10, so the 10 bytes checked are pure ASCII.
    assertEquals("US-ASCII", AsciiCharsetDetector.getInstance().detectCharset(new ByteArrayInputStream(bytes), 10).name());
  }

  /** HZ text names a charset this JVM lacks: the detector falls back to its other candidates. */
  @Test
  public void universalDetectorPassesOverACharsetTheJvmLacks() {
    byte[] hz = "Hello ~{<:Ky2;S{#,NR2;R*#!~} there\n".getBytes(StandardCharsets.US_ASCII);
    assertEquals("UTF-8", UniversalCharsetDetector.getInstance().detectCharset(new ByteArrayInputStream(hz), hz.length).name());
  }

  @Test
  public void lastCueWithoutABlankLineIsKept() throws Exception {
    SubtitleList list = parse("1\n00:00:01,000 --> 00:00:02,000\nfirst\n\n2\n00:00:03,000 --> 00:00:04,000\nlast", StandardCharsets.UTF_8, null);
    assertArrayEquals(new String[] {"last<br>"}, texts(list.findLinesAt(3500)));
  }

  @Test
  public void brokenSrtKeepsTheCuesBeforeTheFault() throws Exception {
    // Cue 2's time line has no milliseconds and no end time. Parsing stops there, so the
    // well-formed cue 3 is lost as well.
    String broken = "1\n00:00:01,000 --> 00:00:02,000\nfirst\n\n2\n00:00:03 --> bad\nsecond\n\n3\n00:00:05,000 --> 00:00:06,000\nthird\n\n";
    SubtitleList list = parse(broken, StandardCharsets.UTF_8, null);
    assertEquals(1, list.size());
    // A lone cue number with nothing after it gives an empty list, not an error.
    assertEquals(0, parse("1\n", StandardCharsets.UTF_8, null).size());
  }

  @Test
  public void findLinesAtGivesOverlappingLinesAndNoneBetweenCues() {
    SubtitleList list = new SubtitleList();
    assertNull(list.findLinesAt(0));
    // Cues 1 and 2 overlap from 4000 to 5000. Nothing covers 2000 to 3000, or anything after 9000.
    long[][] cues = {{1000, 2000}, {3000, 6000}, {4000, 5000}, {8000, 9000}};
    for (int i = 0; i < cues.length; i++) {
      // Line is an inner class, so it is created from a list instance.
      SubtitleList.Line line = list.new Line();
      line.startTime = cues[i][0];
      line.endTime = cues[i][1];
      line.text = "cue" + i;
      list.add(line);
    }
    // 2000 is cue0's end, so ranges are closed at both ends. Between cues the answer is null, not
    // an empty array.
    assertArrayEquals(new String[] {"cue0"}, texts(list.findLinesAt(2000)));
    assertNull(list.findLinesAt(2500));
    String[] both = texts(list.findLinesAt(4500));
    // Sorted first, since the order in which overlapping lines come back is not checked.
    Arrays.sort(both);
    assertArrayEquals(new String[] {"cue1", "cue2"}, both);
    assertArrayEquals(new String[] {"cue3"}, texts(list.findLinesAt(8000)));
    assertNull(list.findLinesAt(9001));
  }

  /**
   * Play resolution is 384x288. Default has a colour in &H form and alignment 2. Sign is bold (-1)
   * with alignment 8.
   */
  private static final String SSA_HEADER = "[Script Info]\nPlayResX: 384\nPlayResY: 288\n\n[V4+ Styles]\n"
      + "Format: Name, Fontname, Fontsize, PrimaryColour, Bold, Italic, Alignment\n"
      + "Style: Default,Arial,20,&H0000FFFF,0,0,2\nStyle: Sign,Arial,16,&H00FF8000,-1,0,8\n";

  @Test
  public void ssaHeaderGivesResolutionAndStyles() {
    SsaHeaderParser parser = new SsaHeaderParser(SSA_HEADER);
    assertEquals(384f, parser.playResX, 0);
    assertEquals(288f, parser.playResY, 0);
    assertEquals(2, parser.styles.size());
    // Values stay raw strings, looked up first by style name and then by the Format field name.
    assertEquals("&H00FF8000", parser.styles.get("Sign").get("PrimaryColour"));
    assertEquals("8", parser.styles.get("Sign").get("Alignment"));
    SsaHeaderParser none = new SsaHeaderParser("[Script Info]\n");
    // Without PlayResX the width falls back to 1280.
    assertEquals(1280f, none.playResX, 0);
    assertTrue(none.styles.isEmpty());
  }

  @Test
  public void rendererShowsSsaOverrideTagsStyleAndPosition() {
    FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
    TextView[] front = new TextView[2];
    TextView[] shadow = new TextView[2];
    // Each shadow is added before its front view, so the front draws on top. A size of -1 is
    // MATCH_PARENT.
    for (int i = 0; i < 2; i++) {
      front[i] = new TextView(frame.getContext());
      shadow[i] = new TextView(frame.getContext());
      frame.addView(shadow[i], new FrameLayout.LayoutParams(-1, -1));
      frame.addView(front[i], new FrameLayout.LayoutParams(-1, -1));
    }
    DisplayMetrics metrics = new DisplayMetrics();
    metrics.widthPixels = 1920;
    metrics.heightPixels = 1080;
    SubtitleRenderer renderer = new SubtitleRenderer(front, shadow, metrics, 0xFFFFFFFF, 0, 0);
    SubtitleList list = new SubtitleList();
    list.style = new SsaHeaderParser(SSA_HEADER);
    SubtitleList.Line dialogue = list.new Line();
    dialogue.type = 2;
    // Fields are comma separated: the third names the style, and all text after the eighth comma
    // is the line. The comma in "text, more" therefore stays in the text, and \N becomes a line
    // break.
    dialogue.text = "1,0,Sign,,0,0,0,,{\\b1}Bold{\\b0} text, more\\Nnext";
    SubtitleList.Line positioned = list.new Line();
    positioned.type = 2;
    positioned.text = "2,0,Default,,0,0,0,,{\\pos(192,144)}Here";
    renderer.showLines(new SubtitleList.Line[] {dialogue, positioned}, list);

    CharSequence shown = front[0].getText();
    // The override tags {\b1} and {\b0} are taken out of the shown text.
    assertEquals("Bold text, more\nnext", shown.toString());
    assertEquals(shown.toString(), shadow[0].getText().toString());
    // the style is bold (Bold -1) and the {\b1} tag bolds its word
    StyleSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
    assertTrue(spans.length > 0);
    assertEquals(Typeface.BOLD, spans[0].getStyle());
    // &H00FF8000 is BGR: blue 0xFF, green 0x80, red 0x00
    assertEquals(0xFF0080FF, front[0].getCurrentTextColor());
    // Alignment 8 of the Sign style puts the line at the top.
    assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) front[0].getLayoutParams()).gravity);
    // pos(192,144) in a 384x288 script is the middle of a 1920x1080 screen
    assertEquals("Here", front[1].getText().toString());
    // 192 of 384 is half of 1920, so 960 px. 144 of 288 is half of 1080, so 540 px.
    assertEquals(960, front[1].getPaddingLeft());
    assertEquals(540, front[1].getPaddingTop());
    // The shadow sits 2 px to the right of its front view.
    assertEquals(962, shadow[1].getPaddingLeft());

    renderer.resetAll();
    assertEquals("", front[0].getText().toString());
    assertEquals(-350, renderer.shiftVertical(-1000));
    assertFalse(front[1].getPaddingTop() == 540);
  }

  /** SSA v4 styles give their colours in decimal: 65535 is red and green. */
  @Test
  public void rendererReadsADecimalColour() {
    TextView front = new TextView(RuntimeEnvironment.getApplication()), shadow = new TextView(front.getContext());
    FrameLayout frame = new FrameLayout(front.getContext());
    frame.addView(shadow, new FrameLayout.LayoutParams(-1, -1));
    frame.addView(front, new FrameLayout.LayoutParams(-1, -1));
    SubtitleRenderer renderer = new SubtitleRenderer(new TextView[] {front}, new TextView[] {shadow}, new DisplayMetrics(), 0xFFFFFFFF, 0, 0);
    SubtitleList list = new SubtitleList();
    list.style = new SsaHeaderParser(SSA_HEADER.replace("&H0000FFFF", "65535"));
    SubtitleList.Line line = list.new Line();
    line.type = 2;
    line.text = "1,0,Default,,0,0,0,,Text";
    renderer.showLines(new SubtitleList.Line[] {line}, list);
    // 65535 is 0x0000FFFF. Read as BGR, that is blue 0x00, green 0xFF and red 0xFF, shown opaque
    // as 0xFFFFFF00.
    assertEquals(0xFFFFFF00, front.getCurrentTextColor());
  }
}
