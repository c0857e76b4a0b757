/*
 * Opens the local SQLite database at schema version 6 and creates the tables for resume positions,
 * completion records and per-file stream choices.
 */
package diagnostics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "dramezo", null, 6);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE resume ( url VARCHAR(100), start INTEGER, lastviewed INTEGER );");
		db.execSQL("CREATE TABLE IF NOT EXISTS completion ( path_hash VARCHAR(50), name VARCHAR(100), percent INTEGER, lastviewed INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS streams_indexes ( path_hash VARCHAR(50), lastviewed INTEGER, audio INTEGER DEFAULT -1, subtitle INTEGER  DEFAULT -1);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades only add missing tables with IF NOT EXISTS, so running both steps from version
		// 1 or 2 is harmless; the resume table is created only in onCreate, never here.
		if(oldVersion<6)
			db.execSQL("CREATE TABLE IF NOT EXISTS streams_indexes ( path_hash VARCHAR(50), lastviewed INTEGER, audio INTEGER DEFAULT -1, subtitle INTEGER  DEFAULT -1);");
		if(oldVersion<3)
			db.execSQL("CREATE TABLE IF NOT EXISTS completion ( path_hash VARCHAR(50), name VARCHAR(100), percent INTEGER, lastviewed INTEGER);");
	}				
	
	
}
