/*
 * Serves search suggestions by matching the query text against the name columns of every enabled
 * media index table and returning the matches as rows in the SearchManager suggestion column
 * layout. Insert, update and delete change nothing and getType returns null, so query is the only
 * method that produces data.
 */
package net.dramezo.explorer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import app.mediastore.MediaDatabaseHelper;

import java.util.ArrayList;

public class SuggestionProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
	    Log.d("SuggestionProvider", "Search adapter get type.");
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
	    Log.d("SuggestionProvider", "Search adapter create!");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The search term comes from the first selection argument, not from the URI; a call with
		// no selection arguments throws here.
		String query = selectionArgs[0];
		Log.d("SuggestionProvider", "Query: " + query);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {
				BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA });

		MediaDatabaseHelper mediaDb = new MediaDatabaseHelper(getContext());
		int cnt = 0;
		ArrayList<Integer> tables = mediaDb.getEnabledIndexIds();
		Log.d("SuggestionProvider", "Tables: " + tables.size());
		SQLiteDatabase db = mediaDb.getWritableDatabase();
		for (Integer tableNo : tables) {
		    Log.d("SuggestionProvider", "Query: " + tableNo);
			// Each enabled index has its own table, named mediaindex_ plus its id; the term is
			// wrapped in % for a substring match on content_name or ext_name, and the final "5"
			// limits each table to five rows.
			Cursor c = db.query("mediaindex_" + tableNo.toString(), null, "content_name LIKE ? OR ext_name LIKE ?", new String[]{ "%"+query+"%", "%"+query+"%" }, null, null, null, "5");
			Log.d("SuggestionProvider", "Query res: " + c.getCount());
			// One header row is added before the first table that has any match, and it takes id
			// 0; e.g. tables 3 and 7 with two and one matches give ids 0 (header), 1, 2 and 3.
			if ((c.getCount() > 0) && (matrixCursor.getCount() == 0)){
				matrixCursor.addRow(new String[] { Integer.toString(cnt++),
						"Content on media servers for '" + query + "'",
						"ViMu found one or more results.",
						query, null });
			}

			if (c.moveToFirst()) {
				do {
					// Intent data is the table id, a '|' and the row's first column, so the chosen
					// row can be found again; the extra data "open" marks these rows apart from
					// the header, whose intent data is the query itself.
					matrixCursor.addRow(new String[] { Integer.toString(cnt),
							c.getString(2),
							c.getString(3),
							tableNo + "|" + c.getString(0), "open" });
					Log.d("SuggestionProvider", "Found: " + cnt + c.getString(2));
					cnt++;

				} while (c.moveToNext());
			}
			c.close();
		}

		db.close();
		Log.d("SuggestionProvider", "Total returned: " + matrixCursor.getCount());
		return matrixCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
