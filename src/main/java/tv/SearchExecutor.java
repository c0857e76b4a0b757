/*
 * Fills a search screen's results adapter for one query. It scans the current folder
 * synchronously, matching names case-insensitively, and adds a row of matches if there are any. It
 * then starts an asynchronous type 6 file-system load with the query. Each report of that load
 * refills a second row, and only reports from the newest search are applied.
 */
package tv;

import android.app.Activity;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import java.util.Locale;

import app.filesystem.BaseFileSystem;
import app.filesystem.FileIndex;
import app.ui.FolderRowSource;
import app.ui.ImageLoaderHolder;
import app.ui.ItemRow;
import content.paging.ContentPagingManager;

import net.dramezo.vimuhd.R;

/**
 * Runs one search for the search screens: a row of the current folder's entries whose names hold
 * the query (each returns its position), then a row of the media index's hits (type 6 entries),
 * filled in the background as the index search reports.
 */
public class SearchExecutor {

    /** Reports of a search that a newer one replaced are dropped. */
    private static int generation = 0;

    public static void search(String query, ArrayObjectAdapter results, Activity activity, ContentPagingManager pagingManager, ImageLoaderHolder imageLoader) {
        // Captured so the listener can tell whether this search has since been replaced; each call
        // bumps the shared counter first.
        final int current = ++generation;
        results.clear();
        // Both the query and the names are lowered with Locale.ROOT, so the match does not depend
        // on the device language.
        String needle = query.toLowerCase(Locale.ROOT);

        // A null paging manager, or one with no current folder, skips the folder row entirely.
        FileIndex folder = pagingManager == null ? null : pagingManager.getCurrentFolder();
        if (folder != null) {
            ArrayObjectAdapter hits = new ArrayObjectAdapter(new FolderRowSource(pagingManager, imageLoader));
            for (int i = 0; i < folder.getCount(); i++) {
                FileIndex.FileEntry entry = folder.getEntry(i);
                // Entries without a name never match. Each ItemRow keeps the entry's position i
                // within the folder.
                if (entry.name != null && entry.name.toLowerCase(Locale.ROOT).contains(needle))
                    hits.add(new ItemRow(i, entry));
            }
            // An empty match list adds no row, so the results never show an empty header.
            if (hits.size() > 0)
                results.add(new ListRow(new HeaderItem(activity.getString(R.string.search_current_folder)), hits));
        }

        final ArrayObjectAdapter indexHits = new ArrayObjectAdapter(new FolderRowSource(pagingManager, imageLoader));
        final ListRow indexRow = new ListRow(new HeaderItem(activity.getString(R.string.search_media_index)), indexHits);
        BaseFileSystem index = BaseFileSystem.create(6, 0);
        index.setListener(new BaseFileSystem.Listener() {
            @Override
            public void onResult(BaseFileSystem sender, FileIndex found, int status, String message) {
                // A report that arrives after a newer search has started is dropped. It does not
                // touch the new search's results.
                if (current != generation) return;
                // Every report replaces the previous hits rather than adding to them.
                indexHits.clear();
                for (int i = 0; i < found.getCount(); i++)
                    indexHits.add(new ItemRow(i, found.getEntry(i)));
                // The row is attached once, on the first report with hits. A later empty report
                // clears the row's items but leaves the row in place.
                if (indexHits.size() > 0 && results.indexOf(indexRow) < 0)
                    results.add(indexRow);
            }
        });
        index.load(query);
    }
}
