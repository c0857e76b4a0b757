/*
 * Runs MediaStoreScanner over two bookmarked shares, one served by a local test UPnP server and
 * one a temporary folder. It waits until the database records an indexed revision for both, then
 * searches through BaseFileSystem.create(6, 0). Bookmarks reach the scanner only through the
 * smb_shares preference, and resetIndex marks them for indexing. Search results return through a
 * listener, one status per callback.
 */
package app.mediastore;

import static net.dramezo.explorer.upnp.TestMediaServer.UDN_ID;
import static org.junit.Assert.assertEquals;
import static testing.Listings.await;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.dramezo.explorer.upnp.TestMediaServer;
import net.dramezo.explorer.upnp.UpnpBrowser;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreScannerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Cleared at each search and filled by the listener, so search() can wait for exactly two
   * callbacks.
   */
  private final List<Integer> statuses = new ArrayList<>();
  /**
   * Holds the index from the most recent callback, which search() lists once both callbacks have
   * arrived.
   */
  private FileIndex found;

  private List<String> search(String term) throws InterruptedException {
    statuses.clear();
    BaseFileSystem search = BaseFileSystem.create(6, 0);
    search.setListener((sender, index, status, message) -> {
      statuses.add(status);
      found = index;
    });
    search.load(term);
    await(() -> statuses.size() == 2);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < found.getCount(); i++) {
      FileIndex.FileEntry e = found.getEntry(i);
      // Each entry is rendered as "name mediaType type path" so a whole line can be compared as
      // one string.
      names.add(e.name + " " + e.mediaType + " " + e.type + " " + e.path);
    }
    return names;
  }

  private static boolean indexed(MediaDatabaseHelper db, int id) {
    try (Cursor c = db.getReadableDatabase().rawQuery(
        "SELECT current_revision_indexed_image FROM root_table WHERE _id = ?",
        new String[] {String.valueOf(id)})) {
      // A row counts as indexed once current_revision_indexed_image is above 0; a missing row
      // gives false.
      return c.moveToFirst() && c.getLong(0) > 0;
    }
  }

  @Test
  public void scannerIndexesSharesAndSearchFindsTheirItems() throws Exception {
    TestMediaServer media = new TestMediaServer();
    media.start();
    File share = tmp.newFolder("Holidays");
    new File(share, "2023").mkdir();
    Files.write(new File(share, "2023/beach clip.mp4").toPath(), new byte[10]);
    Files.write(new File(share, "2023/notes.txt").toPath(), new byte[10]);

    Context context = RuntimeEnvironment.getApplication();
    // a UPnP folder and a local folder bookmarked with indexing on, as media ids 7 and 8
    JSONArray shares = new JSONArray()
        .put(new JSONArray().put("Server").put(UDN_ID + "/0").put("").put("").put("").put(4).put(7))
        .put(new JSONArray().put("Home").put(share.getPath()).put("").put("").put("").put(0).put(8));
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("smb_shares", shares.toString()).commit();
    MediaDatabaseHelper db = new MediaDatabaseHelper(context);
    // Each resetIndex call uses the same id and type as its bookmark.
    db.resetIndex(7, 4, true);
    db.resetIndex(8, 0, true);

    MediaStoreScanner scanner = new MediaStoreScanner(context);
    scanner.setUpnpBrowser(new UpnpBrowser(media.client));
    // There is no start call: the wait relies on the scanner working once it is built and given
    // the UPnP browser.
    await(() -> indexed(db, 7) && indexed(db, 8));
    // Both the scanner and the server are stopped before searching, so results come from the
    // database alone.
    scanner.stop();
    media.shutdown();

    // the first hit is reported as done, later ones as partial
    List<String> movies = search("movie 14");
    assertEquals(List.of(0, 3), statuses);
    // "movie 14" matches ten items, with Movie 140 listed first.
    assertEquals(10, movies.size());
    assertEquals("Movie 140 1 6 http://127.0.0.1:9/m140.mkv", movies.get(0));
    assertEquals(List.of("Song A 2 6 http://127.0.0.1:9/a.mp3"), search("song a"));
    // found by its folder's name too
    assertEquals(List.of("beach clip.mp4 1 6 " + new File(share, "2023/beach clip.mp4").toURI()
        .toString().replace("file:/", "file:///")), search("2023"));
  }
}
