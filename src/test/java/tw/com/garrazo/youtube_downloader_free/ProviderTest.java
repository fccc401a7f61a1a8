/*
 * Exercises the saved-video content provider end to end through the application's ContentResolver,
 * against the same database that YoutubeDownloaderActivity.dbAdapter reads. Host.prepare runs
 * before the test. Two rows are then seeded with Host.save and a third is inserted through the
 * provider, so the later counts of three rows, and then two left to delete, depend on that order.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	/**
	 * Collection URI. Appending a video id addresses a single row, as the insert result, getType,
	 * update and delete show.
	 */
	static final Uri VIDEOS = Uri.parse("content://tw.com.garrazo.youtube_downloader_free/video");

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/**
	 * Reads the row count and closes the cursor, so every query in the test releases its cursor;
	 * the cursor must not be used after this call.
	 */
	static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void savedVideosAreQueriedInsertedUpdatedAndDeletedOnTheAppsDatabase() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Host.save("dOg00000001", "Dog learns to surf", 95, 1000);
		Host.save("cAt00000002", "Cat video", 60, 1500);
		ContentValues values = new ContentValues();
		values.put("videoId", "iNs00000003");
		values.put("title", "Inserted");
		values.put("timeSaved", 2000);
		assertEquals(Uri.withAppendedPath(VIDEOS, "iNs00000003"), resolver.insert(VIDEOS, values));
		// Inserting the same videoId a second time returns null instead of a second URI, so the id
		// works as a unique key.
		assertNull(resolver.insert(VIDEOS, values));

		Cursor all = resolver.query(VIDEOS, null, null, null, null);
		// The first row is the inserted one, the newest of the timeSaved values 1000, 1500 and
		// 2000.
		assertTrue(all.moveToFirst());
		assertEquals("Inserted", all.getString(all.getColumnIndex("title")));
		assertEquals(3, count(all));
		assertEquals(1, count(YoutubeDownloaderActivity.dbAdapter.getVideoEntry("iNs00000003")));

		Uri dog = Uri.withAppendedPath(VIDEOS, "dOg00000001");
		assertEquals("tw.com.garrazo.youtube_downloader_free.item/video", resolver.getType(dog));
		ContentValues title = new ContentValues();
		title.put("title", "Renamed");
		assertEquals(1, resolver.update(dog, title, null, null));
		Cursor one = resolver.query(dog, null, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals("Renamed", one.getString(one.getColumnIndex("title")));
		assertEquals(1, count(one));

		// Deleting the same row twice reports 1 and then 0. Deleting on the collection URI with no
		// selection then removes the two remaining rows.
		assertEquals(1, resolver.delete(dog, null, null));
		assertEquals(0, resolver.delete(dog, null, null));
		assertEquals(2, resolver.delete(VIDEOS, null, null));
		assertEquals(0, count(YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries()));
	}
}
