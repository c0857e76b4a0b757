/*
 * Tests PlaylistLoader on M3U files read from disk and on PLS files served over local HTTP. They
 * check titles, how relative and absolute entries are resolved, how a shared query is added and
 * that the flags are kept. A playlist with no playable entries, or one that cannot be read, gives
 * null.
 */
package app.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import playlist.Playlist;
import testing.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The varargs are title and URI pairs, so the item count is half their length. A lookup one past
   * the last item must return null.
   */
  private static void assertItems(Playlist playlist, String... titlesAndUris) {
    assertEquals(titlesAndUris.length / 2, playlist.getItemCount());
    for (int i = 0; i < titlesAndUris.length; i += 2) {
      assertEquals(titlesAndUris[i], playlist.getItem(i / 2).title);
      assertEquals(titlesAndUris[i + 1], playlist.getItem(i / 2).uri.toString());
    }
    assertNull(playlist.getItem(titlesAndUris.length / 2));
  }

  @Test
  public void m3uWithTitlesAndRelativeEntries() throws Exception {
    File dir = tmp.newFolder("music");
    // Covers a UTF-8 byte order mark, an EXTINF title with an accented letter, a blank line, a
    // comment, a path with a subfolder, an http URL with its own query and a rooted path.
    Files.write(new File(dir, "list.m3u8").toPath(), ("\uFEFF#EXTM3U\n"
        + "#EXTINF:123,Première chanson\nfirst.mp3\n"
        + "\n# a comment\nalbum/second.mp3\n"
        + "#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live?id=3\n"
        + "/other/third.mp3\n").getBytes(StandardCharsets.UTF_8));
    String base = "file://" + dir + "/";

    // The arguments are the playlist URL, the base that relative entries resolve against, a query
    // for entries and the flags that getFlags must return.
    Playlist playlist = new PlaylistLoader().load(base + "list.m3u8", base, "", 4);
    assertItems(playlist,
        "Première chanson", base + "first.mp3",
        null, base + "album/second.mp3",
        "Radio", "http://127.0.0.1:1/live?id=3",
        null, "file:///other/third.mp3");
    assertEquals(4, playlist.getFlags());
  }

  @Test
  public void plsOverHttpGetsTheQueryOnItsOwnEntries() throws Exception {
    try (TestHttpServer http = new TestHttpServer()) {
      // The entries are listed out of order, with CRLF line ends, and File2 has no title. Items
      // must still come out in number order 1 to 3.
      http.serve("/lists/radio.pls", ("[playlist]\r\nNumberOfEntries=3\r\n"
          + "File2=http://127.0.0.1:1/two.mp3?a=1\r\nTitle1=One\r\nFile1=one.mp3\r\n"
          + "File3=/top/three.mp3\r\nTitle3=Three\r\nVersion=2\r\n").getBytes(StandardCharsets.UTF_8), null, null);
      String base = http.url("/lists/");

      // Worked example: "token=x" is added to one.mp3 and to the host-rooted /top/three.mp3, but
      // the http entry with its own "?a=1" is left unchanged.
      Playlist playlist = new PlaylistLoader().load(base + "radio.pls?token=x", base, "token=x", 3);
      assertItems(playlist,
          "One", base + "one.mp3?token=x",
          null, "http://127.0.0.1:1/two.mp3?a=1",
          "Three", http.url("/top/three.mp3?token=x"));
      assertEquals(3, playlist.getFlags());

      // A playlist the server does not have gives null.
      assertNull(new PlaylistLoader().load(base + "none.pls", base, "", 0));
    }
  }

  @Test
  public void emptyOrUnreadablePlaylistIsNull() throws Exception {
    File empty = tmp.newFile("empty.m3u");
    // An EXTINF with no entry line after it yields no item, so the playlist is null.
    Files.write(empty.toPath(), "#EXTM3U\n#EXTINF:1,Nothing\n\n".getBytes(StandardCharsets.UTF_8));
    String base = "file://" + tmp.getRoot() + "/";
    assertNull(new PlaylistLoader().load(base + "empty.m3u", base, "", 0));
    assertNull(new PlaylistLoader().load(base + "missing.m3u", base, "", 0));
    File pls = tmp.newFile("empty.pls");
    Files.write(pls.toPath(), "[playlist]\nNumberOfEntries=0\n".getBytes(StandardCharsets.UTF_8));
    // A PLS that declares zero entries is also null.
    assertNull(new PlaylistLoader().load(base + "empty.pls", base, "", 0));
  }
}
