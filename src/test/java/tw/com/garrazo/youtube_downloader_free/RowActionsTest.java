/*
 * Drives the row actions of the search list and the today list. A long press opens the context
 * menu and picks an item by its string resource. A tap starts PlayerActivity or a view intent, or
 * shows a toast. Each test starts from Host.prepare and a bound DownloadVideoService, whose thread
 * list shows when downloads have finished; screens opened through Host.open are closed after each
 * test. Downloads must finish before taps are checked, because a tap plays only a row whose file
 * is saved; any other row asks for a long press.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The taps and long presses on the rows of the search and today lists, and back on both. */
@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {
	/**
	 * Service bound in setUp. download waits for its thread list to empty, and the back test stops
	 * its threads by hand.
	 */
	DownloadVideoService service;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		service = Host.bindService();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	/**
	 * Opens the search screen, types the keyword and submits it, then blocks until the background
	 * load has brought at least the given number of results.
	 */
	YoutubeDownloaderActivity search(String keyword, int results) {
		YoutubeDownloaderActivity search = Host.open(YoutubeDownloaderActivity.class);
		search.keywordInput.setText(keyword);
		search.searchBtn.performClick();
		Host.waitFor("the results", () -> search.videoEntries.size() >= results);
		return search;
	}

	/**
	 * The today screen loads its local tab on open; the test waits for at least ten entries.
	 */
	HotVideoListActivity today() {
		HotVideoListActivity today = Host.open(HotVideoListActivity.class);
		Host.waitFor("the local videos", () -> today.localHotVideoEntries.size() >= 10);
		return today;
	}

	/** Downloads a row through its context menu and waits until it is saved. */
	void download(Activity activity, ListView list, ArrayList<VideoEntry> entries, int position, int type) {
		thumbnail(list, position);
		Host.longPress(activity, list, position, type);
		// A download counts as done only when the row's state is 3 and the service holds no
		// thread, so the file exists before the test taps the row.
		Host.waitFor("the download", () -> entries.get(position).state == 3 && service.getAllDownloadThreads().isEmpty());
	}

	/** Shows the row and waits for its thumbnail, which the download entries wait for. */
	static void thumbnail(ListView list, int position) {
		// The list holds its adapter inside a HeaderViewListAdapter, so the wrapped adapter is
		// unwrapped to reach getBitmap.
		LazyLoadVideoEntryAdapter adapter = (LazyLoadVideoEntryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapter.getView(position, null, list);
		Host.waitFor("the thumbnail", () -> adapter.getBitmap(position) != null);
	}

	static Intent tap(Activity activity, ListView list, int position) {
		// The position doubles as the id. Returns the next started activity, or null when the tap
		// started none.
		list.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Absolute path in the download folder. The expected names are the video title plus the
	 * extension of the chosen format.
	 */
	static String file(String name) {
		return new File(Host.folder(), name).getAbsolutePath();
	}

	@Test
	public void tappingASearchRowPlaysItsDownloadOrAsksForALongPress() {
		YoutubeDownloaderActivity search = search("cat", 10);
		download(search, search.videoEntryList, search.videoEntries, 0, R.string.downloadAsVideo);
		download(search, search.videoEntryList, search.videoEntries, 1, R.string.downloadAsMp3);

		// Row 0 was downloaded as video, so a tap opens PlayerActivity with the file in "path" and
		// mode "Normal". Row 1 was downloaded as MP3, so its tap sends a view intent typed
		// audio/mp3.
		Intent play = tap(search, search.videoEntryList, 0);
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file("Cat plays the piano.mp4"), play.getStringExtra("path"));
		assertEquals("Normal", play.getStringExtra("mode"));
		Intent audio = tap(search, search.videoEntryList, 1);
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/mp3", audio.getType());
		assertEquals(file("Cat meets a cucumber.mp3"), audio.getData().getPath());

		// Row 2 was never downloaded: no activity starts, and a toast asks for a long press
		// instead.
		assertNull(tap(search, search.videoEntryList, 2));
		assertEquals(search.getString(R.string.plsLongPressTheItem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingATodayRowPlaysItsDownloadInTheDefaultPlayerOrAsAudio() {
		HotVideoListActivity today = today();
		download(today, today.localHotVideoEntryList, today.localHotVideoEntries, 0, R.string.downloadAsVideo);
		download(today, today.localHotVideoEntryList, today.localHotVideoEntries, 1, R.string.downloadAsAac);
		// With the default player preference on, a video tap hands the file to a view intent typed
		// video/mp4 instead of PlayerActivity.
		PreferenceManager.getDefaultSharedPreferences(today).edit().putBoolean("is_default_player_enabled", true).commit();

		Intent play = tap(today, today.localHotVideoEntryList, 0);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(file("Cat plays the piano.mp4"), play.getData().getPath());
		Intent audio = tap(today, today.localHotVideoEntryList, 1);
		assertEquals("audio/aac", audio.getType());
		assertEquals(file("Dog learns to surf.aac"), audio.getData().getPath());
	}

	@Test
	public void aDownloadedTodayRowPlaysItsFilesAndIsDeleted() {
		HotVideoListActivity today = today();
		ListView list = today.localHotVideoEntryList;
		download(today, list, today.localHotVideoEntries, 0, R.string.downloadAsVideo);
		download(today, list, today.localHotVideoEntries, 1, R.string.downloadAsMp3);
		download(today, list, today.localHotVideoEntries, 2, R.string.downloadAsAac);

		// Each format has its own play item, which opens the matching file. The mp4 goes through
		// the player's path extra; the mp3 and aac go through the intent's data.
		Host.longPress(today, list, 0, R.string.playLocal);
		assertEquals(file("Cat plays the piano.mp4"), shadowOf(today).getNextStartedActivity().getStringExtra("path"));
		Host.longPress(today, list, 1, R.string.playMp3);
		assertEquals(file("Dog learns to surf.mp3"), shadowOf(today).getNextStartedActivity().getData().getPath());
		Host.longPress(today, list, 2, R.string.playAac);
		assertEquals(file("Cat meets a cucumber.aac"), shadowOf(today).getNextStartedActivity().getData().getPath());

		// Adds row 0 to a play list, so the delete below is shown to clear that membership as well
		// as the video file, its jpg thumbnail and the saved row.
		ContentValues member = new ContentValues();
		member.put("name", "Favourites");
		member.put("videoId", "cAt00000001");
		member.put("vorder", 1);
		YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(member);
		Host.longPress(today, list, 0, R.string.delete);
		assertFalse(new File(file("Cat plays the piano.mp4")).exists());
		assertFalse(new File(file("Cat plays the piano.jpg")).exists());
		Cursor row = YoutubeDownloaderActivity.dbAdapter.getVideoEntry("cAt00000001");
		assertFalse(row.moveToFirst());
		row.close();
		Cursor membership = YoutubeDownloaderActivity.dbAdapter.getPlayDetailListEntry("Favourites", "cAt00000001");
		assertFalse(membership.moveToFirst());
		membership.close();
		// Once deleted, the row offers the download item again.
		assertNotNull(Host.contextItem(today, list, 0, R.string.downloadAsVideo));
	}

	@Test
	public void anyRowWatchesOnlineAndShowsItsDetails() {
		YoutubeDownloaderActivity search = search("cucumber", 1);
		Host.longPress(search, search.videoEntryList, 0, R.string.onlineHQView);
		Intent hq = shadowOf(search).getNextStartedActivity();
		assertEquals("HQ", hq.getStringExtra("mode"));
		// HQ and normal online viewing pass different URLs for the same video id, each with its
		// own mode, through the player's path extra.
		assertEquals("http://www.youtube.com/watch?v=cAt00000002&feature=youtube_gdata_player", hq.getStringExtra("path"));
		Host.longPress(search, search.videoEntryList, 0, R.string.onlineView);
		Intent online = shadowOf(search).getNextStartedActivity();
		assertEquals("Normal", online.getStringExtra("mode"));
		assertEquals("rtsp://v1.cache.youtube.com/cAt00000002/0/0/0/video.3gp", online.getStringExtra("path"));

		Host.longPress(search, search.videoEntryList, 0, R.string.details);
		ShadowAlertDialog details = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Cat meets a cucumber", details.getTitle().toString());
		assertEquals("The classic surprise of a cat and a cucumber.", details.getMessage().toString());
	}

	/**
	 * Back shows the exit question; agreeing with the positive button must finish the activity.
	 */
	static void pressBackAndAgree(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksAndStopsTheServiceOnlyWhenNothingDownloads() {
		YoutubeDownloaderActivity search = search("river", 1);
		thumbnail(search.videoEntryList, 0);
		Host.longPress(search, search.videoEntryList, 0, R.string.downloadAsVideo);
		pressBackAndAgree(search);
		// While a download is still running, leaving does not stop the service. The threads are
		// then stopped by hand, so the today screen's back finds nothing downloading and stops the
		// service.
		assertNull("a download runs", shadowOf(search).getNextStoppedService());
		service.stopAllDownloadThreads();

		HotVideoListActivity today = today();
		pressBackAndAgree(today);
		assertEquals(DownloadVideoService.class.getName(), shadowOf(today).getNextStoppedService().getComponent().getClassName());
	}
}
