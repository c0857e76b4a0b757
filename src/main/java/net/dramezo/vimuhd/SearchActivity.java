/*
 * Hosts the leanback search screen and picks the older layout and fragment id on Amazon devices. A
 * VIEW intent from a global search suggestion either opens the matching media index item's details
 * through the search fragment, or puts the intent data in the search box and submits it.
 */
package net.dramezo.vimuhd;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import app.filesystem.SearchFileSystem;
import app.mediastore.MediaDatabaseHelper;

public class SearchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(android.os.Build.MANUFACTURER.equals("Amazon")?R.layout.activity_vimuhd_search_old:R.layout.activity_vimuhd_search);
        // A picked global search suggestion (xml/searchable): data "<index id>|<item id>" with extra
        // "open" opens the item's details as its search hit does; the header row's data is the query.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            androidx.leanback.app.SearchFragment fragment = (androidx.leanback.app.SearchFragment) getFragmentManager()
                    .findFragmentById(Build.MANUFACTURER.equals("Amazon") ? R.id.search_old_fragment : R.id.search_fragment);
            if ("open".equals(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY))) {
                // ids[0] names the table and goes through parseInt, so only a number forms the
                // name; ids[1] is bound as a parameter. For example, data 3|42 queries
                // mediaindex_3 for _id 42.
                String[] ids = intent.getDataString().split("\\|");
                SQLiteDatabase db = new MediaDatabaseHelper(this).getReadableDatabase();
                Cursor c = db.query("mediaindex_" + Integer.parseInt(ids[0]), null, "_id = ?", new String[]{ ids[1] }, null, null, null);
                if (c.moveToFirst()) {
                    // Started through the fragment with request 103, so the fragment's
                    // onActivityResult receives the details result. If no row matches, nothing
                    // opens.
                    fragment.startActivityForResult(new Intent(this, FileDetailsActivity.class)
                            .putExtra("item", SearchFileSystem.indexEntry(c)), 103);
                }
                c.close();
                db.close();
            } else {
                fragment.setSearchQuery(intent.getDataString(), true);
            }
        }
    }

}
