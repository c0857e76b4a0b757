/*
 * Integration tests for the file-system listers. A temporary local folder is listed in every sort
 * order. An NFS export is listed and a file in it is streamed. A loopback WebDAV server answers
 * PROPFIND with a fixed multistatus and checks basic authentication. Status codes seen here are 0
 * for success, 1 for refused credentials and 2 for a missing folder.
 */
package app.filesystem;

import static app.stream2.DataSourcesTest.assertDelivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Listings.load;
import static testing.Listings.names;

import android.net.Uri;
import app.stream2.DataSource;
import app.stream2.StreamFactory;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Listings.Listing;
import testing.NfsServer;
import webdav.NfsStream;

@RunWith(RobolectricTestRunner.class)
public class FileSystemsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void localFolderInEachSortOrder() throws Exception {
    File dir = tmp.newFolder("Films");
    // name, size, modified: name, size and time orders all differ
    Object[][] files = {{"b.mkv", 300, 1000}, {"A.avi", 100, 3000}, {"c.jpg", 200, 2000}};
    for (Object[] f : files) {
      File file = new File(dir, (String) f[0]);
      Files.write(file.toPath(), new byte[(Integer) f[1]]);
      // The third value is in seconds; it is multiplied by 1000 because setLastModified takes
      // milliseconds.
      file.setLastModified((Integer) f[2] * 1000L);
    }
    // Orders 0 to 5 are name ascending and descending, size ascending and descending, and time
    // oldest and newest first. Name order ignores case, so "A.avi" sorts before "b.mkv".
    List<List<String>> expected = List.of(
        List.of("A.avi", "b.mkv", "c.jpg"), List.of("c.jpg", "b.mkv", "A.avi"),
        List.of("A.avi", "c.jpg", "b.mkv"), List.of("b.mkv", "c.jpg", "A.avi"),
        List.of("b.mkv", "c.jpg", "A.avi"), List.of("A.avi", "c.jpg", "b.mkv"));
    for (int order = 0; order < 6; order++) {
      assertEquals("order " + order, expected.get(order),
          names(load(BaseFileSystem.create(0, order), dir.getPath()).index));
    }
    FileIndex shuffled = load(BaseFileSystem.create(0, 6), dir.getPath()).index;
    // Order 6 gives no fixed sequence, so only the set of names is compared.
    assertEquals(new HashSet<>(expected.get(0)), new HashSet<>(names(shuffled)));

    // The lookup ignores case, since "C.JPG" finds c.jpg.
    FileIndex.FileEntry image = shuffled.findByName("C.JPG");
    assertEquals(4, image.mediaType);
    assertEquals(0, image.type);
    assertEquals(dir.getPath(), image.parentPath);
    // Local entries resolve to a file Uri of the entry's path.
    assertEquals(Uri.fromFile(new File(dir, "c.jpg")),
        BaseFileSystem.create(0, 0).resolveUri(image));

