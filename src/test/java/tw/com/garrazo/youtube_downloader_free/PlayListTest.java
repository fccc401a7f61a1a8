/*
 * Drives PlayListActivity with three saved videos. The tests create lists through the name dialog,
 * add unlisted videos from the select panel, play a list whole or as audio, and edit and delete
 * lists. playList writes list and member rows straight through the static DbAdapter that Host.save
 * opened, so it must run after setUp and before the screen opens for the screen to show them.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
	PlayListActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// timeSaved values of 3000, 2000 and 1000 make the piano video the newest and the
		// compilation the oldest.
		Host.save("cAt00000001", "Cat plays the piano", 95, 3000, ".mp4");
		Host.save("cAt00000002", "Cat meets a cucumber", 62, 2000, ".mp4");
		Host.save("cAt00000003", "Sleepy cat compilation", 605, 1000, ".mp4");
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	void open() {
		activity = Host.open(PlayListActivity.class);
	}

	/**
	 * Member rows get vorder 1, 2 and so on, in argument order.
	 */
	static void playList(String name, String description, long timeSaved, String... videoIds) {
		ContentValues list = new ContentValues();
		list.put("name", name);
		list.put("description", description);
		list.put("timeSaved", timeSaved);
		YoutubeDownloaderActivity.dbAdapter.insertPlayListEntry(list);
		for (int i = 0; i < videoIds.length; i++) {
			ContentValues member = new ContentValues();
			member.put("name", name);
			member.put("videoId", videoIds[i]);
			member.put("vorder", i + 1);
			YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(member);
		}
	}

	/**
	 * Builds the adapter's view for the row directly, so the text can be read without laying out
	 * the list.
	 */
	String row(int position, int id) {
		View row = activity.playList.getAdapter().getView(position, null, activity.playList);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void create(String name, String description) {
		activity.findViewById(R.id.addNewPlayListBtn).performClick();
		// The create dialog's view is a layout whose first child takes the name and whose second
		// takes the description.
		LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(description);
		Host.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void createsListsAndListsThemNewestFirst() throws Exception {
		open();
		create("Rock", "Loud songs");
		// The short sleep makes the two creations fall in different milliseconds, so Jazz sorts as
		// the newer list.
		Thread.sleep(5);
		create("Jazz", "Late songs");
		assertEquals(2, activity.playList.getAdapter().getCount());
		assertEquals("Jazz", row(0, android.R.id.text1));
		// Rock, created first, is row 1. Its second line shows the description followed by the
		// item count.
		assertEquals("Loud songs (0 items)", row(1, android.R.id.text2));

		// A name of only a space counts as empty: an error dialog shows, and no list is added.
		create(" ", "No name");
		assertEquals(activity.getString(R.string.theNameOfPlayListCannotBeNull),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, activity.playList.getAdapter().getCount());
	}

	@Test
	public void addsCheckedVideosThatPlayLastAddedFirst() {
		// Mix already holds the cucumber video, so the select list offers only the other two.
		playList("Mix", "Some", 1, "cAt00000002");
		open();
		// The addNewVideos item switches to the select panel.
		Host.longPress(activity, activity.playList, 0, R.string.addNewVideos);
		assertEquals(View.VISIBLE, activity.selectVideoListPanel.getVisibility());
		assertEquals(2, activity.selectVideoList.getAdapter().getCount());
		activity.selectVideoList.setItemChecked(0, true);
		activity.selectVideoList.setItemChecked(1, true);
		activity.findViewById(R.id.addToPlayListBtn).performClick();
		assertEquals(View.VISIBLE, activity.playListPanel.getVisibility());
		assertEquals("Some (3 items)", row(0, android.R.id.text2));
		Cursor order = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries("Mix");
		// The two added videos come first, the compilation ahead of the piano.
		order.moveToFirst();
		assertEquals("Sleepy cat compilation", order.getString(order.getColumnIndex("title")));
		order.moveToNext();
		assertEquals("Cat plays the piano", order.getString(order.getColumnIndex("title")));
		order.close();

		// With all three videos now in Mix, the select list has nothing left to offer.
		Host.longPress(activity, activity.playList, 0, R.string.addNewVideos);
		assertEquals(0, activity.selectVideoList.getAdapter().getCount());
		activity.findViewById(R.id.backPlayListBtn).performClick();
		assertEquals(View.GONE, activity.selectVideoListPanel.getVisibility());
	}

	@Test
	public void playsAListWholeOrAsAudioUnlessItIsEmpty() {
		// timeSaved values of 2 and 1 put Mix at row 0 and Empty at row 1.
		playList("Mix", "Some", 2, "cAt00000001", "cAt00000002");
		playList("Empty", "None", 1);
		open();
		// A plain click on a row plays the whole list in PlaylistAll mode.
		activity.playList.performItemClick(null, 0, 0);
		Intent all = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("PlaylistAll", all.getStringExtra("mode"));
		assertEquals("Mix", all.getStringExtra("playlistName"));
		Host.longPress(activity, activity.playList, 0, R.string.playAudio);
		assertEquals("PlaylistAudio", shadowOf(activity).getNextStartedActivity().getStringExtra("mode"));

		Host.longPress(activity, activity.playList, 1, R.string.playAll);
		// The empty list starts no player and shows a toast instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.noVideos), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editsAndDeletesLists() {
		playList("Mix", "Some", 2, "cAt00000001");
		playList("Other", "More", 1, "cAt00000002");
		open();
		// The edit dialog's view is a single EditText, and the text entered there replaces the
		// description, which text2 shows together with the count.
		Host.longPress(activity, activity.playList, 0, R.string.editPlayList);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Changed");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Changed (1 items)", row(0, android.R.id.text2));

		Host.longPress(activity, activity.playList, 0, R.string.delete);
		assertEquals(1, activity.playList.getAdapter().getCount());
		// Deleting Mix also removes its member rows.
		assertEquals(0, YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries("Mix").getCount());
		assertEquals(activity.getString(R.string.playListHasBeenDeleted), ShadowToast.getTextOfLatestToast());

		// deleteAll asks first, and only the positive answer clears every list and its members.
		Host.longPress(activity, activity.playList, 0, R.string.deleteAll);
		assertEquals(activity.getString(R.string.deleteAllPlayListOrNot),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, activity.playList.getAdapter().getCount());
		assertEquals(0, YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries("Other").getCount());
		assertEquals(activity.getString(R.string.allPlayListHasBeenDeleted), ShadowToast.getTextOfLatestToast());
	}
}
