/*
 * Checks ContentPagingManager on a real temporary folder: opening a root bookmark, entering a
 * subfolder and going back. It also checks that the place survives a restart, that completion
 * percentages are kept per file, and that an unreadable folder is reported. Folder loads finish
 * asynchronously. The listener records each completed path, and awaitLoad clears that record, runs
 * an action and waits until the expected path has completed.
 */
package content.paging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Listings.await;
import static testing.Listings.names;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import app.filesystem.FileIndex;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentPagingManagerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> completed = new ArrayList<>();
  private File root;
  private int bookmark;

  private ContentPagingManager create() {
    // Only onComplete is recorded; partial loads and path changes are ignored.
    ContentPagingManager cpm = ContentPagingManager.create(context,
        new ContentPagingManager.PagingListener() {
          @Override
          public void onComplete(String folderPath) {
            completed.add(folderPath);
          }

          @Override
          public void onPartial(String folderPath) {
          }

          @Override
          public void onPathChanged(String path) {
          }
        });
    cpm.setPaused(false);
    // The bookmark id is kept for openBookmark and restoreState. Its label USB becomes the first
    // entry of the path stack.
    bookmark = cpm.addRootBookmark(0, "USB", root.getPath(), "", "", "");
    return cpm;
  }

  private void awaitLoad(Runnable action, String path) throws InterruptedException {
    // Cleared first, so a completion of the same path from an earlier load cannot end the wait.
    completed.clear();
    action.run();
    await(() -> completed.contains(path));
  }

  @Before
  public void setUp() throws Exception {
    // Media holds a.mkv, z.mkv and the folder Series with ep1.mkv, each file one byte long.
    root = tmp.newFolder("Media");
    new File(root, "Series").mkdir();
    Files.write(new File(root, "Series/ep1.mkv").toPath(), new byte[1]);
    Files.write(new File(root, "a.mkv").toPath(), new byte[1]);
    Files.write(new File(root, "z.mkv").toPath(), new byte[1]);
  }

  @Test
  public void enterSubfolderGoBackAndRestore() throws Exception {
    // name descending, from the settings
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sort_type", 1).commit();
    ContentPagingManager cpm = create();
    awaitLoad(() -> cpm.openBookmark(bookmark), root.getPath());
    // The folder is sorted by name among the files, not put first.
    assertEquals(List.of("z.mkv", "Series", "a.mkv"), names(cpm.getCurrentFolder()));

    String series = root.getPath() + "/Series";
    awaitLoad(() -> cpm.openItem(1), series);
    assertArrayEquals(new String[] {"USB", "Series"}, cpm.getPathStack());
    FileIndex.FileEntry episode = cpm.getCurrentFolder().getEntry(0);
    assertEquals("ep1.mkv", episode.name);
    assertEquals(Uri.fromFile(new File(root, "Series/ep1.mkv")), cpm.resolveUri(episode));

    awaitLoad(() -> assertTrue(cpm.goBack()), root.getPath());
    assertEquals(root.getPath(), cpm.getCurrentPath());
    // The cursor comes back on Series, index 1, the folder just left.
    assertEquals(1, cpm.getCursorPosition());
    // At the bookmark root there is nothing left to go back to.
    assertFalse(cpm.goBack());

    // the place is kept across a restart
    awaitLoad(() -> cpm.openItem(1), series);
    cpm.saveState();
    ContentPagingManager restarted = create();
    // A second manager reads back the saved state for the same bookmark id. An id with no saved
    // state gives false.
    awaitLoad(() -> assertTrue(restarted.restoreState(bookmark)), series);
    assertArrayEquals(new String[] {"USB", "Series"}, restarted.getPathStack());
    assertFalse(restarted.restoreState(bookmark + 1));
  }

  @Test
  public void completionSavedAndReadBackForTheSameFile() throws Exception {
    ContentPagingManager cpm = create();
    awaitLoad(() -> cpm.openBookmark(bookmark), root.getPath());
    // Without the sort setting the order is ascending by name, so index 0 is a.mkv.
    assertEquals(List.of("a.mkv", "Series", "z.mkv"), names(cpm.getCurrentFolder()));
    cpm.saveCompletion(0, 42);

    awaitLoad(cpm::reloadCurrent, root.getPath());
    assertEquals(42, cpm.getCurrentFolder().findByName("a.mkv").percent);
    // Series was never given a percentage and reads 0.
    assertEquals(0, cpm.getCurrentFolder().findByName("Series").percent);

    // Saving 0 afterwards replaces the stored 42.
    cpm.saveCompletion(0, 0);
    awaitLoad(cpm::reloadCurrent, root.getPath());
    assertEquals(0, cpm.getCurrentFolder().findByName("a.mkv").percent);
  }

  @Test
  public void unreadableFolderIsReported() throws Exception {
    ContentPagingManager cpm = create();
    int missing = cpm.addRootBookmark(0, "Gone", root.getPath() + "/gone", "", "", "");
    // The load still completes for the missing path, and the error is shown as a toast.
    awaitLoad(() -> cpm.openBookmark(missing), root.getPath() + "/gone");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't display this folder."));
  }
}
