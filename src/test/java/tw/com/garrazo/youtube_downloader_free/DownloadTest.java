/*
 * End-to-end tests of the search screen and the download service. The search helper types a
 * keyword, waits for the result rows and the first thumbnail, and long-presses a row to pick a
 * download type from the context menu. A download counts as done when the entry's state is 3 and
 * the service holds no threads. Saved files are compared with Host.fetch of the same stream URL,
 * and the file name is read back from the database row that the download wrote.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	DownloadVideoService service;
	YoutubeDownloaderActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		service = Host.bindService();
		activity = Host.open(YoutubeDownloaderActivity.class);
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	/** Searches and waits for the results and the first row's thumbnail. */
	VideoEntry search(String keyword, int results) {
		activity.keywordInput.setText(keyword);
		activity.searchBtn.performClick();
		Host.waitFor("the results", () -> activity.videoEntries.size() == results);
		// The first thumbnail is awaited too, because a download also saves it as a .jpg beside
		// the media.
		Host.waitFor("the thumbnail", () -> activity.adapter.getBitmap(0) != null);
		return activity.videoEntries.get(0);
	}

	static String stream(String videoId, int itag) {
		return "http://r1.c.youtube.com/videoplayback?id=" + videoId + "&itag=" + itag;
	}

	@Test
	public void downloadAsVideoSavesTheStreamThumbnailAndRow() throws Exception {
		VideoEntry entry = search("piano", 2);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		Host.waitFor("the download", () -> entry.state == 3 && service.getAllDownloadThreads().isEmpty());

		// Fetching the same URL again gives the expected bytes, so the saved .mp4 must equal the
		// served stream byte for byte.
		assertArrayEquals(Host.fetch(stream("cAt00000001", 18)),
				Files.readAllBytes(new File(Host.folder(), "Cat plays the piano.mp4").toPath()));
		assertTrue(new File(Host.folder(), "Cat plays the piano.jpg").exists());
		// The database row keeps the file name without its extension.
		assertEquals("Cat plays the piano", fileName("cAt00000001"));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		View view = activity.adapter.getView(0, null, activity.videoEntryList);
		// Once the download is done, the row's duration2 field shows the completed text instead of
		// a duration.
		assertEquals(activity.getString(R.string.completed), ((TextView) view.findViewById(R.id.duration2)).getText().toString());
	}

	@Test
	public void withCheckFormatTheChosenFormatIsDownloaded() throws Exception {
		// The preference is committed before the search, so the long-press asks for a format
		// instead of downloading the default one.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_check_format", true).commit();
		VideoEntry entry = search("documentary", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		Host.waitFor("the formats", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.downloadableFormats).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog formats = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog's item order is not fixed, so both labels are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("MP4 360p", "MP4 720p (HD)")), new HashSet<String>(
				Arrays.asList(formats.getItems()[0].toString(), formats.getItems()[1].toString())));
		// Picks whichever index holds the 720p item, so the download that follows must be the itag
		// 22 stream.
		formats.clickOnItem(formats.getItems()[0].toString().equals("MP4 720p (HD)") ? 0 : 1);
		Host.waitFor("the download", () -> entry.state == 3 && service.getAllDownloadThreads().isEmpty());
		assertArrayEquals(Host.fetch(stream("cAt00000013", 22)),
				Files.readAllBytes(new File(Host.folder(), "Cat documentary.mp4").toPath()));
	}

	@Test
	public void downloadAsMp3AndAsAacConvertTheFlvStreams() {
		VideoEntry entry = search("cucumber", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsMp3);
		Host.waitFor("the MP3", () -> entry.state == 3 && service.getAllDownloadThreads().isEmpty());
		File mp3 = new File(Host.folder(), "Cat meets a cucumber.mp3");
		// 80 frames of 417 bytes behind the 208-byte Xing frame
		assertEquals(208 + 80 * 417, mp3.length());
		assertFalse(new File(Host.folder(), "Cat meets a cucumber.tmp").exists());

		VideoEntry other = search("agility", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsAac);
		Host.waitFor("the AAC", () -> other.state == 3 && service.getAllDownloadThreads().isEmpty());
		File aac = new File(Host.folder(), "Cat agility contest.aac");
		// Only a lower bound is checked for the AAC, because each frame gains a header of its own.
		assertTrue(aac.length() > 80 * 150);
		assertFalse(new File(Host.folder(), "Cat agility contest.tmp").exists());
		// The AAC download also writes its database row, found here under the agility result's
		// video id.
		Cursor row = YoutubeDownloaderActivity.dbAdapter.getVideoEntry("cAt00000005");
		assertTrue(row.moveToFirst());
		row.close();
	}

	@Test
	public void twoMp3DownloadsOfOneTitleKeepTheirOwnFiles() {
		// Both results share one title, so the second saved download must become "Twin title(1)"
		// rather than overwrite the first.
		VideoEntry first = search("twin", 2);
		VideoEntry second = activity.videoEntries.get(1);
		Host.waitFor("the second thumbnail", () -> activity.adapter.getBitmap(1) != null);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsMp3);
		Host.waitFor("the first MP3", () -> first.state == 3 && service.getAllDownloadThreads().isEmpty());
		Host.longPress(activity, activity.videoEntryList, 1, R.string.downloadAsMp3);
		Host.waitFor("the second MP3", () -> second.state == 3 && service.getAllDownloadThreads().isEmpty());
		for (String name : new String[] { "Twin title", "Twin title(1)" }) {
			assertTrue(name, new File(Host.folder(), name + ".mp3").exists());
			assertTrue(name, new File(Host.folder(), name + ".jpg").exists());
		}
		assertEquals("Twin title", fileName(first.videoId));
		assertEquals("Twin title(1)", fileName(second.videoId));
	}

	/**
	 * Reads the fileName column of a video's database row, fails the test if there is no row, and
	 * closes the cursor.
	 */
	static String fileName(String videoId) {
		Cursor row = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
		assertTrue(row.moveToFirst());
		String fileName = row.getString(row.getColumnIndex("fileName"));
		row.close();
		return fileName;
	}

	@Test
	public void aDroppedConnectionIsResumed() throws Exception {
		VideoEntry entry = search("bridge", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		// The longer 25-second limit covers the pause between tries before the dropped stream is
		// resumed.
		Host.waitFor("the resumed download", 25000, () -> entry.state == 3 && service.getAllDownloadThreads().isEmpty());
		assertArrayEquals(Host.fetch(stream("dRp00000001", 18)),
				Files.readAllBytes(new File(Host.folder(), "Bridge build timelapse.mp4").toPath()));
	}

	@Test
	public void withoutResumeADroppedDownloadIsRemoved() {
		// With resume off, a dropped connection ends the download. The thread is removed, state
		// returns to 0, no partial file is left, and the menu offers a download again instead of
		// cancel.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_redownload_enabled", false).commit();
		VideoEntry entry = search("weather", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		Host.waitFor("the failure", () -> service.getAllDownloadThreads().isEmpty());
		assertEquals(0, entry.state);
		assertFalse(new File(Host.folder(), "Mountain weather report.mp4").exists());
		assertNull(Host.contextItem(activity, activity.videoEntryList, 0, R.string.cancelDownload));
		assertTrue(Host.contextItem(activity, activity.videoEntryList, 0, R.string.downloadAsVideo) != null);
	}

	@Test
	public void aRunningDownloadIsCancelledFromTheList() {
		VideoEntry entry = search("river", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		// Waits for the first bytes so the cancel reaches a download that is already running.
		Host.waitFor("the first bytes", () -> entry.downloadedBytes > 0);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.cancelDownload);
		// Asserted without waiting, so cancelling removes the thread before the long-press
		// returns.
		assertTrue(service.getAllDownloadThreads().isEmpty());
		assertEquals(0, entry.state);
		assertEquals(activity.getString(R.string.downloadHasBeenCancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Host.folder(), "Slow river timelapse.mp4").exists());
	}

	@Test
	public void aVideoDownloadingIsNotStartedAgainFromANewSearch() {
		search("river", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		// A fresh search of the same keyword gives a new entry for the same video, whose
		// long-press must not add a second thread.
		VideoEntry again = search("river", 1);
		Host.longPress(activity, activity.videoEntryList, 0, R.string.downloadAsVideo);
		assertEquals(1, service.getAllDownloadThreads().size());
		// Removing through the second search's entry empties the service's list.
		service.removeDownloadThread(again);
		assertTrue(service.getAllDownloadThreads().isEmpty());
	}
}
