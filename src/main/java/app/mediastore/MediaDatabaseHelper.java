/*
 * Keeps media indexes in the SQLite database "gtvboxmedia". root_table has one row per index with
 * its share type, enabled flag and per-type revision counters. Each index's entries live in their
 * own table, mediaindex_ followed by the index id. resetIndex builds a fresh row and an empty
 * table, and insertMediaItem fills it. updateRevision records scan progress, and
 * purgeRevisionsUpTo drops stale entries. Every method opens and closes its own database handle
 * except insertMediaItem, which uses the caller's.
 */
package app.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hashing.PathHasher;

import java.util.ArrayList;

import net.dramezo.videoplayer.ViMuPlayerApplication;

public class MediaDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Takes the application-wide context, for callers that have none.
	 */
	public MediaDatabaseHelper() {
		super( ViMuPlayerApplication.getContext(), "gtvboxmedia", null, 1 );
	}

	public MediaDatabaseHelper( Context p_context ) {
		super( p_context, "gtvboxmedia", null, 1 );
	}

	@Override
	public void onCreate( SQLiteDatabase p_db ) {
		// Only root_table exists at creation; each entry table is made later by createIndexTable.
		p_db.execSQL( "CREATE TABLE root_table " +
				" (_id INTEGER PRIMARY KEY, share_type INTEGER, current_revision INTEGER DEFAULT 0, current_revision_update INTEGER DEFAULT 0, current_revision_indexed_video INTEGER DEFAULT 0, current_revision_indexed_audio INTEGER DEFAULT 0," +
				"current_revision_indexed_image INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, index_enabled INTEGER DEFAULT 0);" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase p_db, int p_oldVersion, int p_newVersion ) {
	}

	/**
	 * The caller owns p_db and the target table must already exist. The same name, extension and
	 * url always hash to the same _id, so INSERT OR REPLACE overwrites the old row and its
	 * revision instead of adding a duplicate.
	 */
	public void insertMediaItem( SQLiteDatabase p_db, int p_indexId, int p_type, String p_name, String p_ext, String p_url, String p_coverurl, long p_revision ) {
		String l_id = PathHasher.hash( p_name + p_ext + p_url );
		p_db.execSQL( "INSERT OR REPLACE INTO mediaindex_" + p_indexId + " ( _id , content_type, content_name, ext_name, url, url2, revision) " +
				"VALUES (?,?,?,?,?,?,?);", new Object[]{ l_id, p_type, p_name, p_ext, p_url, p_coverurl, p_revision } );
	}

	public void enableIndex( int p_indexId ) {
		try {
			SQLiteDatabase l_db = getWritableDatabase();
			// Zeroing the three indexed counters makes every content type count as not yet
			// indexed. Any failure is silently ignored.
			l_db.execSQL( "UPDATE root_table SET index_enabled=1, current_revision_indexed_video=0, current_revision_indexed_audio=0,current_revision_indexed_image=0 WHERE _id=?", new Object[]{ p_indexId } );
			l_db.close();
		} catch ( Exception e ) {

		}
	}

	public void resetIndex( int p_index, int p_share_type, boolean p_enabled ) {
		try {
			SQLiteDatabase l_db = getWritableDatabase();
			Log.d( "MediaDataStorage", "Delete old index:" + p_index );
			// Order matters. The old row is deleted and the old table dropped (ignored when
			// absent), then the new row is inserted with its counters at their defaults of 0. l_db
			// is closed before createIndexTable, which opens its own handle.
			l_db.execSQL( "DELETE FROM root_table WHERE _id = ?", new Object[]{ p_index } );
			Log.d( "MediaDataStorage", "Delete old db:" + p_index );
			try {
				l_db.execSQL( "DROP TABLE mediaindex_" + p_index + ";" );
			} catch ( SQLiteException e ) {

			}
			l_db.execSQL( "INSERT INTO root_table (_id, share_type, index_enabled) VALUES (?,?,?);", new Object[]{ p_index, p_share_type, p_enabled ? 1 : 0 } );
			l_db.close();
			createIndexTable( p_index );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void deleteIndex( int p_index ) {
		try {
			SQLiteDatabase l_db = getWritableDatabase();
			try {
				l_db.execSQL( "DROP TABLE mediaindex_" + p_index + ";" );
			} catch ( SQLiteException e ) {

			}
			l_db.delete( "root_table", "_id = ?", new String[]{ p_index + "" } );
			l_db.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void updateRevision( int p_indexId, int p_type, long p_revision_indexed, long p_revision_current ) {
		String l_column;
		// Type 0 is video, 1 is audio, and any other value is image.
		if ( p_type == 0 ) {
			l_column = "current_revision_indexed_video";
		} else if ( p_type == 1 ) {
			l_column = "current_revision_indexed_audio";
		} else {
			l_column = "current_revision_indexed_image";
		}
		String l_query = "UPDATE root_table SET current_revision=?, " + l_column + "= ?, current_revision_update=?  WHERE _id = ?;";
		SQLiteDatabase l_db = getWritableDatabase();
		// The update time is stored in whole seconds since the epoch. Errors here reach the
		// caller, unlike in most other methods.
		l_db.execSQL( l_query, new Object[]{ p_revision_current, p_revision_indexed, System.currentTimeMillis() / 1000L, p_indexId } );
		l_db.close();
	}

	public void purgeRevisionsUpTo( int p_indexId, long p_revision ) {
		try {
			SQLiteDatabase l_db = getWritableDatabase();
			// Deletes rows with revision at or below p_revision: with 5, rows at 3 and 5 go and 6
			// stays. Rows rewritten by insertMediaItem with a newer revision survive.
			l_db.delete( "mediaindex_" + p_indexId, "revision <= ?", new String[]{ p_revision + "" } );
			l_db.close();
		} catch ( Exception e ) {

		}
	}

	public void createIndexTable( int p_indexId ) {
		// IF NOT EXISTS makes repeated calls leave an existing table and its rows in place.
		String l_query = "CREATE TABLE IF NOT EXISTS mediaindex_" + p_indexId + " ( " +
				"_id CHAR(32) PRIMARY KEY, " +
				"content_type INTEGER, " +
				"content_name TEXT, " +
				"ext_name TEXT, " +
				"url TEXT, " +
				"url2 TEXT, " +
				"revision INTEGER);";
		SQLiteDatabase l_db = getWritableDatabase();
		l_db.execSQL( l_query );
		l_db.close();
	}

	public ArrayList<Integer> getEnabledIndexIds() {
		ArrayList<Integer> l_result = new ArrayList<Integer>();
		SQLiteDatabase l_db = getReadableDatabase();
		// Returns an empty list when no row has a nonzero index_enabled.
		Cursor l_c = l_db.query( "root_table", new String[]{ "_id" }, "index_enabled <> 0", null, null, null, null );
		if ( l_c.moveToFirst() ) {
			do {
				l_result.add( l_c.getInt( 0 ) );
			} while ( l_c.moveToNext() );
		}
		l_c.close();
		l_db.close();
		return l_result;
	}
}
