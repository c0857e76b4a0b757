/*
 * Tests the search screen on a television configuration, over a temporary folder "Films" loaded as
 * a USB bookmark and a temporary "Server" folder put into the media index. Before each test,
 * loadFolderAndIndex makes "holiday" match two files of the folder and one index entry, and
 * search() checks that exactly these come back as two rows. The tests that play a hit run twice,
 * once with the device's own Build.MANUFACTURER and once with "Amazon", because SearchActivity
 * shows its results in a different fragment for that maker. release() restores the maker after
 * each test.
 */
package net.dramezo.vimuhd;

import static net.dramezo.vimuhd.FileDetailsActivityTest.actions;
import static net.dramezo.vimuhd.FileDetailsActivityTest.open;
import static net.dramezo.vimuhd.FileDetailsActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Listings.await;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import app.filesystem.FileIndex;
import app.mediastore.MediaDatabaseHelper;
import app.ui.ItemRow;
import content.paging.ContentPagingManager;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import net.dramezo.explorer.SuggestionProvider;
import net.dramezo.videoplayer.PlayerActivity;
import net.dramezo.videoplayer.PlayerActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import testing.Listings;
import testing.MediaIndexes;

/** The search screen as the home screen's search orb or a global search suggestion opens it, over a loaded folder and an index. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-television")
public class SearchActivityTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Kept so that release() can restore the static field the tests overwrite through reflection;
   * otherwise it would stay "Amazon" for the tests that run later.
   */
  private final String manufacturer = Build.MANUFACTURER;

  @Before
  public void loadFolderAndIndex() throws Exception {
    File server = tmp.newFolder("Server");
    // This becomes the index hit that search later shows under "On media servers"; the space in
    // its name becomes %20 in the hit's path.
    Files.write(new File(server, "Holiday trip.mkv").toPath(), new byte[10]);
    MediaIndexes.index(context, server);
    // a DLNA bookmark just saved with its index on, which the scanner has not reached yet
    new MediaDatabaseHelper(context).resetIndex(1, 4, true);

    File root = tmp.newFolder("Films");
    // Two of these names match "holiday" and other.mkv does not, which gives the folder row its
    // two items.
    for (String name : new String[] {"Holiday 1.mkv", "Holiday 2.mkv", "other.mkv"}) {
      Files.write(new File(root, name).toPath(), new byte[10]);
    }
    Listings.openLocalFolder(context, root.getPath());
  }

  @After
  public void release() {
    // Ends the paging manager that openLocalFolder created in loadFolderAndIndex, before the next
    // test creates another.
    ContentPagingManager.destroy();
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
  }

  /**
   * Flattens the results into one string per row: the header, then ":" and the item names, e.g.
   * "In this folder: Holiday 1.mkv Holiday 2.mkv". Every row must be a ListRow of ItemRows, or the
   * casts throw.
   */
  private static List<String> rows(ObjectAdapter results) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < results.size(); i++) {
      ListRow row = (ListRow) results.get(i);
      StringBuilder s = new StringBuilder(row.getHeaderItem().getName() + ":");
      for (int j = 0; j < row.getAdapter().size(); j++) {
        s.append(" ").append(((ItemRow) row.getAdapter().get(j)).entry.name);
      }
      rows.add(s.toString());
    }
    return rows;
  }

  /**
   * Advances the paused main looper's clock by ms and runs every message that falls due in that
   * time, which is what lets the delayed query fire.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Opens search with the intent (typing "holiday" without one) and waits for both rows. */
  private static Activity search(Intent intent) throws InterruptedException {
    // setup() runs the activity from create to resume, so the search fragment exists when it is
    // looked up below.
    Activity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    // The fragment id depends on the maker, so this lookup must read Build.MANUFACTURER as the
    // caller set it for this pass.
    ObjectAdapter results = ((androidx.leanback.app.SearchFragment.SearchResultProvider) activity.getFragmentManager()
        .findFragmentById(Build.MANUFACTURER.equals("Amazon") ? R.id.search_old_fragment : R.id.search_fragment)).getResultsAdapter();
    if (intent == null) {
      ((EditText) activity.findViewById(androidx.leanback.R.id.lb_search_text_editor)).setText("holiday");
      // 200 ms is still inside the typed query's delay, so no row may exist yet; a row here would
      // mean the query ran without waiting.
      idle(200);
      assertEquals(0, results.size());
    }
    // Steps the looper 100 ms at a time until both rows are in, and fails after await's 20 s.
    await(() -> {
      idle(100);
      return results.size() == 2;
    });
    assertEquals(List.of("In this folder: Holiday 1.mkv Holiday 2.mkv", "On media servers: Holiday trip.mkv"), rows(results));
    return activity;
  }

  @Test
  public void findsFolderAndIndexHitsAndPlaysAnIndexHitFromItsDetails() throws Exception {
    for (String maker : new String[] {manufacturer, "Amazon"}) {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);

      // a folder hit returns its position in the folder
      Activity activity = search(null);
      // Clicking a folder hit finishes the search with a result code that carries the hit's place
      // in the folder: Holiday 2.mkv, second in the folder row, gives 1.
      PlayerActivityTest.click(activity.getWindow().getDecorView(), "Holiday 2.mkv");
      assertTrue(activity.isFinishing());
      assertEquals(1, shadowOf(activity).getResultCode());

      // an index hit opens its details, whose play starts the player with its URL and name
      activity = search(null);
      PlayerActivityTest.click(activity.getWindow().getDecorView(), "Holiday trip.mkv");
      // An index hit is not returned to the caller; instead the search starts the details screen
      // for a result, with the hit in the "item" extra read below.
      Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(FileDetailsActivity.class.getName(), details.getComponent().getClassName());
      // The details screen is built by hand from the captured intent, because Robolectric does not
      // start the next activity by itself.
      Activity detailsActivity = Robolectric.buildActivity(FileDetailsActivity.class, details).setup().get();
      assertEquals(List.of("101 Play"), actions(open(detailsActivity)));
      withText(detailsActivity, "Play").performClick();
      // Hands the details screen's result back to the search activity, as the system would once it
      // finishes; the search answers by starting the player.
      shadowOf(activity).receiveResult(details, shadowOf(detailsActivity).getResultCode(), shadowOf(detailsActivity).getResultIntent());

      Intent play = shadowOf(activity).getNextStartedActivity();
      assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
      FileIndex.FileEntry hit = details.getParcelableExtra("item");
      assertEquals(Intent.ACTION_VIEW, play.getAction());
      // The player gets the hit's own path as its data, and the file name as "forcename".
      assertEquals(hit.path, play.getDataString());
      assertTrue(hit.path.endsWith("Holiday%20trip.mkv"));
      assertEquals("Holiday trip.mkv", play.getStringExtra("forcename"));
    }
  }

  @Test
  public void leavingBeforeTheTypedQueryRunsRunsNoSearch() {
    // Only the Amazon layout's search editor is typed into here.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
    ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
    ((EditText) search.get().findViewById(androidx.leanback.R.id.lb_search_text_editor)).setText("holiday");
    // 100 ms in, the query is still waiting, so the teardown below comes before it runs.
    idle(100);
    // the user leaves within the query's 300 ms delay
    search.pause().stop().destroy();
    // Runs well past the delay after destroy: the test has no assertion and passes as long as
    // nothing that falls due in these 400 ms throws.
    idle(400);
  }

  @Test
  public void aPickedGlobalSuggestionSearchesItsQueryOrOpensItsHitsDetails() throws Exception {
    // Registers the app's suggestion provider under its authority so that the query below reaches
    // it.
    Robolectric.setupContentProvider(SuggestionProvider.class, "net.dramezo.explorer.SuggestionProvider");
    // the search bar's voice input starts without asking for the microphone
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    List<Intent> picks = new ArrayList<>();
    // the rows' intents as the system sends them after xml/searchable
    try (Cursor c = context.getContentResolver().query(Uri.parse("content://net.dramezo.explorer.SuggestionProvider/"
        + SearchManager.SUGGEST_URI_PATH_QUERY + "/holiday"), null, " ?", new String[] {"holiday"}, null)) {
      // Each suggestion row becomes the ACTION_VIEW intent the system would build: the intent data
      // column as the URI and the extra data column under EXTRA_DATA_KEY, addressed to
      // SearchActivity.
      while (c.moveToNext()) {
        picks.add(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))),
            context, SearchActivity.class).putExtra(SearchManager.EXTRA_DATA_KEY, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
      }
    }
    for (String maker : new String[] {manufacturer, "Amazon"}) {
      ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
      // the header row searches its query
      search(picks.get(0));
      // the hit opens its details, whose play starts the player
      Activity activity = Robolectric.buildActivity(SearchActivity.class, picks.get(1)).setup().get();
      Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(FileDetailsActivity.class.getName(), details.getComponent().getClassName());
      // Instead of running the details screen, its result is faked: 101 is the code the first test
      // saw next to Play, and the details intent doubles as the result data.
      shadowOf(activity).receiveResult(details, 101, details);
      Intent play = shadowOf(activity).getNextStartedActivity();
      assertTrue(play.getDataString().endsWith("Holiday%20trip.mkv"));
      assertEquals("Holiday trip.mkv", play.getStringExtra("forcename"));
    }
  }
}
