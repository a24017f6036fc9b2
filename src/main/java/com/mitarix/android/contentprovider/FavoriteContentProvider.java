/*
 * Stores favorite channels per user in one SQLite table and serves them through a ContentProvider.
 * A static UriMatcher turns paths under favoritelist into codes. delete and update use the code to
 * pick a column, bind the URI's last segment to it and AND in the caller's selection; query
 * filters only for the user path, and insert ignores the path. Every write notifies the resolver
 * so that cursors tagged by query can refresh. The database is opened once in onCreate and shared
 * by all calls.
 */
package com.mitarix.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class FavoriteContentProvider extends ContentProvider {
    public static final String PROVIDER_NAME =
    		"com.mitarix.android.contentprovider.FavoriteContentProvider";
    public static final Uri CONTENT_URI =
    		Uri.parse("content://"+ PROVIDER_NAME + "/favoritelist");
    public static final String _ID = "_id";
    public static final String _USERID = "userid";
    public static final String _CHANNELID = "channelid";
    public static final String _CHANNELNAME = "channelname";
    public static final String _CHANNELCODE = "channelcode";
    
    /**
     * These are the codes uriMatcher returns. CHANNEL_NAME and CHANNEL_CODE are handled only by
     * update and getType, so delete throws for them.
     */
    private static final int FAVORITE_LIST = 1;
    private static final int USER_ID = 2;
    private static final int CHANNEL_ID = 3;
    private static final int CHANNEL_NAME = 4;
    private static final int CHANNEL_CODE = 5;
    
    private static final UriMatcher uriMatcher;

    static{
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // On the bare list path, operations act on the whole table, narrowed only by the caller's
      // selection.
      uriMatcher.addURI(PROVIDER_NAME, "favoritelist/", FAVORITE_LIST);
      // The last segment carries the value; the user pattern comes last, or its * would take
      // the channel paths.
      uriMatcher.addURI(PROVIDER_NAME, "favoritelist/userid/channelid/*", CHANNEL_ID);
      uriMatcher.addURI(PROVIDER_NAME, "favoritelist/userid/channelname/*", CHANNEL_NAME);
      uriMatcher.addURI(PROVIDER_NAME, "favoritelist/userid/channelcode/*", CHANNEL_CODE);
      uriMatcher.addURI(PROVIDER_NAME, "favoritelist/userid/*", USER_ID);
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		
		System.out.println("WHAT THE????: " + uriMatcher.match(uri));
		 // FAVORITE_LIST passes the selection through unchanged, so a null selection deletes every
		 // row; name and code paths fall to default and throw IllegalArgumentException.
		 switch (uriMatcher.match(uri)){
		 
	      case FAVORITE_LIST:
	         count = favoriteDB.delete(
	            DATABASE_TABLE, 
	            selection, 
	            selectionArgs);
	         break;
	      
	      // Example: .../favoritelist/userid/42 with selection "channelid = ?" and args ["7"]
	      // deletes where "userid = ? AND (channelid = ?)" with args ["42", "7"].
	      case USER_ID: 
	    	  String userid = uri.getLastPathSegment();
		      count = favoriteDB.delete(
	            DATABASE_TABLE, 
	            _USERID + " = ?" +
	            (!TextUtils.isEmpty(selection) ? 
	               " AND (" + 
	               selection  + ')' : ""), 
	            uriArgs(userid, selectionArgs));
	         break;
	      // Filters by channelid alone: in this pattern the userid segment is the literal word,
	      // not a value, so rows of every user can match.
	      case CHANNEL_ID: 
	    	  	String channelid = uri.getLastPathSegment();
	    	  		count = favoriteDB.delete(
			            DATABASE_TABLE, 
			            _CHANNELID + " = ?" + 
			            (!TextUtils.isEmpty(selection) ? 
			               " AND (" + 
			               selection  + ')' : ""), 
			            uriArgs(channelid, selectionArgs));
	    	  break;

	      default: 
	         throw new IllegalArgumentException(
	            "Unknown URI " + uri);    
	      }    

	   // Notifies the URI as given, even when count is 0.
	   getContext().getContentResolver().notifyChange(uri, null);
	   return count;
	}

	@Override
	public String getType(Uri uri) {

		// The list path reports a directory type and every value path a single-item type, though a
		// user or channel value can match several rows.
		switch (uriMatcher.match(uri)) {

		      case FAVORITE_LIST:
		         return "vnd.android.cursor.dir/favorite";
		      case USER_ID:
		      case CHANNEL_ID:
		      case CHANNEL_NAME:
		      case CHANNEL_CODE:
		         return "vnd.android.cursor.item/favorite";
		      default:
		         throw new IllegalArgumentException("Unsupported URI: " + uri);
		      }   
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		/**
	     * Add a new favorite record
	     */
	    long rowID = favoriteDB.insert(	
	            DATABASE_TABLE, "", values);
	        
	        /**
	         * If record is added successfully
	         */
	        if (rowID>0)
	        {
	            // SQLiteDatabase.insert returns -1 on failure, so only a positive id builds a row
	            // URI. The URI is always based on CONTENT_URI, whatever uri was passed in.
	            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
	            getContext().getContentResolver().notifyChange(_uri, null);
	            return _uri;
	        }
	        
	        throw new SQLException("Failed to insert row into " + uri);
	}
    
    /**
     * Database specific constant declarations
     */
    
	private SQLiteDatabase favoriteDB;
    private static final String DATABASE_NAME = "favoriteList";
    private static final String DATABASE_TABLE = "favorite";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE =
        "create table favorite (_id integer primary key autoincrement, "
        + "userid text not null, channelid text not null, channelname text not null, channelcode text not null );";
	@Override
	public boolean onCreate() {
		Context context = getContext();
	      DatabaseHelper dbHelper = new DatabaseHelper(context);

	      /**
	       * Create a write able database which will trigger its 
	       * creation if it doesn't already exist.
	       */

	      favoriteDB = dbHelper.getWritableDatabase();
	      // Reports failure only when no database came back. On first open the helper runs
	      // DatabaseHelper.onCreate to build the table.
	      return (favoriteDB == null)? false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(DATABASE_TABLE); 		
		// Only the user path narrows the query. appendWhereEscapeString quotes the segment, giving
		// for example userid = '42', which is ANDed with the caller's selection. Channel paths
		// query the whole table.
		if (uriMatcher.match(uri) == USER_ID){
			sqlBuilder.appendWhere(_USERID + " = ");
			sqlBuilder.appendWhereEscapeString(uri.getLastPathSegment());
	         }
	      // Sorting by _id by default gives insertion order, since ids autoincrement.
	      if (TextUtils.isEmpty(sortOrder)){
	         /**
	          * By default sort on the row id
	          */
	         sortOrder = _ID;
	      }
	      Cursor c = sqlBuilder.query(
	         favoriteDB, 
	         projection, 
	         selection, 
	         selectionArgs, 
	         null, 
	         null, 
	         sortOrder);
	      /**
	       * register to watch a content URI for changes
	       */
	      
	   c.setNotificationUri(getContext().getContentResolver(), uri);
	   return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		 
	      // Uses the same column-per-code scheme as delete, but here name and code paths are
	      // handled too. FAVORITE_LIST with a null selection updates every row.
	      switch (uriMatcher.match(uri)){
	      case FAVORITE_LIST:
	         count = favoriteDB.update(
	            DATABASE_TABLE, 
	            values, 
	            selection, 
	            selectionArgs);
	         break;
	      case USER_ID:
	         count = favoriteDB.update(
	            DATABASE_TABLE, 
	            values, 
	            _USERID + 
	            " = ?" + 
	            (!TextUtils.isEmpty(selection) ? 
	               " AND (" + 
	               selection + 
	               ')' : ""), 
	            uriArgs(uri.getLastPathSegment(), selectionArgs));
	         break;
	      case CHANNEL_ID: 
    	  	String channelid = uri.getLastPathSegment();
    	  		count = favoriteDB.update(
		            DATABASE_TABLE, 
		            values,
		            _CHANNELID + " = ?" + 
		            (!TextUtils.isEmpty(selection) ? 
		               " AND (" + 
		               selection  + ')' : ""), 
		            uriArgs(channelid, selectionArgs));
    	  	break;
	      case CHANNEL_NAME: 
    	  	String channelname = uri.getLastPathSegment();
    	  		count = favoriteDB.update(
		            DATABASE_TABLE, 
		            values,
		            _CHANNELNAME + " = ?" + 
		            (!TextUtils.isEmpty(selection) ? 
		               " AND (" + 
		               selection  + ')' : ""), 
		            uriArgs(channelname, selectionArgs));
    	  	break;
	      case CHANNEL_CODE: 
    	  	String channelcode = uri.getLastPathSegment();
    	  		count = favoriteDB.update(
		            DATABASE_TABLE, 
		            values,
		            _CHANNELCODE + " = ?" + 
		            (!TextUtils.isEmpty(selection) ? 
		               " AND (" + 
		               selection  + ')' : ""), 
		            uriArgs(channelcode, selectionArgs));
    	  	break;
	      default: 
	         throw new IllegalArgumentException(
	            "Unknown URI " + uri );    
	      }
	      getContext().getContentResolver().notifyChange(uri, null);
	      return count;
	}
	
	/** The URI's value, bound ahead of the caller's own arguments. */
	private static String[] uriArgs(String value, String[] selectionArgs) {
		// The URI value goes first, matching the leading "= ?" that each caller prepends. A null
		// selectionArgs becomes an empty array, so the result is just { value }.
		return DatabaseUtils.appendSelectionArgs(new String[] { value },
				selectionArgs == null ? new String[0] : selectionArgs);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper 
    {
      DatabaseHelper(Context context)
      {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

		@Override
		public void onCreate(SQLiteDatabase db) {
	         // Runs only when the database has no schema yet, reached through getWritableDatabase
	         // in the provider's onCreate.
	         db.execSQL(DATABASE_CREATE);
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change drops the favorite table and recreates it empty, so every stored
			// favorite is lost.
			Log.w("Content provider database", 
		    	      "Upgrading database from version " + 
		    	       oldVersion + " to "
		    	       + newVersion + ", which will destroy all old data");
		    	     db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		    	     onCreate(db);
		}
    }
}
