/*
 * Backs each subclass with one SQLite table whose name, columns and database file come from the
 * subclass constructor. onCreate opens the database, and every other call works on that handle, so
 * no request can be served before it. Queries, updates and deletes take the caller's selection as
 * given, and each write notifies observers of a URI so cursors from query, which watch their own
 * URI, can learn of changes. Rows come back in autoincrement _id order unless the caller asks for
 * another order, and onUpgrade drops the table with its rows before recreating it.
 */
package com.mitarix.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The shape of the User, Device and Setup providers: one table in its own database, rows read
 * with the caller's selection, and deletes through CONTENT_URI or CONTENT_URI/userid with it too.
 */
abstract class UserTableContentProvider extends ContentProvider {
    /**
     * Match codes: LIST is the bare path and USER_ID is the path with the literal segment userid;
     * any other URI gives NO_MATCH (-1).
     */
    private static final int LIST = 1;
    private static final int USER_ID = 2;
    private static final int DATABASE_VERSION = 1;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Uri contentUri;
    private final String databaseName;
    private final String table;
    private final String columns;
	private SQLiteDatabase db;

    /**
     * The path is both the URI path and the database file name, so DeviceContentProvider's rows
     * live in a file named devicelist, in table device. The USER_ID pattern has no wildcard, so
     * only .../devicelist/userid matches, and any user id has to travel in the selection.
     */
    UserTableContentProvider(String providerName, String path, String table, String columns) {
      this.contentUri = Uri.parse("content://" + providerName + "/" + path);
      this.databaseName = path;
      this.table = table;
      this.columns = columns;
      uriMatcher.addURI(providerName, path, LIST);
      uriMatcher.addURI(providerName, path + "/userid", USER_ID);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		 switch (uriMatcher.match(uri)){
	      case LIST:
	      case USER_ID:
	         // Both codes delete by selection alone: a null selection removes every row of the
	         // table, and the number of removed rows is returned.
	         int count = db.delete(table, selection, selectionArgs);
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
		         return "vnd.android.cursor.dir/" + table;
		      case USER_ID:
		         return "vnd.android.cursor.item/" + table;
		      default:
		         throw new IllegalArgumentException("Unsupported URI: " + uri);
		      }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    long rowID = db.insert(table, "", values);
	    // db.insert returns -1 on failure, so any positive id means success. The uri argument is
	    // never matched, and the new row's URI is built from contentUri, so id 3 gives
	    // .../devicelist/3.
	    if (rowID>0)
	    {
	        Uri _uri = ContentUris.withAppendedId(contentUri, rowID);
	        getContext().getContentResolver().notifyChange(_uri, null);
	        return _uri;
	    }
	    throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
	      db = new SQLiteOpenHelper(getContext(), databaseName, null, DATABASE_VERSION) {
	          @Override
	          public void onCreate(SQLiteDatabase db) {
	              db.execSQL("create table " + table + " (_id integer primary key autoincrement, " + columns + " );");
	          }

	          @Override
	          public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	              db.execSQL("DROP TABLE IF EXISTS " + table);
	              onCreate(db);
	          }
	      }.getWritableDatabase();
	      return (db == null)? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(table);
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
	      int count = db.update(table, values, selection, selectionArgs);
	      getContext().getContentResolver().notifyChange(uri, null);
	      return count;
	}
}
