/*
 * Robolectric tests of the screen that browses channels on one tab and categories on another. Each
 * tab index keeps its own list, name label, video entries and pair of panels. Channels and videos
 * load asynchronously, so every check on them goes through Host.waitFor. setUp binds the download
 * service and creates the media folder before any screen opens, and tearDown closes the screens
 * that Host.open recorded.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	DownloadVideoService service;
	ChannelVideoListActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		service = Host.bindService();
		// as the launcher made it
		Host.folder().mkdirs();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	void open() {
		activity = Host.open(ChannelVideoListActivity.class);
	}

	void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aChannelShowsItsUploadsAndBackReturnsToTheChannels() {
		open();
		// Polls until all ten channels have arrived, because the list is still empty right after
		// the screen opens.
		Host.waitFor("the channels", () -> activity.channels.size() == 10);
		assertEquals("MusicBox", activity.channels.get(0));
		// The position comes from indexOf, so the click still reaches KittyTube if the channel
		// order changes.
		activity.lists[0].performItemClick(null, activity.channels.indexOf("KittyTube"), 0);
		assertEquals("KittyTube", activity.names[0].getText().toString());
		Host.waitFor("the uploads", () -> activity.videoEntries.get(0).size() == 5);
		assertEquals("Cat plays the piano", activity.videoEntries.get(0).get(0).title);

		// Back from a channel's uploads shows the channel list again and hides the upload list,
		// rather than leaving the screen.
		back();
		assertEquals(View.VISIBLE, activity.listPanels[0].getVisibility());
		assertEquals(View.GONE, activity.videoListPanels[0].getVisibility());
	}

	@Test
	public void aCategoryShowsItsMostPopularAndItsVideosPlayDownloadAndShowDetails() {
		open();
		activity.getTabHost().setCurrentTab(1);
		assertEquals("Sports", activity.lists[1].getAdapter().getItem(1));
		// Position 1 is Sports, as the adapter check just above shows.
		activity.lists[1].performItemClick(null, 1, 1);
		assertEquals("Sports", activity.names[1].getText().toString());
		Host.waitFor("the videos", () -> activity.videoEntries.get(1).size() == 4);
		VideoEntry first = activity.videoEntries.get(1).get(0);
		assertEquals("Football highlights", first.title);

		activity.videoLists[1].performItemClick(null, 0, 0);
		// Tapping a video starts another activity with mode HQ and the video's content URL as its
		// path.
		Intent hq = shadowOf(activity).getNextStartedActivity();
		assertEquals("HQ", hq.getStringExtra("mode"));
		assertEquals(first.contentUrl, hq.getStringExtra("path"));

		// The row is bound and its thumbnail awaited before the MP3 download starts, as the
		// download tests also do.
		activity.adapters[1].getView(0, null, activity.videoLists[1]);
		Host.waitFor("the thumbnail", () -> activity.adapters[1].getBitmap(0) != null);
		Host.longPress(activity, activity.videoLists[1], 0, R.string.downloadAsMp3);
		// The download is finished only when state reaches 3 and the service holds no threads, so
		// both are required before the file is checked.
		Host.waitFor("the MP3", () -> first.state == 3 && service.getAllDownloadThreads().isEmpty());
		assertEquals(true, new File(Host.folder(), "Football highlights.mp3").exists());

		Host.longPress(activity, activity.videoLists[1], 0, R.string.details);
		assertEquals("The goals of the season.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		back();
		assertEquals(View.VISIBLE, activity.listPanels[1].getVisibility());
	}

	@Test
	public void aFailedLoadIsShown() throws Exception {
		// Inside Host.offline the load fails, and the failure shows only as the loadVideoFail
		// toast.
		Host.offline(() -> {
			open();
			Host.waitFor("the failure", () -> activity.getString(R.string.loadVideoFail).equals(ShadowToast.getTextOfLatestToast()));
		});
	}
}
