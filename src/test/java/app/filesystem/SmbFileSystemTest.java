/*
 * Tests SmbFileSystem against a loopback smbd shared by all tests and started once. A helper
 * configures a type 1 file system, lists the Movies folder and records the status and the entries.
 * The tests cover SMB1 listing through jcifs and SMB2 listing chosen by a leading "$" in the
 * domain. They check the credential query that resolvePath adds, including its v=2 marker, and
 * reading a file through NfsStream. Wrong passwords report status 1.
 */
package app.filesystem;

import static app.stream2.DataSourcesTest.assertDelivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.stream2.DataSource;
import app.stream2.StreamFactory;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Listings;
import testing.SambaServer;
import webdav.NfsStream;

/** An SMB share of Samba's smbd on loopback, through jcifs (SMB1) and through FileListing (SMB2),
 * whose files are read through the native engine's file calls (webdav.NfsStream). */
@RunWith(RobolectricTestRunner.class)
public class SmbFileSystemTest {
  private static SambaServer smbd;
  /**
   * Filled from a seeded Random, so its bytes are the same on every run and differ from b.mkv's
   * zeros.
   */
  private static final byte[] FILM = new byte[300];

  @BeforeClass
  public static void startSmbd() throws Exception {
    smbd = new SambaServer("s3cret");
    new Random(1).nextBytes(FILM);
    File movies = new File(smbd.shareDir, "Movies");
    new File(movies, "Extras").mkdirs();
    Files.write(new File(movies, "b.mkv").toPath(), new byte[100]);
    Files.write(new File(movies, "a.mkv").toPath(), FILM);
  }

  @AfterClass
  public static void stopSmbd() {
    smbd.close();
  }

  private int status;
  private FileIndex listed;

  /** domain "$" asks for SMB2 (the share dialog's checkbox). */
  private SmbFileSystem load(String domain, String password, int order) throws Exception {
    SmbFileSystem fs = (SmbFileSystem) BaseFileSystem.create(1, order);
    fs.configure(domain, smbd.user, password);
    // Fills status and listed for the test to inspect.
    Listings.Listing listing = Listings.load(fs, smbd.url("Movies/"));
    status = listing.status();
    listed = listing.index;
    return fs;
  }

  private List<String> entries() {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < listed.getCount(); i++) {
      FileIndex.FileEntry e = listed.getEntry(i);
      // Files print as "name size" and folders as "name/", so one list compares both kinds.
      names.add(e.name + (e.isDirectory ? "/" : " " + e.size));
    }
    return names;
  }

  @Test
  public void shareListedThroughJcifs() throws Exception {
    // Order 3 is size descending, so the 300-byte a.mkv comes before the 100-byte b.mkv.
    SmbFileSystem fs = load("", smbd.password, 3);
    assertEquals(0, status);
    // size descending
    assertEquals(List.of("a.mkv 300", "b.mkv 100", "Extras/"), entries());
    FileIndex.FileEntry film = listed.getEntry(0);
    assertEquals(smbd.url("Movies/a.mkv"), film.path);
    assertEquals(1, film.type);
    // With an empty domain no d key is written. The password and user follow in the query that
    // SmbStream reads back.
    assertEquals(smbd.url("Movies/a.mkv") + "?p=s3cret&u=" + smbd.user, fs.resolvePath(film.path));

    load("", "wrong", 0);
    assertEquals(1, status);
  }

  @Test
  public void shareListedThroughFileListing() throws Exception {
    SmbFileSystem fs = load("$", smbd.password, 0);
    assertEquals(0, status);
    assertEquals(List.of("a.mkv 300", "b.mkv 100", "Extras/"), entries());
    FileIndex.FileEntry extras = listed.getEntry(2);
    assertTrue(extras.isDirectory);
    assertEquals(smbd.url("Movies/Extras"), extras.path);
    // streams open it with SMB2 too
    assertTrue(fs.resolvePath(extras.path).endsWith("&v=2"));
    // The SMB2 URL opens as an NfsStream, which must deliver all 300 bytes of FILM.
    DataSource film = StreamFactory.openLocation(fs.resolvePath(listed.getEntry(0).path));
    assertTrue(film instanceof NfsStream);
    assertDelivers(FILM, film, 100);
    // the SMB2 marker is no part of the domain
    fs.configure("$WG", smbd.user, smbd.password);
    // Only the leading "$" is removed, leaving WG as the d value, followed by v=2.
    assertEquals(smbd.url("Movies/Extras") + "?d=WG&p=s3cret&u=" + smbd.user + "&v=2", fs.resolvePath(extras.path));
    // once SMB2 has listed entries, a refused SMB2 login is reported without the jcifs fallback
    fs.configure("$", smbd.user, "wrong");
    // The same file system reconfigured with a wrong password must report the refusal instead of
    // falling back to jcifs.
    assertEquals(1, Listings.load(fs, smbd.url("Movies/")).status());
    // set back to SMB1, it lists through jcifs and its files open with SMB1 too
    fs.configure("", smbd.user, smbd.password);
    assertEquals(0, Listings.load(fs, smbd.url("Movies/")).status());
    // After switching back to SMB1, the resolved paths no longer carry v=2.
    assertFalse(fs.resolvePath(extras.path).contains("v=2"));

    load("$", "wrong", 0);
    assertEquals(1, status);
    // A fresh SMB2 file system with a wrong password fails and lists nothing.
    assertFalse(listed.getCount() > 0);
  }
}
