package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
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
	static final Uri VIDEOS = Uri.parse("content://tw.com.garrazo.youtube_downloader_free/video");

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void savedVideosAreQueriedInsertedUpdatedAndDeletedOnTheAppsDatabase() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Host.save("11", "Saved by a download", 95, 1000);
		ContentValues values = new ContentValues();
		values.put("videoId", "22");
		values.put("title", "Inserted");
		values.put("timeSaved", 2000);
		resolver.insert(VIDEOS, values);

		Cursor all = resolver.query(VIDEOS, null, null, null, null);
		assertTrue(all.moveToFirst());
		assertEquals("Inserted", all.getString(all.getColumnIndex("title")));
		assertEquals(2, count(all));
		assertEquals(1, count(YoutubeDownloaderActivity.dbAdapter.getVideoEntry("22")));

		ContentValues title = new ContentValues();
		title.put("title", "Renamed");
		assertEquals(1, resolver.update(Uri.withAppendedPath(VIDEOS, "11"), title, null, null));
		Cursor one = resolver.query(Uri.withAppendedPath(VIDEOS, "11"), null, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals("Renamed", one.getString(one.getColumnIndex("title")));
		one.close();

		resolver.delete(Uri.withAppendedPath(VIDEOS, "22"), null, null);
		assertEquals(1, count(resolver.query(VIDEOS, null, null, null, null)));
		resolver.delete(VIDEOS, null, null);
		assertEquals(0, count(YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries()));
	}
}
