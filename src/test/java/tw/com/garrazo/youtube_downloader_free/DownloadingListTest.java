/*
 * Tests of the screen that lists running downloads. Downloads start either from the search
 * screen's context menu or directly in the bound service, and the list follows them through the
 * service's update listeners. Opening the screen with a video link or shared text offers a dialog
 * of three download types: item 0 is video, 1 is MP3 and 2 is AAC. The tests also check that a
 * closed screen unregisters and stops its refresh thread, and that cancel all copes with a
 * download ending on another thread at the same moment.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadingListTest {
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
	 * Searches for a keyword that must give exactly one result, waits for its thumbnail, and
	 * starts the download named by the menu string id in type.
	 */
	VideoEntry startDownload(YoutubeDownloaderActivity search, String keyword, int type) {
		search.keywordInput.setText(keyword);
		search.searchBtn.performClick();
		Host.waitFor("the thumbnail", () -> search.videoEntries.size() == 1 && search.adapter.getBitmap(0) != null);
		VideoEntry entry = search.videoEntries.get(0);
		Host.longPress(search, search.videoEntryList, 0, type);
		return entry;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowProgressAndCancelOneOrAll() {
		YoutubeDownloaderActivity search = Host.open(YoutubeDownloaderActivity.class);
		VideoEntry river = startDownload(search, "river", R.string.downloadAsVideo);
		VideoEntry train = startDownload(search, "train", R.string.downloadAsMp3);
		// Both downloads have received bytes, so both are running when the list opens.
		Host.waitFor("both downloads", () -> river.downloadedBytes > 0 && train.downloadedBytes > 0);

		DownloadingVideoListActivity list = Host.open(DownloadingVideoListActivity.class);
		Host.waitFor("the rows", () -> list.videoEntryDownloadingList.getCount() == 2);
		assertFalse(list.videoEntryDownloadingList.getEmptyView().isShown());
		View row = list.adapter.getView(0, null, list.videoEntryDownloadingList);
		assertEquals("Slow river timelapse", text(row, R.id.titleDownloading));
		assertEquals("20:00", text(row, R.id.durationDownloading));
		// The size cell shows the percent done and the total in KB, for example "12%/2048 KB".
		assertTrue(text(row, R.id.sizeDownloading), text(row, R.id.sizeDownloading).matches("\\d+%/\\d+ KB"));

		Host.longPress(list, list.videoEntryDownloadingList, 0, R.string.cancelDownload);
		Host.waitFor("one row", () -> list.adapter.getCount() == 1);
		assertEquals(0, river.state);
		assertFalse(new File(Host.folder(), "Slow river timelapse.mp4").exists());
		assertEquals("Slow train journey", text(list.adapter.getView(0, null, null), R.id.titleDownloading));
		// The train's count is taken after the river's cancel, so further growth shows the other
		// download was not stopped.
		long trainBytes = train.downloadedBytes;
		Host.waitFor("the other download to go on", () -> train.downloadedBytes > trainBytes);

		Host.longPress(list, list.videoEntryDownloadingList, 0, R.string.cancelAllDownload);
		Host.waitFor("no row", () -> list.adapter.getCount() == 0);
		assertEquals(0, train.state);
		// No file starting with the title may remain, neither the partial one nor the converted
		// one.
		assertEquals(0, Host.folder().list((folder, name) -> name.startsWith("Slow train journey")).length);
		TextView empty = (TextView) list.videoEntryDownloadingList.getEmptyView();
		assertEquals(list.getString(R.string.noDownloadingVideo), empty.getText().toString());
		assertTrue(empty.isShown());
	}

	/** Opens the list with the intent and picks the download type, when a dialog is offered. */
	boolean open(Intent intent, int type) {
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Host.open(DownloadingVideoListActivity.class, intent);
		Host.waitFor("the service", () -> true);
		// The dialog counts as offered only if a dialog newer than the one seen before opening has
		// appeared.
		if (ShadowAlertDialog.getLatestAlertDialog() == before) {
			return false;
		}
		ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, types.getItems().length);
		types.clickOnItem(type);
		return true;
	}

	@Test
	public void linksAndSharedTextOfferTheThreeDownloadTypes() {
		assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:cAt00000002")), 1));
		Host.waitFor("the MP3", () -> new File(Host.folder(), "Cat meets a cucumber.mp3").exists()
				&& service.getAllDownloadThreads().isEmpty());

		assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=cAt00000003&feature=related")), 2));
		Host.waitFor("the AAC", () -> new File(Host.folder(), "Sleepy cat compilation.aac").exists()
				&& service.getAllDownloadThreads().isEmpty());

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?feature=share&v=cAt00000007");
		assertTrue(open(share, 0));
		Host.waitFor("the video", () -> new File(Host.folder(), "Talking cat.mp4").exists()
				&& service.getAllDownloadThreads().isEmpty());

		// A link without a video id offers no dialog.
		assertFalse(open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/")), 0));
	}

	/** A slow video's download, started in the service with its stream's URL. */
	VideoEntry slowDownload(String videoId) {
		// The folder is created here because no search has run to prepare it.
		Host.folder().mkdirs();
		VideoEntry entry = new VideoEntry();
		entry.videoId = videoId;
		entry.title = videoId;
		service.startNewDownloadThread(entry, 1, 18, "http://r1.c.youtube.com/videoplayback?id=" + videoId + "&itag=18");
		return entry;
	}

	@Test
	public void aLinkWithoutAWatchMarkerShowsTheListAndAClosedListLetsGo() throws Exception {
		VideoEntry river = slowDownload("sLw00000001");
		// A youtu.be link has no watch marker, so the screen only shows the running downloads and
		// offers no type dialog.
		ActivityController<DownloadingVideoListActivity> controller = Robolectric.buildActivity(
				DownloadingVideoListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/sLw00000001"))).setup();
		DownloadingVideoListActivity list = controller.get();
		Host.waitFor("the row", () -> list.adapter.getCount() == 1);
		assertTrue(service.listeners.contains(list));
		// The refresh thread is a private field, read by reflection so its end can be awaited
		// after the screen closes.
		Field field = DownloadingVideoListActivity.class.getDeclaredField("updateThread");
		field.setAccessible(true);
		Thread refresh = (Thread) field.get(list);

		// Destroying the screen must remove it from the service's listeners and let its refresh
		// thread finish.
		controller.pause().stop().destroy();
		assertFalse(service.listeners.contains(list));
		Host.waitFor("the refreshes to end", () -> !refresh.isAlive());
		// The download started here is still running, so it is stopped and its state must return
		// to 0.
		service.stopAllDownloadThreads();
		assertEquals(0, river.state);
	}

	@Test
	public void cancelAllHoldsTheListWhileADownloadEndsMeanwhile() {
		VideoEntry river = slowDownload("sLw00000001");
		VideoEntry train = slowDownload("sLw00000002");
		// A copy is taken because the service's own list shrinks while cancel all runs.
		List<DownloadThread> threads = new ArrayList<DownloadThread>(service.getAllDownloadThreads());
		service.addOnDownloadThreadsUpdateListener(new DownloadThreadsUpdateListener() {
			public void threadAdded(DownloadThread downloadThread) {
			}

			public void threadRemoved(DownloadThread downloadThread) {
				if (downloadThread == threads.get(0)) {
					// the other download ends on its own thread while cancel all goes on
					DownloadThread other = threads.get(1);
					Thread end = new Thread(() -> other.listener.downloadComplete(other, false));
					end.start();
					try {
						// The wait is capped at half a second, so a completion that blocks until
						// cancel all finishes cannot hang the test.
						end.join(500);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		});

		Host.waitFor("both downloads", () -> river.downloadedBytes > 0 && train.downloadedBytes > 0);
		// Both downloads are running when cancel all starts, and both must end with no thread left
		// and state 0.
		service.stopAllDownloadThreads();
		Host.waitFor("no download", () -> service.getAllDownloadThreads().isEmpty());
		assertEquals(0, river.state);
		assertEquals(0, train.state);
	}
}