    // A folder that does not exist reports status 2.
    assertEquals(2, load(BaseFileSystem.create(0, 0), dir.getPath() + "/missing").status());
  }

  @Test
  public void nfsExportListed() throws Exception {
    try (NfsServer nfs = new NfsServer()) {
      new File(nfs.exportDir, "Season 1").mkdir();
      byte[] film = "ten bytes!".getBytes(StandardCharsets.US_ASCII);
      Files.write(new File(nfs.exportDir, "Season 1/ep1.mkv").toPath(), film);
      // Type 5 lists NFS URLs, starting at the export root.
      Listing root = load(BaseFileSystem.create(5, 0), nfs.url(""));
      assertEquals(0, root.status());
      // "Season 1" is the export's only entry, so it sits at index 0.
      FileIndex.FileEntry season = root.index.getEntry(0);
      assertEquals(nfs.url("Season 1"), season.path);
      assertEquals(5, season.type);
      assertTrue(season.isDirectory);
      FileIndex.FileEntry episode = load(BaseFileSystem.create(5, 0), season.path).index.getEntry(0);
      assertEquals(nfs.url("Season 1/ep1.mkv"), episode.path);
      assertEquals(10, episode.size);
      // The NFS URL must open as an NfsStream and deliver exactly the ten bytes written.
      DataSource stream = StreamFactory.openLocation(episode.path);
      assertTrue(stream instanceof NfsStream);
      assertDelivers(film, stream, 4);

      // libnfs's uid option lists as nobody, whom the folder's mode refuses: an authentication error
      new File(nfs.exportDir, "Private").mkdir();
      new File(nfs.exportDir, "Private").setReadable(false, false);
      // The uid option travels in the URL's query.
      assertEquals(1, load(BaseFileSystem.create(5, 0), nfs.url("Private?uid=65534")).status());
    }
  }

  /**
   * The three responses cover the listed folder itself with a relative href, a subfolder with an
   * absolute href whose HOST is filled with the server address, and a file with a size and time.
   * The hrefs use %20 for spaces.
   */
  private static final String MULTISTATUS = "<?xml version=\"1.0\"?>"
      + "<d:multistatus xmlns:d=\"DAV:\">"
      + "<d:response><d:href>/dav/My%20Films/</d:href><d:propstat><d:prop>"
      + "<d:resourcetype><d:collection/></d:resourcetype></d:prop></d:propstat></d:response>"
      + "<d:response><d:href>http://HOST/dav/My%20Films/Extras/</d:href><d:propstat><d:prop>"
      + "<d:resourcetype><d:collection/></d:resourcetype>"
      + "<d:getlastmodified>Mon, 01 Jan 2024 10:00:00 GMT</d:getlastmodified></d:prop></d:propstat></d:response>"
      + "<d:response><d:href>/dav/My%20Films/a%20film.mkv</d:href><d:propstat><d:prop>"
      + "<d:resourcetype/><d:getcontentlength>1234</d:getcontentlength>"
      + "<d:getlastmodified>Tue, 02 Jan 2024 10:00:00 GMT</d:getlastmodified></d:prop></d:propstat></d:response>"
      + "</d:multistatus>";

  @Test
  public void webDavFolderFromPropfind() throws Exception {
    // Port 0 lets the system pick a free loopback port, which is then read back for the URLs.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String host = "127.0.0.1:" + server.getAddress().getPort();
    List<String> requests = new ArrayList<>();
    // Each request records its method, raw path and Depth header, so the test can check the exact
    // PROPFIND sent.
    server.createContext("/dav/", ex -> {
      requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " "
          + ex.getRequestHeaders().getFirst("Depth"));
      byte[] body = MULTISTATUS.replace("HOST", host).getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(207, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    }).setAuthenticator(new BasicAuthenticator("dav") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return user.equals("tv") && password.equals("p&ss w");
      }
    });
    server.start();
    try {
      // Type 3 is WebDAV and order 5 is newest first, as in the local test. The file, dated 2
      // January, therefore comes before Extras, dated 1 January.
      WebDavFileSystem fs = (WebDavFileSystem) BaseFileSystem.create(3, 5);
      fs.setCredentials("tv", "p&ss w");
      // The folder URL has a raw space and no trailing slash. The expected request shows it sent
      // as "/dav/My%20Films/".
      String folder = "dav://" + host + "/dav/My Films";
      Listing listing = load(fs, folder);
      assertEquals(0, listing.status());
      FileIndex index = listing.index;
      assertEquals("PROPFIND /dav/My%20Films/ 1", requests.get(requests.size() - 1));
      // newest first; the folder itself is not listed
      assertEquals(List.of("a film.mkv", "Extras"), names(index));
      FileIndex.FileEntry film = index.getEntry(0);
      assertEquals(folder + "/a film.mkv", film.path);
      assertEquals(1234, film.size);
      assertEquals(3, film.type);
      assertFalse(film.isDirectory);
      assertTrue(index.getEntry(1).isDirectory);
      // the stream gets the credentials in the query that WebDavSource reads
      assertEquals(folder + "/a film.mkv?u=tv&p=p%26ss+w", fs.resolvePath(film.path));

      WebDavFileSystem wrong = (WebDavFileSystem) BaseFileSystem.create(3, 0);
      wrong.setCredentials("tv", "wrong");
      // The server's refusal of a wrong password shows up as status 1.
      assertEquals(1, load(wrong, folder).status());
    } finally {
      server.stop(0);
    }
  }
}
