/*
 * Keeps a search-keyword history in one SQLite table of autoincrement _ID and keyword text. The
 * constructor only builds the open helper. open() or any read or write method opens the writable
 * database on demand, and each of those methods repeats that check, so work can continue after
 * close(). Inserting goes through the read and delete methods to drop duplicates and the oldest
 * row, so each keyword appears once and the table stays capped. Cursors returned by the get
 * methods belong to the caller, who must close them.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class KeywordDbAdapter {
	private static final String DATABASE_NAME = "keyword.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String KEYWORD_LIST_TABLE = "keyword_list";
	
	final static boolean		DEBUG = false;
	
	/**
	 * Row cap for the history; insertKeywordEntry trims the oldest row once the table holds this
	 * many.
	 */
	static final int MAX_LENGTH = 100;
	
	// 建立資料表格的SQL指令 
	private static final String KEYWORD_LIST_TABLE_CREATE =
			"create table if not exists " + 
					KEYWORD_LIST_TABLE + "("
					+ BaseColumns._ID + " integer primary key autoincrement, "   
					+ "keyword" + " varchar)";
	
	private static Context context; 

	private MyDbHelper dbHelper;
	/**
	 * Null until opened; close() resets it to null so open() fetches a new handle instead of
	 * keeping a closed one.
	 */
	private SQLiteDatabase db;
	
	public KeywordDbAdapter(Context _context) { 
		context = _context; 
		dbHelper = new MyDbHelper(context, DATABASE_NAME, 
		null, DATABASE_VERSION);
		}
	
	/**
	 * Fetches a database only when none is held; a handle closed elsewhere is not reopened here,
	 * but the data methods reopen it themselves.
	 */
	public KeywordDbAdapter open() throws SQLException { 
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}
	 
	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}
	
	public boolean isOpen() {
		return (db != null ? db.isOpen() : false);
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 on failure. Any row with the same
	 * text is deleted first, so a repeated keyword moves to the top with a fresh, higher _ID.
	 */
	public long insertKeywordEntry(String keyword) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		Cursor cursor = getAllKeywordEntries();
		
		// The cursor is sorted by _ID descending, so the last row is the oldest. At 100 rows it is
		// removed before inserting, with any copy of the keyword, which keeps the count at 100 at
		// most.
		if (cursor.getCount() >= MAX_LENGTH) {
			cursor.moveToLast();
			String thisKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
			removeKeywordEntry(thisKeyword);
			// Deleting the new keyword as well keeps it unique; if it was itself the oldest row,
			// this second delete finds nothing.
			removeKeywordEntry(keyword);
			cursor.close();
		}
		else {
			
			cursor.close();
			cursor = getKeywordEntry(keyword);
			if (cursor.moveToFirst()) {				
				removeKeywordEntry(keyword);
			}
			cursor.close();
		}
		
		ContentValues newValues = new ContentValues(); 
		newValues.put("keyword", keyword); 
		// 插入資料
		long ret = -1;
		ret = db.insert(KEYWORD_LIST_TABLE, null, newValues);
		
		return ret;
	}

	//-------------------------------------------------------------------------
	
	// 移除一筆資料，若有刪除資料則傳回true，反之傳回false 
	public boolean removeKeywordEntry(String keyword) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		boolean ret = false;
		
		String thisKeyword = keyword;
		// Doubling single quotes keeps the value inside one SQL string literal, e.g. rock 'n' roll
		// gives keyword = 'rock ''n'' roll'.
		if (keyword.contains("'")) {
			thisKeyword = keyword.replace("'", "''");
		}
		
		String where = "keyword" + " = " + "'" + thisKeyword + "'";
		// delete returns the number of rows removed, so true means at least one row matched.
		ret = db.delete(KEYWORD_LIST_TABLE, where, null) > 0;
		return ret;
	}
	
	public boolean removeAllKeywordEntries() {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		boolean ret = false;
		
		// A null where clause deletes every row; the result is false when the table was already
		// empty.
		ret = db.delete(KEYWORD_LIST_TABLE, null, null) > 0;
		return ret;
	}
	
	//-------------------------------------------------------------------------

	//  讀取所有關鍵字資料，傳回Cursor物件 
	public Cursor getAllKeywordEntries() {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		// Newest first by _ID; insertKeywordEntry relies on this order to find the oldest row at
		// the end.
		Cursor cursor = db.query(KEYWORD_LIST_TABLE, 
				null, null, null, null, null,
				BaseColumns._ID + " desc");
		return cursor;
	}
	
	//  讀取以特定前字串開頭的資料，傳回Cursor物件 
	public Cursor getAllPrefixKeywordEntries(String prefix) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		String where = null;
		
		String thisPrefix = prefix;
		if (thisPrefix != null && thisPrefix.contains("'")) {
			thisPrefix = prefix.replace("'", "''");
		}
		
		// A null or empty prefix leaves where null, which returns every row; otherwise prefix cat
		// builds keyword like 'cat%'. SQLite's LIKE ignores ASCII case by default, so Cat also
		// matches.
		if (prefix != null && prefix.length() > 0) {
			where = "keyword" + " like " + "'" + thisPrefix + "%'";
		}
		
		Cursor cursor = db.query(KEYWORD_LIST_TABLE, 
				null, where, null, null, null,
				BaseColumns._ID + " desc");
		return cursor;
	}
	
	//  讀取一筆資料，傳回Cursor物件 
	public Cursor getKeywordEntry(String keyword) {
		if (db == null || db.isOpen() == false) {
			db = dbHelper.getWritableDatabase();
		}
		
		String thisKeyword = keyword;
		if (keyword.contains("'")) {
			thisKeyword = keyword.replace("'", "''");
		}
		
		String where = "keyword" + " = " + "'" + thisKeyword + "'";
		// No order is given; insertKeywordEntry only checks whether any row matches.
		Cursor cursor = db.query(KEYWORD_LIST_TABLE, 
				null, where, null, null, null, null);
		return cursor;
	}
	
	//-------------------------------------------------------------------------
	// 繼承SQLiteOpenHelper類別，方便建立與升級資料庫 
	private static class MyDbHelper extends SQLiteOpenHelper {
		public MyDbHelper(Context context, String name, 
				SQLiteDatabase.CursorFactory factory, int version) { 
			super(context, name, factory, version); 
		}
		// 建立資料庫使用的method
		@Override public void onCreate(SQLiteDatabase _db) { 
			_db.execSQL(KEYWORD_LIST_TABLE_CREATE);
		}
		
		// 版本更新使用的method
		@Override public void onUpgrade(SQLiteDatabase _db, 
		int _oldVersion, int _newVersion) {
			// 將資料表格砍除再重建
			Log.w("TaskDBAdapter", "Upgrading from version " + 
			_oldVersion + " to " + _newVersion +
			", which will destroy all old data"); 
			// Dropping before onCreate means no keyword survives a version change; with
			// DATABASE_VERSION at 1, this runs only after that constant is raised.
			_db.execSQL("DROP TABLE IF EXISTS " +
			KEYWORD_LIST_TABLE); 
			onCreate(_db);
		}
	} 
}
