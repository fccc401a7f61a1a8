package tw.com.garrazo.youtube_downloader_free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The media store of the platforms the app was written for, which takes a file's path in _data.
 * Robolectric's own media store follows Android 10 and later and refuses that, so the host
 * registers this one in its place.
 */
public class LegacyMediaProvider extends ContentProvider {
	SQLiteDatabase db;

	static void register() {
		LegacyMediaProvider provider = new LegacyMediaProvider();
		provider.onCreate();
		ShadowContentResolver.registerProviderInternal("media", provider);
	}

	@Override
	public boolean onCreate() {
		// create(null) opens a database that lives only in memory, for as long as this provider is
		// kept.
		db = SQLiteDatabase.create(null);
		// Columns without a declared type accept whatever values the app writes.
		db.execSQL("create table audio (_id integer primary key, _data, title, _display_name, mime_type, album,"
				+ " album_id integer, is_ringtone, is_notification, is_alarm, is_music, _size, duration)");
		db.execSQL("create table video (_id integer primary key, _data, title, _display_name, mime_type, tags)");
		db.execSQL("create table albumart (_id integer primary key, album_id integer, _data)");
		return true;
	}

	/** content://media/external/audio/media[/id], .../video/media[/id], .../audio/albumart[/id] */
	static String table(Uri uri) {
		return uri.getPathSegments().get(1).equals("video") ? "video"
				: uri.getPathSegments().get(2).equals("albumart") ? "albumart" : "audio";
	}

	static String where(Uri uri, String selection) {
		// A fourth segment is the row id: .../audio/media/5 gives 5, and .../audio/media gives
		// none.
		String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		// albumart URIs select rows by album_id and the other tables by _id. parseLong throws
		// NumberFormatException on an id that is not a number.
		String byId = id == null ? null : (table(uri).equals("albumart") ? "album_id = " : "_id = ") + Long.parseLong(id);
		// For example, selection "title = ?" with id 5 gives "(title = ?) and _id = 5", and no
		// selection gives just "_id = 5".
		return byId == null ? selection : selection == null ? byId : "(" + selection + ") and " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// After an audio insert, album_id is set to the new _id, so the track and its albumart row
		// share one number.
		long id = db.insert(table(uri), null, values);
		if (table(uri).equals("audio")) {
			ContentValues album = new ContentValues();
			album.put("album_id", id);
			db.update("audio", album, "_id = " + id, null);
		}
		// The returned URI is the given URI with the new id appended.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
