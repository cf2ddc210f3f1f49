/*
 * ContentProvider that routes each Uri, through a UriMatcher, to the manager that owns that table.
 * The Uri is passed on together with the helper's writable database for query, insert, update and
 * delete. Only the download-list table is registered, and any other Uri throws
 * IllegalArgumentException. DatabaseHelper creates that table from the manager's SQL the first
 * time the database file is made.
 */
package com.dralatro.appstore.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own provider (authority com.dralatro.appstore.provider.AppStoreProvider). Each table
 * Uri is handed to its AbsManager together with the provider's open database.
 */
public class AppStoreProvider extends ContentProvider {

	/**
	 * Must match the authority in the Uris built for this provider, or getManager rejects them.
	 */
	public static final String AUTHORITY = "com.dralatro.appstore.provider.AppStoreProvider";
	private static final String DATABASE_NAME = "appstore.db";
	private static final int DATABASE_VERSION = 1;

	private static final int DOWNLOADLIST = 1;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, DownListManager.TABLE_NAME, DOWNLOADLIST);
	}

	private DatabaseHelper mOpenHelper;
	/**
	 * A single manager instance serves every call for its table.
	 */
	private final DownListManager mDownListManager = new DownListManager();

	/**
	 * Opens the app's database; DownListManager keeps one of its own on the same file.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL(DownListManager.CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the file. The first getWritableDatabase call opens it
		// and, if needed, runs onCreate.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	private AbsManager getManager(Uri uri) {
		switch (sMatcher.match(uri)) {
		case DOWNLOADLIST:
			return mDownListManager;
		default:
			// Used by all four data methods, so a Uri for an unknown table fails before any
			// database work.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries also use the writable database.
		return getManager(uri).query(mOpenHelper.getWritableDatabase(), uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Built from the Uri's last segment, so a table Uri gives "vnd.android.cursor.dir/"
		// followed by the table name, even for Uris that the matcher does not know.
		return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return getManager(uri).insert(mOpenHelper.getWritableDatabase(), uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getManager(uri).delete(mOpenHelper.getWritableDatabase(), uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return getManager(uri).update(mOpenHelper.getWritableDatabase(), uri, values, selection, selectionArgs);
	}
}
