/*
 * Creates and opens the SQLite file metadataDB.db at schema version 1. onCreate builds two tables.
 * The item table holds id, path, folder and name texts, modified and created LONG columns, and a
 * status text. The metadata table holds key/value text pairs that each carry an id.
 */
package com.zalvovo.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MetadataOpenHelper2 extends SQLiteOpenHelper
{

	private static final String METADATA_DB_NAME = "metadataDB.db";

	private static final int DATABASE_VERSION = 1;

	// table item and its field
	public static final String TABLE_ITEM = "tableItem";

	public static final String PRIMARY_KEY = "primeryKey";

	public static final String ID = "id";

	public static final String PATH = "path";

	public static final String FOLDER = "folder";

	public static final String NAME = "name";

	public static final String MODIFIED = "modified";

	public static final String CREATED = "created";

	public static final String STATUS = "status";

	/**
	 * The INTEGER PRIMARY KEY column becomes SQLite's rowid alias, so inserts that omit it get a
	 * number assigned. IF NOT EXISTS lets the statement run again without failing.
	 */
	private static final String CREATE_TABLE_ITEM =
		"CREATE TABLE IF NOT EXISTS " + TABLE_ITEM + " (" + PRIMARY_KEY
			+ " INTEGER PRIMARY KEY, " + ID + " TEXT, " + PATH + " TEXT, " + FOLDER + " TEXT, "
			+ NAME + " TEXT, " + MODIFIED + " LONG, " + CREATED
			+ " LONG, " + STATUS + " TEXT );";

	public static final String TABLE_METADATA = "tableMetadata";

	public static final String KEY = "key";

	public static final String VALUE = "value";

	private static final String CREATE_TABLE_METADATA =
		"CREATE TABLE IF NOT EXISTS " + TABLE_METADATA + " (" + PRIMARY_KEY
			+ " INTEGER PRIMARY KEY, " + ID + " TEXT, " + KEY + " TEXT, " + VALUE + " TEXT );";

	public static final String ITEM = "item";

	public enum Status
	{
		D("Deleted"),
		N("New"),
		U("Updated");

		private Status(String status)
		{}

	}

	public MetadataOpenHelper2(Context aContext)
	{
		// Passing null as the cursor factory uses the default cursors. Raising DATABASE_VERSION
		// makes SQLiteOpenHelper call onUpgrade on existing databases.
		super(aContext, METADATA_DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_ITEM);
		db.execSQL(CREATE_TABLE_METADATA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// not implemented
	}
}
