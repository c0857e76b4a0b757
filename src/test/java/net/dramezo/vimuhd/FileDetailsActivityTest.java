/*
 * Drives the file details screen from a folder the paging manager has loaded from a temporary
 * directory, so the intent carries an entry as the home screen would pass it. Each test builds the
 * activity with that entry, then waits on the main looper until the details fragment has an
 * adapter. It then reads the first row's actions as "id label" strings and clicks a label by its
 * text. The result code and result intent the activity finishes with are what the home screen acts
 * on, so the tests check those codes rather than any playback.
 */
package net.dramezo.vimuhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Listings.await;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ObjectAdapter;
import app.filesystem.FileIndex;
import app.mediaengine.ThumbnailCache;
import content.paging.ContentPagingManager;
import diagnostics.DatabaseHelper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import testing.Listings;
import org.robolectric.annotation.Config;

/** The details screen as the home screen opens it for a file of a folder it has loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-television")
public class FileDetailsActivityTest {

  /**
   * Read from a system property, so the test run must point test.media at a folder holding
   * sample.mkv or the copy in loadFolder fails.
   */
  static final File SAMPLE = new File(System.getProperty("test.media"), "sample.mkv");

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private ContentPagingManager cpm;

  /** The home screen's folder page: the manager with a local folder loaded, thumbnails on. */
  @Before
  public void loadFolder() throws Exception {
    // A fresh folder per test, so the listing holds exactly one file, clip.mkv.
    File root = tmp.newFolder("Films");
    Files.copy(SAMPLE.toPath(), new File(root, "clip.mkv").toPath());
    // Kept for the tests, which look the entry up by name in its current folder and resolve its
    // URI for the resume row.
    cpm = Listings.openLocalFolder(context, root.getPath());
    // Called only for its side effect of creating the cache before any activity asks for a poster.
    ThumbnailCache.getInstance(context);
  }

  @After
  public void release() {
    // Undoes the static setup of loadFolder.
    ContentPagingManager.destroy();
    ThumbnailCache.release();
  }

  /**
   * Collects view and every descendant depth-first, parents before children, into found and
   * returns that same list.
   */
  static List<View> views(View view, List<View> found) {
    found.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    }
    return found;
  }

  /**
   * Returns the first view in that depth-first order whose text equals text exactly, or null when
   * none does, so callers that click the result fail with a NullPointerException on a missing
   * label.
   */
  static View withText(Activity activity, String text) {
    for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
      if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    }
    return null;
  }

  /** Opens the details of the entry and waits for its row. */
  static DetailsOverviewRow open(Activity activity) throws InterruptedException {
    // The fragment is looked up once; the lambda below polls this same instance, so the activity
    // must not recreate it while waiting.
    FileDetailsFragment fragment = (FileDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.details_fragment);
    await(() -> {
      // Each poll advances the paused main looper by 100 ms, which lets posted load results reach
      // the fragment between checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return fragment.getAdapter() != null;
    });
    // The details row is assumed to be the adapter's first item.
    return (DetailsOverviewRow) fragment.getAdapter().get(0);
  }

  static List<String> actions(DetailsOverviewRow row) {
    List<String> actions = new ArrayList<>();
    ObjectAdapter adapter = row.getActionsAdapter();
    for (int i = 0; i < adapter.size(); i++) {
      Action action = (Action) adapter.get(i);
      // Joins id and label with a space, so the first action with id 101 and label Play reads "101
      // Play".
      actions.add(action.getId() + " " + action.getLabel1());
    }
    return actions;
  }

  private Activity start(FileIndex.FileEntry entry) {
    Intent intent = new Intent(context, FileDetailsActivity.class).putExtra("item", entry);
    // setup() takes the activity through create, start and resume, so the details load has begun
    // when this returns.
    return Robolectric.buildActivity(FileDetailsActivity.class, intent).setup().get();
  }

  @Test
  public void showsPosterTitleAndActionsAndPlayReturnsTheItem() throws Exception {
    Activity activity = start(cpm.getCurrentFolder().findByName("clip.mkv"));
    DetailsOverviewRow row = open(activity);

    // Without a saved position the first action is Play with id 101; the ids run in the order the
    // actions are shown.
    assertEquals(List.of("101 Play", "102 Play all", "103 Mark watched", "104 Mark unwatched"), actions(row));
    // the poster is a frame of the video, cut to the poster's size
    assertEquals(134, ((BitmapDrawable) row.getImageDrawable()).getBitmap().getWidth());
    assertTrue(withText(activity, "clip.mkv") != null);

    withText(activity, "Play").performClick();
    assertTrue(activity.isFinishing());
    // The result code is the clicked action's id, which is how the caller learns which action was
    // chosen.
    assertEquals(101, shadowOf(activity).getResultCode());
    FileIndex.FileEntry item = shadowOf(activity).getResultIntent().getParcelableExtra("item");
    assertEquals("clip.mkv", item.name);
  }

  @Test
  public void detailsLeftBeforeTheyLoadedLoadOnReturn() throws Exception {
    List<Runnable> held = new ArrayList<>();
    // Queues every AsyncTask instead of running it, so nothing loads until the runnables are
    // started by hand below.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    Intent intent = new Intent(context, FileDetailsActivity.class)
        .putExtra("item", cpm.getCurrentFolder().findByName("clip.mkv"));
    ActivityController<FileDetailsActivity> details = Robolectric.buildActivity(FileDetailsActivity.class, intent).setup();
    // the user leaves before the load has run, then comes back
    details.pause().stop().restart().resume();
    // Each held load runs on its own thread only after the pause, stop, restart and resume, so the
    // row must still appear after a return to the screen.
    for (Runnable load : held) new Thread(load).start();
    assertEquals("101 Play", actions(open(details.get())).get(0));
  }

  @Test
  public void continueOnlyWithASavedPositionAndEachActionReturnsItsCode() throws Exception {
    FileIndex.FileEntry entry = cpm.getCurrentFolder().findByName("clip.mkv");
    ContentValues resume = new ContentValues();
    // The resume row is keyed by the entry's resolved URI string, the same form the details screen
    // must look up.
    resume.put("url", cpm.resolveUri(entry).toString());
    // 3725 seconds is 1 h 2 min 5 s, which is why the first label reads "Continue from 01:02:05".
    resume.put("start", 3725);
    // Seconds since the epoch, not milliseconds.
    resume.put("lastviewed", System.currentTimeMillis() / 1000);
    new DatabaseHelper(context).getWritableDatabase().insert("resume", null, resume);

    // labels[i] and codes[i] pair up: with a saved position Continue takes id 105 in Play's place,
    // and the other actions keep 102 to 104.
    String[] labels = {"Continue from 01:02:05", "Play all", "Mark watched", "Mark unwatched"};
    int[] codes = {105, 102, 103, 104};
    for (int i = 0; i < labels.length; i++) {
      // A new activity per label, because each click finishes the one before it.
      Activity activity = start(entry);
      DetailsOverviewRow row = open(activity);
      assertEquals("105 Continue from 01:02:05", actions(row).get(0));
      withText(activity, labels[i]).performClick();
      assertEquals(codes[i], shadowOf(activity).getResultCode());
    }
  }
}
