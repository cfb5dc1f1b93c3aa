package com.brinodor.pasangmata.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of the API lists. Rows keep their insertion order: readers take the first row of
 * a page or reverse the bookmark rows, so no table sorts its rows. Bookmarks live in
 * tbl_kontribusi under the function 'bookmark' and are the only rows kept across sessions.
 */
public class Database extends SQLiteOpenHelper {
	private static final String DB_NAME = "pasangmata.db";
	private static final int DB_VERSION = 1;

	private static final String TBL_KONTRIBUSI = "tbl_kontribusi";
	private static final String TBL_TOPIK = "tbl_topik";
	private static final String TBL_ACTIVITY = "tbl_activity";

	private static final String BOOKMARK = "bookmark";

	private static final String CREATE_KONTRIBUSI = "CREATE TABLE " + TBL_KONTRIBUSI + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "contributionId TEXT, "
			+ "title TEXT, "
			+ "content TEXT, "
			+ "type TEXT, "
			+ "url TEXT, "
			+ "status TEXT, "
			+ "creator_name TEXT, "
			+ "creator_avatar TEXT, "
			+ "files_photo TEXT, "
			+ "imagePreloader BLOB, "
			+ "video_hls TEXT, "
			+ "topicId TEXT, "
			+ "topic_title TEXT, "
			+ "publish_pd TEXT, "
			+ "stats_comment TEXT, "
			+ "stats_view TEXT, "
			+ "usedByDetikcom INTEGER, "
			+ "chosen INTEGER, "
			+ "location TEXT, "
			+ "latitude REAL, "
			+ "longitude REAL, "
			+ "function TEXT, "
			+ "page INTEGER, "
			+ "totalPage INTEGER, "
			+ "totalData INTEGER)";

	private static final String CREATE_TOPIK = "CREATE TABLE " + TBL_TOPIK + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT, "
			+ "description TEXT, "
			+ "publish_pd TEXT, "
			+ "creator_name TEXT, "
			+ "creator_avatar TEXT, "
			+ "cover TEXT, "
			+ "contributions_total TEXT, "
			+ "topicId TEXT, "
			+ "imagePreloader BLOB, "
			+ "url TEXT, "
			+ "status TEXT, "
			+ "topicLabel TEXT, "
			+ "function TEXT, "
			+ "page INTEGER, "
			+ "totalPage INTEGER, "
			+ "totalData INTEGER)";

	private static final String CREATE_ACTIVITY = "CREATE TABLE " + TBL_ACTIVITY + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "message TEXT, "
			+ "contributionId TEXT, "
			+ "topicId TEXT, "
			+ "contributionName TEXT, "
			+ "topicName TEXT, "
			+ "function TEXT, "
			+ "page INTEGER, "
			+ "totalPage INTEGER)";

	public Database(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_KONTRIBUSI);
		db.execSQL(CREATE_TOPIK);
		db.execSQL(CREATE_ACTIVITY);
	}

	/**
	 * The tables only cache server data, so an upgrade drops and rebuilds them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TBL_KONTRIBUSI);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_TOPIK);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_ACTIVITY);
		onCreate(db);
	}

	/**
	 * Drops every page of the "latest" contributions; the popular item is stored among them.
	 */
	public void deleteLatestData() {
		getWritableDatabase().delete(TBL_KONTRIBUSI, "function=?", new String[] { "latest" });
	}

	public void deleteBookmarkData() {
		getWritableDatabase().delete(TBL_KONTRIBUSI, "function=?", new String[] { BOOKMARK });
	}

	public void deleteSingleBookmark(String contributionId) {
		getWritableDatabase().delete(TBL_KONTRIBUSI, "function=? and contributionId=?",
				new String[] { BOOKMARK, contributionId });
	}

	/**
	 * Clears the cache but keeps the bookmarks.
	 */
	public void deleteAllData() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TBL_TOPIK, null, null);
		db.delete(TBL_ACTIVITY, null, null);
		db.delete(TBL_KONTRIBUSI, "function<>?", new String[] { BOOKMARK });
	}
}
