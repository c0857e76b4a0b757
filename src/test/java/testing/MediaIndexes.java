/*
 * Writes each given folder into the "smb_shares" preference as a share whose last element is 8
 * plus its position, calls resetIndex for that id, then starts a MediaStoreScanner and polls the
 * database until every id has a positive indexed-image revision. The preference and the resetIndex
 * calls are both done before the scanner is created. The scanner is stopped in a finally block,
 * whether the wait returns or throws.
 */
package testing;

import static testing.Listings.await;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import app.mediastore.MediaDatabaseHelper;
import app.mediastore.MediaStoreScanner;
import java.io.File;
import org.json.JSONArray;

/** Local folders saved as bookmarks with their media index on, indexed by the app's scanner. */
public final class MediaIndexes {

  /** Bookmarks each folder under media id 8, 9, ... and waits until the scanner indexed them. */
  public static void index(Context context, File... folders) throws Exception {
    JSONArray shares = new JSONArray();
    MediaDatabaseHelper db = new MediaDatabaseHelper(context);
    for (int i = 0; i < folders.length; i++) {
      // Each share is a seven-element array: name, path, three empty strings, 0 and the id; the
      // second folder, for example, gets id 9.
      shares.put(new JSONArray().put(folders[i].getName()).put(folders[i].getPath())
          .put("").put("").put("").put(0).put(8 + i));
      db.resetIndex(8 + i, 0, true);
    }
    // commit() writes synchronously, so the shares are stored before the scanner is created below.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("smb_shares", shares.toString()).commit();
    MediaStoreScanner scanner = new MediaStoreScanner(context);
    try {
      await(() -> {
        for (int i = 0; i < folders.length; i++) {
          // One id not yet indexed ends the round, so the wait only finishes when all of them are.
          if (!indexed(db, 8 + i)) return false;
        }
        return true;
      });
    } finally {
      scanner.stop();
    }
  }

  private static boolean indexed(MediaDatabaseHelper db, int id) {
    try (Cursor c = db.getReadableDatabase().rawQuery(
        "SELECT current_revision_indexed_image FROM root_table WHERE _id = ?",
        new String[] {String.valueOf(id)})) {
      // A missing row and a revision of 0 both count as not indexed.
      return c.moveToFirst() && c.getLong(0) > 0;
    }
  }
}
