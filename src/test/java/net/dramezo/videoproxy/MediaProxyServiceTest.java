package net.dramezo.videoproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;
import android.preference.PreferenceManager;
import app.stream2.DataSourcesTest;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import playlist.Playlist;
import playlist.PlaylistController;
import testing.MediaHost;
import testing.TestHttpServer;

/** The proxy on 127.0.0.1:8087 and the playlist controller, through the service as the app starts and binds it. */
@RunWith(RobolectricTestRunner.class)
public class MediaProxyServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * 300,000 bytes of test data written to files and served back, so each byte of a response can be
   * compared.
   */
  private static final byte[] DATA = DataSourcesTest.bytes(7, 300_000);
  private MediaProxyService service;

  @Before
  public void startService() {
    service = MediaHost.startProxy();
  }

  @After
  public void stopService() throws IOException {
    MediaHost.stopProxy();
  }

  /** Status, the Content-Type, Content-Length and Content-Range headers, and the body. */
  private static Object[] request(String method, String path, String range) throws IOException {
    // The result array holds the status at 0, then Content-Type, Content-Length and Content-Range,
    // and the body at 4. Error statuses (400 and up) are read from the error stream, and a missing
    // stream, as for HEAD, gives an empty body.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8087" + path).openConnection();
    c.setRequestMethod(method);
    if (range != null) c.setRequestProperty("Range", range);
    int status = c.getResponseCode();
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      return new Object[] {status, c.getContentType(), c.getHeaderField("Content-Length"),
          c.getHeaderField("Content-Range"), in == null ? new byte[0] : in.readAllBytes()};
    } finally {
      c.disconnect();
    }
  }

  private static void assertServes(byte[] data, String path, String type) throws IOException {
    Object[] whole = request("GET", path, null);
    assertEquals(200, whole[0]);
    assertEquals(type, whole[1]);
    assertEquals(String.valueOf(data.length), whole[2]);
    assertArrayEquals(data, (byte[]) whole[4]);
    // For 300,000 bytes the range starts at 100001, so the proxy must answer 206 with "bytes
    // 100001-299999/300000" and the last 199,999 bytes.
    int from = data.length / 3 + 1;
    Object[] rest = request("GET", path, "bytes=" + from + "-");
    assertEquals(206, rest[0]);
    assertEquals("bytes " + from + "-" + (data.length - 1) + "/" + data.length, rest[3]);
    assertArrayEquals(Arrays.copyOfRange(data, from, data.length), (byte[]) rest[4]);
  }

  private static String fileUrl(String location) {
    return "/file/?fileurl=" + URLEncoder.encode(location);
  }

  @Test
  public void fileUrlServesLocalAndHttpSources() throws Exception {
    File file = tmp.newFile("clip one.mp4");
    Files.write(file.toPath(), DATA);
    assertServes(DATA, fileUrl(file.toURI().toString().replace("file:/", "file:///")), "video/mp4");
    try (TestHttpServer http = new TestHttpServer()) {
      http.serve("/media/song.mp3", DATA, null, null);
      assertServes(DATA, fileUrl(http.url("/media/song.mp3")), "audio/mpeg");
      assertEquals(404, request("GET", fileUrl(http.url("/media/none.mp3")), null)[0]);
    }

    // HEAD for bytes 1000-1999 has to report 206 and a length of 1000 while sending no body.
    Object[] head = request("HEAD", fileUrl(file.getPath()), "bytes=1000-1999");
    assertEquals(206, head[0]);
    assertEquals("1000", head[2]);
    assertEquals(0, ((byte[]) head[4]).length);
    // A range that starts at the file's length is past its last byte, so the proxy answers 416.
    assertEquals(416, request("GET", fileUrl(file.getPath()), "bytes=" + DATA.length + "-")[0]);
    assertEquals(404, request("GET", fileUrl(file.getPath() + ".none"), null)[0]);
    // A path other than /file/ and a /file/ with no fileurl both give 404.
    assertEquals(404, request("GET", "/other/?fileurl=" + file.getPath(), null)[0]);
    assertEquals(404, request("GET", "/file/", null)[0]);
  }

  @Test
  public void streamServesTheDvdPartsJoinedAfterUpdateCache() throws Exception {
    File dir = tmp.newFolder("VIDEO_TS");
    byte[] part1 = DataSourcesTest.bytes(8, 1_100_000), part2 = DataSourcesTest.bytes(9, 60_000);
    Files.write(new File(dir, "VTS_01_1.VOB").toPath(), part1);
    Files.write(new File(dir, "VTS_01_2.VOB").toPath(), part2);
    // Joins the two parts into the 1,160,000 bytes that /stream/ must serve in order.
    byte[] all = Arrays.copyOf(part1, part1.length + part2.length);
    System.arraycopy(part2, 0, all, part1.length, part2.length);

    // Before any updateCache, /stream/ has nothing to serve and answers 404.
    assertEquals(404, request("GET", "/stream/", null)[0]);
    service.updateCache(dir + "/VTS_01_0.IFO");
    assertServes(all, "/stream/", "video/mpeg");

    // without the cache, and again after the players' stopCache
    PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("cacheDisable", true).commit();
    service.stopCache();
    service.updateCache(Uri.fromFile(dir).toString() + "/VTS_01_0.IFO");
    assertServes(all, "/stream/", "video/mpeg");
    // No VTS_02 parts exist in the folder, so this set leaves /stream/ with nothing to serve.
    service.updateCache(dir + "/VTS_02_0.IFO");
    assertEquals(404, request("GET", "/stream/", null)[0]);
  }

  @Test
  public void destroyedServiceClosesThePort() throws Exception {
    assertEquals(404, request("GET", "/stream/", null)[0]);
    // onDestroy is called directly, and afterwards a connection to the port has to be refused.
    service.onDestroy();
    try {
      request("GET", "/stream/", null);
      throw new AssertionError("the proxy still answers");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void controllerWalksThePlaylistAndRunsOffBothEnds() {
    PlaylistController monitor = service.getPlaylistController();
    Playlist playlist = new Playlist("Files", "", "");
    for (String name : new String[] {"a", "b", "c"}) {
      // Three items a, b and c, each a file URI under /m with its name as title.
      playlist.addItem(null, name, Uri.parse("file:///m/" + name), null, name, "/m", null, null);
    }
    monitor.setPlaylist(playlist);
    assertSame(playlist, monitor.getPlaylist());
    // The index starts at 0 and next moves it to 1 and then 2. Another next runs past the end,
    // where getItem gives null; previous from there returns 2. After seek(0), previous runs off
    // the front, next comes back to 0, and last gives 2.
    assertEquals(0, monitor.current());
    assertEquals(1, monitor.next());
    assertEquals(2, monitor.next());
    assertEquals("c", playlist.getItem(monitor.current()).title);
    assertNull(playlist.getItem(monitor.next()));
    assertEquals(2, monitor.previous());
    assertEquals(0, monitor.seek(0));
    assertNull(playlist.getItem(monitor.previous()));
    assertEquals(0, monitor.next());
    assertEquals(2, monitor.last());

    // The extra true makes the list continuous: from 0, previous wraps to the last index 1, and
    // next from 1 wraps back to 0.
    Playlist continuous = new Playlist("Filelist", "", "", true);
    continuous.addItem(null, "a", Uri.parse("file:///m/a"), null, "", "", null, null);
    continuous.addItem(null, "b", Uri.parse("file:///m/b"), null, "", "", null, null);
    monitor.setPlaylist(continuous);
    assertEquals(1, monitor.previous());
    assertEquals(0, monitor.next());
  }
}
