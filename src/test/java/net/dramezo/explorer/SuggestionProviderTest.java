/*
 * Writes two folders to a temporary directory, indexes them, registers the suggestion provider
 * under its authority and queries it the way the system's global search does. Each cursor row is
 * reduced to "text | intent data | intent extra", so whole rows can be compared as strings. The
 * test checks that a header row comes first, that one index gives at most five matches, that a
 * second index still gets its own rows, and that a query matching nothing gives an empty cursor.
 */
package net.dramezo.explorer;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.MediaIndexes;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The query the system's global search sends, with xml/searchable's selection. */
  private List<String> suggest(String query) {
    Context context = RuntimeEnvironment.getApplication();
    Uri uri = Uri.parse("content://net.dramezo.explorer.SuggestionProvider/"
        + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(query));
    List<String> rows = new ArrayList<>();
    try (Cursor c = context.getContentResolver().query(uri, null, " ?", new String[] {query}, null)) {
      while (c.moveToNext()) {
        rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
            + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)).replaceAll("\\|\\w{32}$", "|id")
            + " | " + c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
      }
    }
    return rows;
  }

  @Test
  public void answersAtMostFiveRowsPerIndexAfterAHeader() throws Exception {
    File films = tmp.newFolder("Films");
    for (int i = 1; i <= 7; i++) {
      Files.write(new File(films, "Holiday " + i + ".mkv").toPath(), new byte[10]);
    }
    File music = tmp.newFolder("Music");
    Files.write(new File(music, "holiday song.mp3").toPath(), new byte[10]);
    Files.write(new File(music, "other.mp3").toPath(), new byte[10]);
    // Both folders must be indexed before the provider is set up, since the provider answers from
    // these indexes.
    MediaIndexes.index(RuntimeEnvironment.getApplication(), films, music);
    Robolectric.setupContentProvider(SuggestionProvider.class, "net.dramezo.explorer.SuggestionProvider");

    List<String> rows = suggest("holiday");
    // One header, five of the seven films (the cap per index) and the one matching song: 1 + 5 + 1
    // = 7 rows; "other.mp3" does not contain "holiday".
    assertEquals(7, rows.size());
    assertEquals("Content on media servers for 'holiday' | holiday | null", rows.get(0));
    assertEquals(5, rows.stream().filter(r -> r.endsWith("| 8|id | open")).count());
    // The song's row comes last, after the films' rows, and carries a different number before
    // "|id" than the films do.
    assertEquals("holiday song.mp3 | 9|id | open", rows.get(6));

    assertEquals(List.of(), suggest("nothing like this"));
  }
}
