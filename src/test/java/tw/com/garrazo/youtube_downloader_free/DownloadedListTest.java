/*
 * Tests of the screen that lists saved downloads. Host.save creates a database row with a title, a
 * duration in seconds and a date, plus empty files for the given extensions, so each video's row,
 * tap and menu depend on which files exist. Dates are offsets from now in whole days, which fixes
 * the list order. The tests cover the empty view, row binding, what a tap plays, the row menu's
 * play, details and delete actions with their cleanup, and the sort dialog.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadedListTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The list's adapter items are cursors already moved to the row, so the title column is read
	 * directly.
	 */
	static String title(ListView list, int position) {
		Cursor row = (Cursor) list.getAdapter().getItem(position);
		return row.getString(row.getColumnIndex("title"));
	}

	/**
	 * Returns the activity the tap started, or null when the tap started none.
	 */
	Intent tap(DownloadedVideoListActivity activity, int position) {
		activity.videoEntrySavedList.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void listsTheSavedVideosNewestFirstAndPlaysWhatATapFinds() throws Exception {
		// Built directly instead of through Host.open so the test keeps the controller for pause
		// and resume, and it is added to Host.screens so tearDown still closes it.
		ActivityController<DownloadedVideoListActivity> controller = Robolectric.buildActivity(DownloadedVideoListActivity.class).setup();
		Host.screens.add(controller);
		DownloadedVideoListActivity activity = controller.get();
		TextView empty = (TextView) activity.videoEntrySavedList.getEmptyView();
		assertEquals(activity.getString(R.string.noDownloadedVideo), empty.getText().toString());
		assertTrue(empty.isShown());

		Host.save("cAt00000001", "Cat plays the piano", 95, now - 3 * DAY, ".mp4", ".jpg");
		Host.save("cAt00000002", "Cat meets a cucumber", 62, now - 2 * DAY, ".mp3", ".jpg");
		Host.save("cAt00000003", "Sleepy cat compilation", 605, now - DAY, ".aac", ".jpg");
		Host.save("cAt00000004", "Cat and dog friends", 184, now, ".jpg");
		// Pausing and resuming reloads the list, so the rows saved after setup appear.
		controller.pause().resume();

		ListView list = activity.videoEntrySavedList;
		assertEquals(4, list.getAdapter().getCount());
		assertFalse(empty.isShown());
		assertTrue(list.isShown());
		// The list is newest first, so position 3 is the oldest video, saved three days ago.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Cat plays the piano", text(row, R.id.titleSaved));
		assertEquals("About Cat plays the piano", text(row, R.id.descriptionSaved));
		// 95 seconds is shown as 1:35.
		assertEquals("1:35", text(row, R.id.durationSaved));
		assertEquals(Utility.millisecondsToDate(now - 3 * DAY), text(row, R.id.dateSaved));
		assertNotNull(((ImageView) row.findViewById(R.id.thumbnailSaved)).getDrawable());
		// each bind closes the thumbnail's file again
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			list.getAdapter().getView(3, null, list);
		}
		assertTrue("thumbnail files left open", new File("/proc/self/fd").list().length - open < 20);

		Intent play = tap(activity, 3);
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(Host.folder(), "Cat plays the piano.mp4").getAbsolutePath(), play.getStringExtra("path"));
		// Position 2 has only an .mp3 and position 1 only an .aac, so each tap sends that audio
		// type. Position 0 has only a .jpg, so nothing starts and a dialog appears.
		assertEquals("audio/mp3", tap(activity, 2).getType());
		assertEquals("audio/aac", tap(activity, 1).getType());
		assertNull(tap(activity, 0));
		assertEquals(activity.getString(R.string.mediaMayNotExist),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theRowMenuPlaysShowsAndDeletes() throws Exception {
		// The older video has every media file, so its menu offers each play item; the newer one
		// has only an .mp4, so it gets no playMp3 item.
		Host.save("cAt00000001", "Cat plays the piano", 95, now - DAY, ".mp4", ".mp3", ".aac", ".jpg");
		Host.save("cAt00000002", "Cat meets a cucumber", 62, now, ".mp4", ".jpg");
		DownloadedVideoListActivity activity = Host.open(DownloadedVideoListActivity.class);
		ListView list = activity.videoEntrySavedList;
		String video = new File(Host.folder(), "Cat plays the piano.mp4").getAbsolutePath();

		Host.longPress(activity, list, 1, R.string.playLocal);
		assertEquals(video, shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
		Host.longPress(activity, list, 1, R.string.playAudio);
		Intent audio = shadowOf(activity).getNextStartedActivity();
		// Playing the audio of a video sends the .mp4 file itself as audio/mp4.
		assertEquals("audio/mp4", audio.getType());
		assertEquals(video, audio.getData().getPath());
		Host.longPress(activity, list, 1, R.string.playMp3);
		assertEquals("audio/mp3", shadowOf(activity).getNextStartedActivity().getType());
		Host.longPress(activity, list, 1, R.string.playAac);
		assertEquals("audio/aac", shadowOf(activity).getNextStartedActivity().getType());
		assertNull(Host.contextItem(activity, list, 0, R.string.playMp3));

		Host.longPress(activity, list, 1, R.string.details);
		ShadowAlertDialog details = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Cat plays the piano", details.getTitle().toString());
		assertEquals("About Cat plays the piano", details.getMessage().toString());

		// A playlist membership and a media store row are added first, so the delete can be seen
		// to remove them too.
		ContentValues member = new ContentValues();
		member.put("name", "Piano");
		member.put("videoId", "cAt00000001");
		member.put("vorder", 1);
		YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(member);
		String mp3 = new File(Host.folder(), "Cat plays the piano.mp3").getAbsolutePath();
		ContentValues track = new ContentValues();
		track.put(MediaStore.Audio.Media.DATA, mp3);
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
		Host.longPress(activity, list, 1, R.string.delete);
		assertEquals(activity.getString(R.string.deleteVideoOrNot),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		for (String extension : new String[] { ".mp4", ".mp3", ".aac", ".jpg" }) {
			assertFalse(extension, new File(Host.folder(), "Cat plays the piano" + extension).exists());
		}
		Cursor tracks = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + "=?", new String[] { mp3 }, null);
		assertEquals(0, tracks.getCount());
		tracks.close();
		Cursor membership = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries("Piano");
		assertEquals(0, membership.getCount());
		membership.close();
		assertEquals(activity.getString(R.string.videoHasBeenDeleted), ShadowToast.getTextOfLatestToast());

		// Delete all is offered in any row's menu; after confirming it, every row and its files
		// are gone.
		Host.longPress(activity, list, 0, R.string.deleteAll);
		assertEquals(activity.getString(R.string.deleteAllVideoOrNot),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(new File(Host.folder(), "Cat meets a cucumber.mp4").exists());
		assertEquals(activity.getString(R.string.allVideoHasBeenDeleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSortDialogFlipsTheOrderAtEachPickAndRetitlesTheWindow() throws Exception {
		// B is the longest and from a day ago, A is the shortest and newest, C is from two days
		// ago with the middle duration.
		Host.save("cAt00000001", "B", 300, now - DAY);
		Host.save("cAt00000002", "A", 100, now);
		Host.save("cAt00000003", "C", 200, now - 2 * DAY);
		DownloadedVideoListActivity activity = Host.open(DownloadedVideoListActivity.class);
		ListView list = activity.videoEntrySavedList;

		// Menu item 3 opens the sort dialog, where item 0 sorts by date, 1 by title and 2 by
		// duration. Title puts A first and C last, duration puts B (300 s) first and A (100 s)
		// last, and date then puts C, the oldest, first.
		shadowOf(activity).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("A", title(list, 0));
		assertEquals("C", title(list, 2));
		assertEquals(activity.getString(R.string.downloadedVideoByTitle), shadowOf(activity.getWindow()).getTitle().toString());

		shadowOf(activity).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("B", title(list, 0));
		assertEquals("A", title(list, 2));
		assertEquals(activity.getString(R.string.downloadedVideoByDuration), shadowOf(activity.getWindow()).getTitle().toString());

		shadowOf(activity).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("C", title(list, 0));
		assertEquals(activity.getString(R.string.downloadedVideoByDate), shadowOf(activity.getWindow()).getTitle().toString());
	}
}
