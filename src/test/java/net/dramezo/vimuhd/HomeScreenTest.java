/*
 * Exercises the home screen against a fake USB stick: a temporary folder under /mnt that a
 * one-line mount table points the storage scanner at. Each test starts its own HomeScreen, then
 * opens headers, clicks items and answers the details screen with result codes as
 * FileDetailsActivity returns them. The tests check the activities started, the shared preferences
 * and the visible texts. tearDown closes the screen and then deletes the stick's files, so each
 * test starts from the same five entries.
 */
package net.dramezo.vimuhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.filesystem.FileIndex;
import app.share.StorageMountScanner;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import net.dramezo.videoplayer.PhotoPlayerActivity;
import net.dramezo.videoplayer.PlayerActivity;
import net.dramezo.videoplayer.PlaylistManagerActivity;
import net.dramezo.videoproxy.MediaProxyService;
import net.dramezo.vimuhd.layout.RowIconHeaderView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: headers, browsing a mounted folder, the file actions and the options page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeScreenTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  /**
   * Created under /mnt in setUp, so the host must let the test write there.
   */
  private File usb;
  private String usbHeader;
  private HomeScreen home;

  @Before
  public void setUp() throws Exception {
    // a USB stick in the mount table: a folder under /mnt, as the scanner accepts it
    usb = Files.createTempDirectory(Paths.get("/mnt"), "usb").toFile();
    // The header label the scanner gives the stick, built from the random folder name.
    usbHeader = "USB (" + usb.getName() + ")";
    new File(usb, "Movies").mkdir();
    // Every file holds the same three bytes; only names and extensions matter to these tests.
    write("Movies/clip.mkv");
    write("a.mkv");
    write("b.mkv");
    write("photo.jpg");
    write("list.m3u");
    File table = tmp.newFile("mounts");
    Files.write(table.toPath(), List.of("/dev/block/vold/public:8,1 " + usb.getPath() + " vfat rw,relatime 0 0"));
    // The scanner reads its mount table path from this private static field, which is pointed at
    // the temporary table.
    Field f = StorageMountScanner.class.getDeclaredField("mountTable");
    f.setAccessible(true);
    f.set(null, table.getPath());
    // Granted up front so the home screen lists storage without asking; one test denies it again.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  @After
  public void tearDown() throws Exception {
    if (home != null) home.close();
    try (var files = Files.walk(usb.toPath())) {
      // Reverse order puts every path after its children, so files are deleted before the folders
      // holding them.
      files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
  }

  private void write(String name) throws Exception {
    Files.write(new File(usb, name).toPath(), new byte[] {1, 2, 3});
  }

  private FileBrowseFragment browse() {
    return home.fragment().currentFragment;
  }

  private int position(String name) {
    // Indexes the model's current folder, not the views, so the result is the position the browse
    // fragment selects.
    FileIndex folder = home.fragment().mediaSources.getCurrentFolder();
    for (int i = 0; i < folder.getCount(); i++) {
      if (folder.getEntry(i).name.equals(name)) return i;
    }
    throw new AssertionError("no " + name);
  }

  /** Opens the USB header and waits for its listing. */
  private void openUsb() throws Exception {
    home.open(usbHeader);
    home.await(() -> home.texts().contains("a.mkv"));
  }

  /** Clicks a file, which opens its details, and answers the details screen with resultCode. */
  private ShadowActivity.IntentForResult detailsAction(String name, int resultCode) throws Exception {
    home.click(name);
    // The click must have started FileDetailsActivity for a result, carrying the clicked entry as
    // item.
    ShadowActivity.IntentForResult details = shadowOf(home.activity).getNextStartedActivityForResult();
    assertEquals(FileDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
    assertEquals(name, ((FileIndex.FileEntry) details.intent.getParcelableExtra("item")).name);
    // The result intent copies the request, so it carries the same item back as the details
    // screen's Play result does.
    shadowOf(home.activity).receiveResult(details.intent, resultCode, new Intent(details.intent));
    home.run(300);
    // Returns what the action started for a result, or null when the action starts nothing, as
    // with Mark watched.
    return shadowOf(home.activity).getNextStartedActivityForResult();
  }

  private List<String> headerTexts() {
    List<String> out = new ArrayList<>();
    collectHeaders(home.activity.getWindow().getDecorView(), out);
    return out;
  }

  private static void collectHeaders(View v, List<String> out) {
    if (v instanceof RowIconHeaderView) {
      RowIconHeaderView h = (RowIconHeaderView) v;
      // every header shows its icon
      out.add(h.getText() + (h.getCompoundDrawables()[0] != null ? "" : " (no icon)"));
    } else if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        collectHeaders(((android.view.ViewGroup) v).getChildAt(i), out);
      }
    }
  }

  @Test
  public void headersShowStoragesBookmarksLookupAndOptions_andTheLastTabComesBack() throws Exception {
    // Three network bookmarks with smb, nfs and dav addresses; show_sdcard adds the Internal
    // storage header.
    prefs.edit().putBoolean("show_sdcard", true)
        .putString("smb_shares", "[[\"Films\",\"smb://127.0.0.1/films\",\"\",\"\",\"\",1,-1],"
            + "[\"Docs\",\"nfs://127.0.0.1/docs\",\"\",\"\",\"\",5,-1],"
            + "[\"Web\",\"dav://127.0.0.1/web\",\"\",\"\",\"\",3,-1]]").commit();
    home = new HomeScreen();
    assertEquals(List.of("Internal storage", usbHeader, "Films", "Docs", "Web", "Network lookup", "Options"),
        headerTexts());

    openUsb();
    home.close();
    home = new HomeScreen();
    // Position 1 is the USB header opened before the restart, so the last chosen header is
    // remembered.
    assertEquals(1, home.fragment().getSelectedPosition());
    home.await(() -> home.texts().contains("a.mkv"));
  }

  @Test
  public void withoutTheStoragePermissionTheAppAsksForIt() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    home = new HomeScreen();
    // The denied permission makes the activity start the system permission request as its first
    // activity for a result.
    Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
    assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE),
        List.of(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
  }

  @Test
  public void aMountBroadcastReloadsTheHeaders() throws Exception {
    // An empty mount table, so the first header load finds no stick.
    File table = tmp.newFile("none");
    Field f = StorageMountScanner.class.getDeclaredField("mountTable");
    f.setAccessible(true);
    Object before = f.get(null);
    f.set(null, table.getPath());
    home = new HomeScreen();
    assertFalse(headerTexts().contains(usbHeader));
    // Puts back the table from setUp, which lists the stick, before the broadcast.
    f.set(null, before);
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
    // 1700 ms of looper time gives the broadcast time to trigger a header reload.
    home.run(1700);
    assertTrue(headerTexts().contains(usbHeader));
  }

  @Test
  public void browsingEntersAFolderAndBackGoesUpThenLeavesAfterTheToast() throws Exception {
    home = new HomeScreen();
    openUsb();
    assertTrue(home.texts().containsAll(List.of("Movies", "a.mkv", "b.mkv", "photo.jpg", "list.m3u")));

    home.click("Movies");
    home.await(() -> home.texts().contains("clip.mkv"));
    assertFalse(home.texts().contains("a.mkv"));

    home.press(KeyEvent.KEYCODE_BACK);
    home.await(() -> home.texts().contains("a.mkv"));
    // The first back from a subfolder goes up to the stick's root and keeps the app open.
    assertFalse(home.activity.isFinishing());

    home.press(KeyEvent.KEYCODE_BACK);
    // At the root, one back only shows the exit toast; a second back finishes the activity.
    assertEquals(app.getString(R.string.sure_to_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(home.activity.isFinishing());
    home.press(KeyEvent.KEYCODE_BACK);
    assertTrue(home.activity.isFinishing());
  }

  @Test
  public void fileActionsPlayMarkWatchedAndOpenImagesAndPlaylists() throws Exception {
    home = new HomeScreen();
    openUsb();

    // 101 is Play: a video goes to PlayerActivity with its file URI, its name, and its folder path
    // ending in a slash.
    ShadowActivity.IntentForResult play = detailsAction("b.mkv", 101);
    assertEquals(PlayerActivity.class.getName(), play.intent.getComponent().getClassName());
    assertEquals(Uri.fromFile(new File(usb, "b.mkv")), play.intent.getData());
    assertEquals("b.mkv", play.intent.getStringExtra("watchedname"));
    assertEquals(usb.getPath() + "/", play.intent.getStringExtra("watchedpath"));

    // 103 is Mark watched, which starts no activity; the entry then shows "100%".
    assertEquals(null, detailsAction("b.mkv", 103));
    home.await(() -> home.texts().contains("100%"));

    ShadowActivity.IntentForResult photo = detailsAction("photo.jpg", 101);
    assertEquals(PhotoPlayerActivity.class.getName(), photo.intent.getComponent().getClassName());

    ShadowActivity.IntentForResult list = detailsAction("list.m3u", 101);
    assertEquals(PlaylistManagerActivity.class.getName(), list.intent.getComponent().getClassName());
    assertEquals(Uri.fromFile(new File(usb, "list.m3u")), list.intent.getData());
  }

  @Test
  public void playAllHandsTheFoldersVideosToThePlaylistService() throws Exception {
    home = new HomeScreen();
    openUsb();
    // the playlist goes to the service first, then the playlist screen starts
    Intent started = detailsAction("b.mkv", 102).intent;
    // The playlist holds 2 items, a.mkv and b.mkv; clip.mkv sits in the Movies subfolder and
    // photo.jpg and list.m3u are not videos.
    assertEquals(2, home.services.get(MediaProxyService.class).getPlaylistController().getPlaylist().getItemCount());
    assertEquals(PlaylistManagerActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("pls://", started.getDataString());
    // a.mkv and b.mkv, from b.mkv
    assertEquals(1, started.getIntExtra("startindex", 0));
  }

  @Test
  public void optionsChangeTheLayoutAndSortOfTheBrowseView() throws Exception {
    home = new HomeScreen();
    home.open("Options");
    home.await(() -> home.allTexts().contains("Layout: Grid"));
    assertTrue(home.allTexts().contains("Sort: Name, A to Z"));

    home.click("Layout: Grid");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 of the layout dialog is the list layout, stored as "list" under hd_layout.
    shadowOf(dialog).clickOnItem(1);
    home.run(100);
    assertEquals("list", prefs.getString("hd_layout", ""));
    home.await(() -> home.allTexts().contains("Layout: List"));

    home.click("Sort: Name, A to Z");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    home.await(() -> home.allTexts().contains("Sort: Name, Z to A"));
    // Item 1 of the sort dialog, Name Z to A, is stored as sort_type 1.
    assertEquals(1, prefs.getInt("sort_type", 0));

    openUsb();
    // list lines, names from Z to A
    List<String> shown = new ArrayList<>(home.texts());
    // retainAll keeps the screen's order and drops every other text, so the comparison checks
    // order alone.
    shown.retainAll(List.of("photo.jpg", "Movies", "list.m3u", "b.mkv", "a.mkv"));
    // The order ignores case and mixes folders with files: p, m and l fall in that order
    // descending, while a case-sensitive sort would put the capital M of Movies after list.m3u.
    assertEquals(List.of("photo.jpg", "Movies", "list.m3u", "b.mkv", "a.mkv"), shown);
    assertTrue(HomeScreen.find(home.activity.getWindow().getDecorView(), "a.mkv").getParent() instanceof android.widget.LinearLayout);
    // In the single list each line holds one entry, so two neighbours never share a row.
    assertFalse(sideBySide("photo.jpg", "Movies"));

    // the double list: two lines a row
    home.open("Options");
    home.click("Layout: List");
    // Item 2 is the double list, which puts two entries on each line.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    home.await(() -> home.allTexts().contains("Layout: Double list"));
    openUsb();
    assertTrue(sideBySide("photo.jpg", "Movies"));
  }

  private boolean sideBySide(String first, String second) {
    int[] a = new int[2];
    int[] b = new int[2];
    HomeScreen.find(home.activity.getWindow().getDecorView(), first).getLocationOnScreen(a);
    HomeScreen.find(home.activity.getWindow().getDecorView(), second).getLocationOnScreen(b);
    // Side by side means the same top coordinate, with first to the left of second.
    return a[1] == b[1] && a[0] < b[0];
  }

  @Test
  public void optionsOpenPreferencesAndDiagnostics() throws Exception {
    home = new HomeScreen();
    home.open("Options");
    home.await(() -> home.allTexts().contains("Preferences"));
    home.click("Preferences");
    assertEquals(PreferencesActivity.class.getName(),
        shadowOf(home.activity).getNextStartedActivity().getComponent().getClassName());
    home.click("Diagnostics");
    assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void theSearchOrbOpensSearchAndAChosenHitIsSelected() throws Exception {
    home = new HomeScreen();
    openUsb();
    home.fragment().getView().findViewById(androidx.leanback.R.id.title_orb).performClick();
    // The title bar's search orb starts SearchActivity for a result.
    ShadowActivity.IntentForResult search = shadowOf(home.activity).getNextStartedActivityForResult();
    assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
    int b = position("b.mkv");
    // The search result code carries the position of the chosen hit in the current folder, which
    // the browse fragment then selects.
    shadowOf(home.activity).receiveResult(search.intent, b, null);
    home.run(300);
    assertEquals(b, browse().getSelectedPosition());
  }
}
