/*
 * Stores saved videos, play lists, and the videos in each play list in one SQLite database opened
 * through MyDbHelper. Every data method first reopens the writable database if db is null or
 * closed, so callers may skip open(), and a call after close() opens it again. The detail table
 * links lists and videos only by the name and videoId values, with no cascading. Removing a list
 * or a video therefore leaves its detail rows in place until the matching removePlayDetailList
 * method deletes them. Cursors are returned to the caller still open.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	
	/**
	 * SQLiteOpenHelper calls onCreate when the database file does not exist yet. It calls
	 * onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class MyDbHelper extends SQLiteOpenHelper{

		public MyDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Every create statement uses "if not exists", so running it against an existing table
			// does nothing.
			_db.execSQL(SAVED_VIDEO_ENTRY_LIST_TABLE_CREATE);
			
			//play list tables
			_db.execSQL(PLAY_LIST_TABLE_CREATE);
			_db.execSQL(PLAY_DETAIL_LIST_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// For example, a version-5 database opened at version 6 gains both play list tables,
			// while a version-6 database runs nothing here. No existing table is altered, so
			// raising the version alone changes no columns.
			if(_oldVersion < 6){ //play list tables are missing before version 6
				_db.execSQL(PLAY_LIST_TABLE_CREATE);
				_db.execSQL(PLAY_DETAIL_LIST_TABLE_CREATE);
			}
		}
	}
	
	static final boolean DEBUG = false;
	/**
	 * BackupDialogPreference copies this file, and names its backup by the same literal name, so a
	 * rename must change both.
	 */
	static final String DATABASE_NAME = "youtube_download.db";
	/**
	 * Raising this runs onUpgrade on existing databases, with the stored version as _oldVersion
	 * and this value as _newVersion.
	 */
	private static final int DATABASE_VERSION = 6;

	//Video table
	private static final String SAVED_VIDEO_ENTRY_LIST_TABLE = "saved_video_entry_list";
	/**
	 * videoId is unique, so inserting a second row with the same videoId fails, and
	 * SQLiteDatabase.insert returns -1.
	 */
	private static final String SAVED_VIDEO_ENTRY_LIST_TABLE_CREATE =
			"create table if not exists "+SAVED_VIDEO_ENTRY_LIST_TABLE+"(_id integer primary key autoincrement, videoId varchar unique, title varchar, description varchar" +
			", duration int, timeSaved bigint, extension varchar, category varchar, fileName varchar)";
	
	//Play list table
	private static final String PLAY_LIST_TABLE = "play_list";
	/**
	 * name is unique, and the detail table refers to a list by this name.
	 */
	private static final String PLAY_LIST_TABLE_CREATE =
			"create table if not exists "+PLAY_LIST_TABLE+"(_id integer primary key autoincrement, name varchar unique, imagePath varchar" +
			", description varchar, timeSaved bigint)";
	
	//Play list detail table
	private static final String PLAY_DETAIL_LIST_TABLE = "play_detail_list";
	/**
	 * The composite primary key lets a video appear at most once in each list. vorder holds its
	 * position within that list.
	 */
	private static final String PLAY_DETAIL_LIST_TABLE_CREATE =
			"create table if not exists "+PLAY_DETAIL_LIST_TABLE+
			"(name varchar, videoId varchar, vorder int, PRIMARY KEY (name, videoId))";
	
	private MyDbHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Static, so every DbAdapter shares it, and each constructor call replaces it.
     */
    private static Context context;

    public DbAdapter(Context _context) {
        context = _context;
        dbHelper = new MyDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DbAdapter open() throws SQLException {
        // open() checks only for null, while the data methods also reopen when db has been closed.
        if (db == null) {
        	db = dbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
            // Set to null so that open() and the lazy checks in each method reopen the database.
            db = null;
        }
    }
    
    public boolean isOpen() {
    	if(db != null){
    		return db.isOpen();
    	}
    	return false;
    }
    
    public long insertPlayDetailListEntry(ContentValues contentValues) {
    	// String.valueOf in these methods turns a null argument into the text "null", which is
    	// then bound like any other value.
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
		// Returns the new row id, or -1 if the insert fails, for example when the same (name,
		// videoId) pair is already present.
		long r = db.insert(PLAY_DETAIL_LIST_TABLE, null, contentValues);
    	return r;
    }
    
    public boolean removePlayDetailListEntry(String playListName, String videoId) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// delete returns the number of rows removed, so true means at least one row matched.
    	boolean state = db.delete(PLAY_DETAIL_LIST_TABLE, "name = ? and videoId = ?",
    			new String[]{String.valueOf(playListName), String.valueOf(videoId)}) > 0;
        return state;
    }
    
    public boolean removePlayDetailListEntries(String playListName) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	boolean state = db.delete(PLAY_DETAIL_LIST_TABLE, "name = ?", new String[]{String.valueOf(playListName)}) > 0;
        return state;
    }
    
    public boolean removePlayDetailListEntriesByVideoId(String videoId) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	boolean state = db.delete(PLAY_DETAIL_LIST_TABLE, "videoId = ?", new String[]{String.valueOf(videoId)}) > 0;
        return state;
    }
    
    public boolean removeAllPlayDetailListEntries() {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// A null where clause deletes every row in the table.
    	boolean state = db.delete(PLAY_DETAIL_LIST_TABLE, null, null) > 0;
        return state;
    }

    public Cursor getAllPlayDetailListEntries(String playListName) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	
    	Cursor cursor = null;
    	// Pairs each detail row of the list with its saved-video row and drops detail rows whose
    	// videoId has no saved video. The result is sorted by vorder descending, so vorders 1, 2,
    	// 3 come back as 3, 2, 1. select * returns the columns of both tables, so videoId appears
    	// twice.
    	cursor = db.rawQuery("select * from " +
				SAVED_VIDEO_ENTRY_LIST_TABLE +
				", " +
				PLAY_DETAIL_LIST_TABLE+
				" where "+
				SAVED_VIDEO_ENTRY_LIST_TABLE +
				"."+
				"videoId"+
				" = " +
				PLAY_DETAIL_LIST_TABLE +
				"." +
				"videoId and " +
				PLAY_DETAIL_LIST_TABLE+
				"."+
				"name"+
				" = ?" +
				" order by "+ //sort by order number
				PLAY_DETAIL_LIST_TABLE+
				"."+
				"vorder" + " desc", new String[]{String.valueOf(playListName)});
        return cursor;
    }
    
    public void updatePlayDetailListEntry(String playListName, String videoId, ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
        db.update(PLAY_DETAIL_LIST_TABLE, contentValues, "name = ? and videoId = ?",
        		new String[]{String.valueOf(playListName), String.valueOf(videoId)});
    }
    
    public Cursor getPlayDetailListEntry(String playListName, String videoId) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	String where = "name = ? and videoId = ?";
    	// Matches on the full primary key, so the cursor holds zero or one row.
    	Cursor c = db.query(PLAY_DETAIL_LIST_TABLE, null, where,
    			new String[]{String.valueOf(playListName), String.valueOf(videoId)}, null, null, null);
        return c;
    }
    
    public long insertPlayListEntry(ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
		long r = db.insert(PLAY_LIST_TABLE, null, contentValues);
    	return r;
    }
    
    /**
     * Returns the number of rows updated. Renaming a list here leaves its detail rows under the
     * old name.
     */
    public long updateListEntry(String playListName, ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
		long r = db.update(PLAY_LIST_TABLE, contentValues, "name = ?", new String[]{String.valueOf(playListName)});
    	return r;
    }
    
    public boolean removePlayListEntry(String playListName) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// Leaves this list's play_detail_list rows in place; removePlayDetailListEntries deletes
    	// them.
    	boolean state = db.delete(PLAY_LIST_TABLE, "name = ?", new String[]{String.valueOf(playListName)}) > 0;
        return state;
    }
    
    public boolean removeAllPlayListEntries() {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	boolean state = db.delete(PLAY_LIST_TABLE, null, null) > 0;
        return state;
    }

    public Cursor getAllPlayListEntries() {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// Newest list first, by timeSaved.
    	Cursor cursor = db.query(PLAY_LIST_TABLE, null, null, null, null, null, "timeSaved desc");
        return cursor;
    }
    
    public void updatePlayListEntry(String playListName, ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	db.update(PLAY_LIST_TABLE, contentValues, "name = ?", new String[]{String.valueOf(playListName)});
    }
    
    public Cursor getPlayListEntry(String playListName) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	String where = "name = ?";
    	// name is unique, so the cursor holds zero or one row.
    	Cursor c = db.query(PLAY_LIST_TABLE, null, where,
                new String[]{String.valueOf(playListName)}, null, null, null);
        return c;
    }
    
    public long insertVideoEntry(ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	long r = db.insert(SAVED_VIDEO_ENTRY_LIST_TABLE, null, contentValues);
        return r;
    }
    
    public boolean removeVideoEntry(String videoId) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// Leaves detail rows that use this videoId, although getAllPlayDetailListEntries hides
    	// them through its join; removePlayDetailListEntriesByVideoId deletes them.
    	boolean state = db.delete(SAVED_VIDEO_ENTRY_LIST_TABLE, "videoId = ?", new String[]{String.valueOf(videoId)}) > 0;
        return state;
    }
    
    public boolean removeAllVideoEntries() {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	boolean state = db.delete(SAVED_VIDEO_ENTRY_LIST_TABLE, null, null) > 0;
        return state;
    }

    public Cursor getAllVideoEntries() {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	Cursor cursor = db.query(SAVED_VIDEO_ENTRY_LIST_TABLE, null, null, null, null, null, "timeSaved desc");
        return cursor;
    }
    
    public Cursor getAllVideoEntriesNotInPlayDetailList(String playListName) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	Cursor cursor = null;
    	// Returns every saved video not already in the named list, newest first. The result can
    	// serve as candidates to add to that list.
    	cursor = db.rawQuery("select * from " +
				SAVED_VIDEO_ENTRY_LIST_TABLE +
    			" where videoId not in (select videoId from " +
				PLAY_DETAIL_LIST_TABLE+
				" where name " +
				" = ?" +
				") order by timeSaved desc"
				, new String[]{String.valueOf(playListName)});
        return cursor;
    }
    
    public Cursor getAllSortedVideoEntries(String sortOrder) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// sortOrder is used as the ORDER BY text as given, for example "title asc". A null value
    	// adds no ordering.
    	Cursor cursor = db.query(SAVED_VIDEO_ENTRY_LIST_TABLE, null, null, null, null, null, sortOrder);
        return cursor;
    }
    
    public int updateVideoEntry(String videoId, ContentValues contentValues) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	// Returns the number of rows changed: 0 for an unknown videoId, and at most 1 because
    	// videoId is unique.
    	int r = db.update(SAVED_VIDEO_ENTRY_LIST_TABLE, contentValues, "videoId = ?", new String[]{String.valueOf(videoId)});
    	return r;
    }
    
    public Cursor getVideoEntry(String videoId) {
    	if(db == null || !db.isOpen()){
    		db = dbHelper.getWritableDatabase();
    	}
    	String where = "videoId = ?";
    	// videoId is unique, so the cursor holds zero or one row.
    	Cursor c = db.query(SAVED_VIDEO_ENTRY_LIST_TABLE, null, where,
                new String[]{String.valueOf(videoId)}, null, null, null);
        return c;
    }
}
