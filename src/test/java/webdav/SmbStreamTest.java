/*
 * Starts one SambaServer for the whole class, with a file under Movies, and opens smb URLs through
 * StreamFactory.openLocation. With the right password the result must be an SmbStream that
 * delivers the file's bytes; with a wrong password or a missing file the result must be null. The
 * password holds '&' and '+', so it only gets through when the encoding of the query and its
 * decoding agree.
 */
package webdav;

import static app.stream2.DataSourcesTest.assertDelivers;
import static app.stream2.DataSourcesTest.bytes;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.stream2.DataSource;
import app.stream2.StreamFactory;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.SambaServer;

@RunWith(RobolectricTestRunner.class)
public class SmbStreamTest {
  private static SambaServer smbd;
  private static final byte[] DATA = bytes(3, 300_000);

  @BeforeClass
  public static void startSmbd() throws Exception {
    smbd = new SambaServer("s3cret&+");
    new File(smbd.shareDir, "Movies").mkdir();
    // The space in the file name reaches the URL path unencoded, because SambaServer.url does not
    // escape it.
    Files.write(new File(smbd.shareDir, "Movies/a film.mkv").toPath(), DATA);
  }

  @AfterClass
  public static void stopSmbd() {
    smbd.close();
  }

  // the query as SmbFileSystem.buildUrl writes it
  private static String url(String path, String password) {
    // URLEncoder turns "s3cret&+" into "s3cret%26%2B"; unencoded, the '&' would split the query
    // and the '+' would be decoded as a space.
    return smbd.url(path) + "?p=" + URLEncoder.encode(password) + "&u=" + smbd.user;
  }

  @Test
  public void readsFileFromShare() throws Exception {
    DataSource source = StreamFactory.openLocation(url("Movies/a film.mkv", smbd.password));
    assertTrue(source instanceof SmbStream);
    assertDelivers(DATA, source, 123_456);
  }

  @Test
  public void wrongPasswordOrMissingFileOpensNothing() {
    // Both failures must give null rather than throw.
    assertNull(StreamFactory.openLocation(url("Movies/a film.mkv", "wrong")));
    assertNull(StreamFactory.openLocation(url("Movies/none.mkv", smbd.password)));
  }
}
