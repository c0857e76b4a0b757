/*
 * Starts folder loads, then steps Robolectric's main looper by hand until the load reports its
 * end. load() listens through a BaseFileSystem listener and openLocalFolder() through a
 * ContentPagingManager bookmark. Both wait with await(), which gives up after 20 s of wall-clock
 * time.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import content.paging.ContentPagingManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Folder loads through a BaseFileSystem, run to their end on Robolectric's paused main looper. */
public final class Listings {
  /** What one load reported: its statuses in order, and the index of the last report. */
  public static final class Listing {
    /**
     * Holds every status the listener received, in order; index holds only the one from the last
     * call.
     */
    public final List<Integer> statuses = new ArrayList<>();
    public FileIndex index;

    public int status() {
      // Throws on an empty list; load checks for that before calling it.
      return statuses.get(statuses.size() - 1);
    }
  }

  /** Loads path through fs and waits for a report other than 3 (partial). */
  public static Listing load(BaseFileSystem fs, String path) throws InterruptedException {
    Listing listing = new Listing();
    fs.setListener((sender, index, status, message) -> {
      listing.statuses.add(status);
      listing.index = index;
    });
    fs.load(path);
    // Statuses of 3 keep it waiting; the first other status ends the wait, whether it reports
    // success or failure.
    await(() -> !listing.statuses.isEmpty() && listing.status() != 3);
    return listing;
  }

  /** The home screen's folder page: a ContentPagingManager with the local folder loaded as a USB bookmark. */
  public static ContentPagingManager openLocalFolder(Context context, String root) throws InterruptedException {
    List<String> completed = new ArrayList<>();
    ContentPagingManager cpm = ContentPagingManager.create(context, new ContentPagingManager.PagingListener() {
      @Override public void onComplete(String folderPath) { completed.add(folderPath); }
      @Override public void onPartial(String folderPath) {}
      @Override public void onPathChanged(String path) {}
    });
    cpm.setPaused(false);
    // openBookmark opens the bookmark whose id addRootBookmark returns.
    cpm.openBookmark(cpm.addRootBookmark(0, "USB", root, "", "", ""));
    // Waits for the first onComplete; onPartial reports are ignored.
    await(() -> !completed.isEmpty());
    return cpm;
  }

  public static List<String> names(FileIndex index) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < index.getCount(); i++) {
      names.add(index.getEntry(i).name);
    }
    return names;
  }

  /** Runs the main looper until done, for at most 20 s. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    // The condition is checked before the first idle, so a condition that is already true returns
    // at once.
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // idle() runs only messages that are already due; the sleep lets other threads post theirs
      // in the meantime.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
