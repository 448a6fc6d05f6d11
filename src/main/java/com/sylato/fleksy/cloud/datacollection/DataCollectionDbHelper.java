/*
 * Defines the SQLite file and its single streams table, where collected data streams are stored
 * one row each. Android's SQLiteOpenHelper calls onCreate when the file has no table yet. It calls
 * onUpgrade when the stored version is lower than DB_VERSION, and that rebuilds the table from
 * scratch.
 */
package com.sylato.fleksy.cloud.datacollection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class with definitions for using the sqlite DB for data collection.
 */
public final class DataCollectionDbHelper extends SQLiteOpenHelper
{

	private static final String DB_NAME = "datacollection.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops the streams table and
	 * every stream already stored.
	 */
	private static final int DB_VERSION = 2;

	private static String TABLE_STREAMS = "streams";
	private static String COLUMN_STREAM_ID = "stream_id";
	private static String COLUMN_LANGUAGE = "language";
	private static String COLUMN_DATA = "data";
	private static String COLUMN_SHA1 = "sha1";
	private static String COLUMN_CREATED = "created";
	private static String COLUMN_ACTIVE = "active";
	private static String COLUMN_VERSION = "version";

	/**
	 * A new row starts as active (1) and gets the insert time as created; language and version
	 * have no defaults, so every insert must supply both.
	 */
	private static final String CREATE_TABLE_SQL = "create table " + TABLE_STREAMS +
			"(" + COLUMN_STREAM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_LANGUAGE + " TEXT NOT NULL, " +
			COLUMN_DATA + " BLOB DEFAULT NULL, " +
			COLUMN_SHA1 + " TEXT DEFAULT '', " +
			COLUMN_ACTIVE + " INTEGER NOT NULL DEFAULT 1,  " + // 1 for true, 0 for false
			COLUMN_CREATED + " TIMESTAMP NOT NULL DEFAULT current_timestamp," +
			COLUMN_VERSION + " TEXT NOT NULL" +
			");";

	public DataCollectionDbHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		// version update required to rebuild the streams table.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAMS);
		onCreate(sqLiteDatabase);
	}
}
