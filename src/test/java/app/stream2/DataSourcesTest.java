/*
 * Checks that StreamFactory.openLocation picks the right DataSource for each kind of location:
 * http, upnp, dav, a plain path, a file URL and a DVD IFO. Each source must report its length and
 * read both from the start and from an offset, which the shared assertDelivers helper checks. A
 * TestHttpServer is started before every test and closed after it. It serves one open file and one
 * behind Basic authentication, and tests add live or removed paths to it. Locations that cannot be
 * opened give null. ContentSource is built directly against a Robolectric content provider.
 */
package app.stream2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import errors.CacheException;
import errors.ProxyException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.TestHttpServer;
import webdav.ContentSource;
import webdav.WebDavSource;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private static final byte[] DATA = bytes(1, 200_000);
  private TestHttpServer http;

  /**
   * The same seed and size always give the same bytes, so CachedSourcesTest and other callers can
   * rebuild expected data without storing it.
   */
  public static byte[] bytes(long seed, int size) {
    byte[] b = new byte[size];
    new Random(seed).nextBytes(b);
    return b;
  }

  /** Full read, read from an offset, and the length, against data. */
  public static void assertDelivers(byte[] data, DataSource source, int offset) throws Exception {
    assertEquals(data.length, source.length());
    try (InputStream in = source.getInputStream()) {
      assertArrayEquals(data, in.readAllBytes());
    }
    try (InputStream in = source.openStreamAt(offset)) {
      assertArrayEquals(Arrays.copyOfRange(data, offset, data.length), in.readAllBytes());
    }
  }

  @Before
  public void startServer() throws Exception {
    http = new TestHttpServer();
    http.serve("/media/file.bin", DATA, null, null);
    // The path holds a space, and this file needs the user name and password that
    // webDavUsesBasicAuthFromQuery sends in its query.
    http.serve("/dav/My Movies/film.bin", DATA, "tv", "p&ss w");
  }

  @After
  public void stopServer() {
    http.close();
  }

  @Test
  public void httpSourceReadsWithRanges() throws Exception {
    DataSource source = StreamFactory.openLocation(http.url("/media/file.bin"));
    assertTrue(source instanceof HttpSource);
    assertDelivers(DATA, source, 150_001);
    source.close();
    // A path the server does not have makes openLocation return null, rather than a source that
    // only fails later on read.
    assertNull(StreamFactory.openLocation(http.url("/media/none.bin")));
  }

  /** A server that ignores Range (here a live stream) gives the bytes from the position; one that
   * has lost the file gives no bytes. */
  @Test
  public void httpAndUpnpGiveOnlyTheBytesAsked() throws Exception {
    http.live("/live.ts", DATA);
    for (String scheme : new String[] {"http://", "upnp://"}) {
      DataSource live = StreamFactory.openLocation(scheme + http.hostPort() + "/live.ts");
      try (InputStream in = live.openStreamAt(0)) {
        assertArrayEquals(DATA, in.readAllBytes());
      }
      try (InputStream in = live.openStreamAt(1000)) {
        assertArrayEquals(Arrays.copyOfRange(DATA, 1000, DATA.length), in.readAllBytes());
      }
      http.serve("/gone.bin", DATA, null, null);
      DataSource gone = StreamFactory.openLocation(scheme + http.hostPort() + "/gone.bin");
      // The file is served while the source is opened and removed right after. The CacheException
      // must therefore come from the later reads, not from openLocation.
      http.remove("/gone.bin");
      assertThrows(CacheException.class, () -> gone.getInputStream());
      assertThrows(CacheException.class, () -> gone.openStreamAt(5));
    }
  }

  @Test
  public void upnpIsReadAsHttp() throws Exception {
    DataSource source = StreamFactory.openLocation("upnp://" + http.hostPort() + "/media/file.bin");
    assertTrue(source instanceof WebDavStream);
    assertDelivers(DATA, source, 99_999);
    source.close();
  }

  @Test
  public void webDavUsesBasicAuthFromQuery() throws Exception {
    String location = "dav://" + http.hostPort() + "/dav/My Movies/film.bin?u=tv&p=";
    // The password travels form-encoded in the query, with %26 and + standing for characters it
    // holds. It must be decoded before Basic authentication, or the server refuses it and
    // openLocation gives null, as with the wrong password below.
    DataSource source = StreamFactory.openLocation(location + "p%26ss+w");
    assertTrue(source instanceof WebDavSource);
    // The dav scheme becomes http, the space in the path becomes %20, and the credential query is
    // not part of the path.
    assertEquals("http://" + http.hostPort() + "/dav/My%20Movies/film.bin", source.getPath());
    assertDelivers(DATA, source, 1);
    source.close();
    assertNull(StreamFactory.openLocation(location + "wrong"));
  }

  @Test
  public void webDavServerWithoutRangesIsReadFromThePosition() throws Exception {
    http.live("/dav/live.bin", DATA);
    DataSource source = StreamFactory.openLocation("dav://" + http.hostPort() + "/dav/live.bin");
    // A server without Range support must still deliver only the bytes from 150_000 on, the last
    // 50_000 of the 200_000.
    try (InputStream in = source.openStreamAt(150_000)) {
      assertArrayEquals(Arrays.copyOfRange(DATA, 150_000, DATA.length), in.readAllBytes());
    }
    source.close();
  }

  @Test
  public void filesByPathAndUrl() throws Exception {
    // The name holds a plus and a space. The file URL below checks that %2B is read back as a
    // plus, not as a space, while the raw space is accepted as is.
    File file = tmp.newFile("a+b c.bin");
    Files.write(file.toPath(), DATA);
    DataSource source = StreamFactory.openLocation(file.getPath());
    assertTrue(source instanceof FileSource);
    assertDelivers(DATA, source, 5);
    assertDelivers(DATA, StreamFactory.openLocation("file://" + file.getPath().replace("+", "%2B")), 7);
    assertNull(StreamFactory.openLocation(file.getPath() + ".none"));
    // An unknown scheme gives null, even though the server would answer the same path over HTTP.
    assertNull(StreamFactory.openLocation("ftp://" + http.hostPort() + "/media/file.bin"));
  }

  @Test
  public void multiPartJoinsVobsForIfo() throws Exception {
    File dir = tmp.newFolder("VIDEO_TS");
    byte[] part1 = bytes(2, 70_000), part2 = bytes(3, 50_000);
    Files.write(new File(dir, "VTS_01_1.VOB").toPath(), part1);
    Files.write(new File(dir, "VTS_01_2.VOB").toPath(), part2);
    byte[] all = Arrays.copyOf(part1, part1.length + part2.length);
    System.arraycopy(part2, 0, all, part1.length, part2.length);

    // No IFO file exists here. Opening VTS_01_0.IFO joins VTS_01_1.VOB and VTS_01_2.VOB, in part
    // order, into one source of 120_000 bytes.
    DataSource source = StreamFactory.openLocation(dir + "/VTS_01_0.IFO");
    assertTrue(source instanceof MultiPartSource);
    // Offset 65_000 lies in the first part, so its suffix read crosses into the second part.
    // Offset 80_000 below starts 10_000 bytes into the second part.
    assertDelivers(all, source, 65_000);
    try (InputStream in = source.openStreamAt(80_000)) {
      assertArrayEquals(Arrays.copyOfRange(all, 80_000, all.length), in.readAllBytes());
    }
    // each part read is closed on the way, and the last when the joined stream is closed
    assertEquals(0, openFilesIn(dir));
    // Title 02 has no VOB parts in the folder, so there is nothing to join.
    assertNull(StreamFactory.openLocation(dir + "/VTS_02_0.IFO"));
  }

  /** Files in dir that this process holds open. */
  private static long openFilesIn(File dir) throws IOException {
    // Works only where /proc/self/fd exists, with one link per open descriptor. Those links name
    // resolved paths, so dir is made canonical to compare like with like.
    Path path = dir.getCanonicalFile().toPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).startsWith(path);
        } catch (IOException closed) {
          return false;
        }
      }).count();
    }
  }

  public static class FilesProvider extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance itself. It must be set before
     * setupContentProvider.
     */
    static File dir;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Only the last URI segment picks the file in dir. A missing file makes
      // ParcelFileDescriptor.open throw FileNotFoundException.
      return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    /**
     * Every URI reports video/mp4, which ContentSource.getMimeType must pass on.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void contentSourceReadsThroughResolver() throws Exception {
    FilesProvider.dir = tmp.getRoot();
    Files.write(tmp.newFile("clip.mp4").toPath(), DATA);
    Robolectric.setupContentProvider(FilesProvider.class, "test.files");
    ContentSource source = new ContentSource("content://test.files/clip.mp4", RuntimeEnvironment.getApplication());
    assertDelivers(DATA, source, 123_457);
    assertEquals("video/mp4", source.getMimeType());
    try {
      // A missing file must fail already in the constructor, with a ProxyException.
      new ContentSource("content://test.files/none.mp4", RuntimeEnvironment.getApplication());
      throw new AssertionError("opened a missing file");
    } catch (ProxyException expected) {
    }
  }
}
