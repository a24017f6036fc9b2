package com.mitarix.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The IR device chosen per user, one row per level of the device tree (devicedepth).
 * Rows are read with the caller's selection; CONTENT_URI/userid deletes with it too.
 */
public class DeviceContentProvider extends ContentProvider {
    public static final String PROVIDER_NAME =
    		"com.mitarix.android.contentprovider.DeviceContentProvider";
    public static final Uri CONTENT_URI =
    		Uri.parse("content://"+ PROVIDER_NAME + "/devicelist");

    private static final int LIST = 1;
    private static final int USER_ID = 2;

    private static final UriMatcher uriMatcher;

    static{
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI(PROVIDER_NAME, "devicelist", LIST);
      uriMatcher.addURI(PROVIDER_NAME, "devicelist/userid", USER_ID);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		 switch (uriMatcher.match(uri)){
	      case LIST:
	      case USER_ID:
	         int count = db.delete(DATABASE_TABLE, selection, selectionArgs);
	         getContext().getContentResolver().notifyChange(uri, null);
	         return count;
	      default:
	         throw new IllegalArgumentException("Unknown URI " + uri);
	      }
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		      case LIST:
		         return "vnd.android.cursor.dir/device";
		      case USER_ID:
		         return "vnd.android.cursor.item/device";
		      default:
		         throw new IllegalArgumentException("Unsupported URI: " + uri);
		      }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    long rowID = db.insert(DATABASE_TABLE, "", values);
	    if (rowID>0)
	    {
	        Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
	        getContext().getContentResolver().notifyChange(_uri, null);
	        return _uri;
	    }
	    throw new SQLException("Failed to insert row into " + uri);
	}

	private SQLiteDatabase db;
    private static final String DATABASE_NAME = "devicelist";
    private static final String DATABASE_TABLE = "device";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE =
        "create table device (_id integer primary key autoincrement, userid text not null, deviceid text, devicecode text, devicename text, devicedepth integer, devicetype text );";

	@Override
	public boolean onCreate() {
	      db = new DatabaseHelper(getContext()).getWritableDatabase();
	      return (db == null)? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(DATABASE_TABLE);
	      if (TextUtils.isEmpty(sortOrder)){
	         sortOrder = "_id";
	      }
	      Cursor c = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	   c.setNotificationUri(getContext().getContentResolver(), uri);
	   return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
	      int count = db.update(DATABASE_TABLE, values, selection, selectionArgs);
	      getContext().getContentResolver().notifyChange(uri, null);
	      return count;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
    {
      DatabaseHelper(Context context)
      {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

		@Override
		public void onCreate(SQLiteDatabase db) {
	         db.execSQL(DATABASE_CREATE);
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		     db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		     onCreate(db);
		}
    }
}
