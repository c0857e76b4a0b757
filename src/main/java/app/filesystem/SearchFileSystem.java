/*
 * Searches the enabled media index tables by name and delivers matches in stages. load stores the
 * term in query, then a background task queries each mediaindex_ table with a LIKE filter. Each
 * row becomes an entry through indexEntry and goes into one FileIndex. Progress reports and the
 * final result both go to callback on the main thread, but only while the shared query field is
 * non-empty.
 */
package app.filesystem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import app.mediastore.MediaDatabaseHelper;

public class SearchFileSystem extends BaseFileSystem  {

    /**
     * Overwritten by every load and read by the callbacks of every running task, so a later load
     * with an empty term silences callbacks from earlier tasks.
     */
    private String query = "";

    @Override
    public String toUrl(String path) {
        return path;
    }
    /*
     * SEARCH
     */

    /* Status: 0 done (or nothing found), 3 more results may follow */
    private class SearchLoadResult {
        public SearchLoadResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int status;
        public String message;
    }

    /** The item of an index row read with a null projection, for a search hit and a picked suggestion. */
    public static FileIndex.FileEntry indexEntry(Cursor c) {
        FileIndex.FileEntry item = new FileIndex.FileEntry();
        item.isDirectory = false;
        item.name = c.getString(2);
        item.path = c.getString(4);
        item.type = 6; // search source
        item.filePath = c.getString(5);
        item.info = "";
        // mediaType is 1 when column 1 holds 0, and 2 for any other value.
        item.mediaType = c.getInt(1) == 0 ? 1 : 2;
        return item;
    }

    @Override
    public void load(String searchTerm) {
        query = searchTerm;
        final FileIndex index = new FileIndex(searchTerm);

        new AsyncTask<String, Boolean, SearchLoadResult>() {
            @Override
            protected SearchLoadResult doInBackground(String... queries) {
                SearchLoadResult result = new SearchLoadResult(2, "");
                String term = queries[0];
                MediaDatabaseHelper helper = new MediaDatabaseHelper();
                ArrayList<Integer> tables = helper.getEnabledIndexIds();
                Log.d("SearchFileSystem", "Tables: "+tables.size());
                SQLiteDatabase db = helper.getWritableDatabase();
                int i = 0;
                boolean first = true;
                for(int t : tables) {
                    Log.d("SearchFileSystem", "Query: " + t + " - " + term);
                    // The term is wrapped in percent signs to match anywhere in content_name or
                    // ext_name, and a % or _ inside the term also acts as a wildcard. The limit of
                    // 100 applies per table: three enabled tables can yield up to 300 hits.
                    Cursor c = db.query("mediaindex_" + t, null,
                            "content_name LIKE ? OR ext_name LIKE ?", new String[]{"%" + term + "%", "%" + term + "%"}, null, null, null, "100");
                    Log.d("SearchFileSystem", "Query res: " + c.getCount());
                    if (c.moveToFirst()) {
                        do {
                            Log.d("SearchFileSystem", "Found: " + (i) + c.getString(2));
                            FileIndex.FileEntry item = indexEntry(c);
                            index.addItem(item);
                            // report progress on the first item and every 50 items after it
                            if ((++i % 50) == 1) {
                                publishProgress(first);
                                first = false;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                db.close();
                // With no hits no progress was published and the result is 0. Otherwise it is 3,
                // the same status as every report after the first.
                if(i==0) {
                    result.status = 0;
                } else {
                    result.status = 3;
                }
                return result;
            }

            @Override
            protected void onPostExecute(SearchLoadResult result) {
                if (!query.equals("")) {
                    callback.onResult(SearchFileSystem.this, index, result.status, result.message);
                    Log.d("SearchFileSystem", "Completed!");
                }
            }


            @Override
            protected void onProgressUpdate(Boolean... values) {
                if (!query.equals("")) {
                    // The first report sends status 0 and later ones send 3. Each passes the same
                    // index, which the background thread is still filling.
                    callback.onResult(SearchFileSystem.this, index, values[0] ? 0 : 3, "");
                }
            }
        }.executeOnExecutor(executor, searchTerm);
    }
}
