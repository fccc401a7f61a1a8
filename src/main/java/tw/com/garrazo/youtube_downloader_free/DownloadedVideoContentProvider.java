/*
 * Serves the downloaded-video table as a content provider. A UriMatcher sorts each URI into the
 * whole list ("video") or one row ("video/<id>"). Each operation switches on that match and calls
 * the DbAdapter built in onCreate. A URI that matches neither gives null from getType and query,
 * and 0 from delete.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DownloadedVideoContentProvider extends ContentProvider {

	public static final String PROVIDER_NAME = "tw.com.garrazo.youtube_downloader_free";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);
	/**
	 * Static, so all instances share one adapter; onCreate replaces it and shutdown closes it.
	 */
	private static DbAdapter dbAdapter;

	private static final int VIDEO_LIST=1;
	private static final int VIDEO_ITEM=2;

	private static UriMatcher uriMatcher;
	static{
		uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME,"video",VIDEO_LIST);
		// "*" matches any video id, e.g. "video/dOg00000001".
		uriMatcher.addURI(PROVIDER_NAME,"video/*",VIDEO_ITEM);
	}	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch(uriMatcher.match(uri)){
		case VIDEO_LIST:
			// Rows are counted before removeAllVideoEntries runs, because the count is what delete
			// returns.
			Cursor c = dbAdapter.getAllVideoEntries();
			count = c.getCount();
			c.close();
			dbAdapter.removeAllVideoEntries();
			break;
		case VIDEO_ITEM:
			// Segment 0 is "video" and segment 1 is the id, e.g. "video/dOg00000001" gives "dOg00000001".
			String videoId = uri.getPathSegments().get(1);
			// videoId is unique, so at most one row goes.
			count = dbAdapter.removeVideoEntry(videoId) ? 1 : 0;
			break;
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch(uriMatcher.match(uri)){
		case VIDEO_LIST:
			type = "tw.com.garrazo.youtube_downloader_free.dir/video";
			break;
		case VIDEO_ITEM:
			type = "tw.com.garrazo.youtube_downloader_free.item/video";
			break;
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row's item URI, or null when the insert fails.
		if(dbAdapter.insertVideoEntry(values) == -1) return null;
		return Uri.withAppendedPath(CONTENT_URI, "video/" + values.getAsString("videoId"));
	}

	@Override
	public boolean onCreate() {
		dbAdapter = new DbAdapter(getContext());

		return false;
	}
	
	@Override
	public void shutdown(){
		if(dbAdapter!=null) dbAdapter.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Stays null when the URI matches neither pattern.
		Cursor c = null;
		switch(uriMatcher.match(uri)){
		case VIDEO_LIST:
			c = dbAdapter.getAllVideoEntries();
			break;
		case VIDEO_ITEM:
			String videoId = uri.getPathSegments().get(1);
			c = dbAdapter.getVideoEntry(videoId);
			break;
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		//expects an item URI (video/*); the id is the second path segment

		String videoId = uri.getPathSegments().get(1);

		return dbAdapter.updateVideoEntry(videoId, values);
	}
}
