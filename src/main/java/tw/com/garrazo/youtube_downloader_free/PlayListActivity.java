/*
 * Manages named play lists kept in the shared static database adapter. One cursor over all lists
 * backs the main list, and a second cursor over the saved videos missing from a chosen list backs
 * the selection panel. Only one of the two panels is visible at a time: showVideosToAdd sets
 * selectedPlayList and switches to the selection panel, and the add or back button calls
 * showPlayLists to switch back and requery. Every database change is followed by cursor.requery
 * and notifyDataSetChanged so that rows and counts stay current. Play list names are the key for
 * all reads, updates and deletes.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Named play lists of saved videos. The lists panel shows every play list; the selection panel
 * offers the saved videos that a list does not hold yet. A list plays through PlayerActivity,
 * whole or as audio, highest order number first.
 */
public class PlayListActivity extends Activity {

	ListView playList;
	ListView selectVideoList;
	LinearLayout playListPanel;
	LinearLayout selectVideoListPanel;
	/**
	 * Cursor over every play list, shared by the adapter, the click listener and both context-menu
	 * handlers, which move it to the row position before reading.
	 */
	Cursor cursor;
	PlayListCursorAdapter adapter;
	/**
	 * Cursor over the saved videos not yet in selectedPlayList; its row positions are the ones
	 * checked in selectVideoList.
	 */
	Cursor videoCursor;
	VideoCursorAdapter videoAdapter;
	/** The play list that the selection panel adds videos to. */
	String selectedPlayList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_list);

		// Opens the shared static database adapter if no screen has done so yet.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}

		playListPanel = (LinearLayout) findViewById(R.id.playListPanel);
		selectVideoListPanel = (LinearLayout) findViewById(R.id.selectVideoListPanel);
		playList = (ListView) findViewById(R.id.playList);
		selectVideoList = (ListView) findViewById(R.id.selectVideoList);
		// Only the play list gets a context menu; rows in the selection list are checked, not
		// long-pressed.
		registerForContextMenu(playList);

		// newest list first
		cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayListEntries();
		adapter = new PlayListCursorAdapter(this, cursor);
		playList.setAdapter(adapter);

		playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cursor is moved to the tapped row before its name is read, and a tap plays
				// the whole list.
				cursor.moveToPosition(position);
				play(cursor.getString(cursor.getColumnIndex("name")), "PlaylistAll");
			}
		});

		Button addNewPlayListBtn = (Button) findViewById(R.id.addNewPlayListBtn);
		addNewPlayListBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createPlayList();
			}
		});

		Button addToPlayListBtn = (Button) findViewById(R.id.addToPlayListBtn);
		addToPlayListBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adds first and then switches back, so the requery in showPlayLists already
				// counts the new videos.
				addCheckedVideos();
				showPlayLists();
			}
		});

		Button backPlayListBtn = (Button) findViewById(R.id.backPlayListBtn);
		backPlayListBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves the selection panel without adding anything.
				showPlayLists();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The static adapter may have been closed while this screen was away.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
			cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayListEntries();
			adapter.changeCursor(cursor);
		}
		// The requery runs on every resume so that changes made by other screens show here.
		cursor.requery();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks for a name and a description. An empty name shows an error and creates nothing.
	 */
	void createPlayList() {
		LinearLayout fields = new LinearLayout(this);
		fields.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setHint(getResources().getText(R.string.plsInputPlayListName));
		name.setSingleLine(true);
		fields.addView(name);
		final EditText description = new EditText(this);
		description.setHint(getResources().getText(R.string.plsInputDescription));
		fields.addView(description);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.createNewPlayList));
		builder.setView(fields);
		builder.setPositiveButton(getResources().getText(R.string.create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed so that a name of only spaces counts as empty; the description is stored
				// as typed.
				String playListName = name.getText().toString().trim();
				if (playListName.length() == 0) {
					AlertDialog.Builder error = new AlertDialog.Builder(PlayListActivity.this);
					error.setTitle(getResources().getText(R.string.error));
					error.setMessage(getResources().getText(R.string.theNameOfPlayListCannotBeNull));
					error.setNeutralButton(getResources().getText(R.string.ok), null);
					error.create().show();
					// Returning leaves the database untouched, and since the create dialog has
					// already closed, the user must start over.
					return;
				}
				ContentValues values = new ContentValues();
				values.put("name", playListName);
				values.put("description", description.getText().toString());
				// timeSaved holds the creation time in milliseconds.
				values.put("timeSaved", System.currentTimeMillis());
				YoutubeDownloaderActivity.dbAdapter.insertPlayListEntry(values);
				cursor.requery();
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.cancel), null);
		builder.create().show();
	}

	/**
	 * Starts PlayerActivity on the list in the given mode, or tells that the list has no videos.
	 */
	void play(String playListName, String mode) {
		// The members are fetched only to be counted, and the cursor is closed right away.
		Cursor videos = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries(playListName);
		int count = videos.getCount();
		videos.close();
		if (count == 0) {
			Toast.makeText(this, getResources().getText(R.string.noVideos), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, PlayerActivity.class);
		// PlayerActivity receives only the mode (PlaylistAll or PlaylistAudio from the callers
		// here) and the list name, not the videos themselves.
		intent.putExtra("mode", mode);
		intent.putExtra("playlistName", playListName);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Shows the saved videos that the list does not hold yet, to be checked and added.
	 */
	void showVideosToAdd(String playListName) {
		// Kept so that addCheckedVideos, run later by the add button, knows which list to add to.
		selectedPlayList = playListName;
		videoCursor = YoutubeDownloaderActivity.dbAdapter.getAllVideoEntriesNotInPlayDetailList(playListName);
		// The adapter is built on first use and reused after that; changeCursor closes the
		// previous video cursor.
		if (videoAdapter == null) {
			videoAdapter = new VideoCursorAdapter(this, videoCursor);
			selectVideoList.setAdapter(videoAdapter);
		} else {
			videoAdapter.changeCursor(videoCursor);
		}
		// Clears checks left from an earlier selection, which are kept by position and would
		// otherwise mark other videos.
		selectVideoList.clearChoices();
		playListPanel.setVisibility(View.GONE);
		selectVideoListPanel.setVisibility(View.VISIBLE);
	}

	void showPlayLists() {
		selectVideoListPanel.setVisibility(View.GONE);
		playListPanel.setVisibility(View.VISIBLE);
		// The requery makes each row's count include any videos just added.
		cursor.requery();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds the checked videos, top to bottom, each with the next order number, so the last one
	 * added plays first.
	 */
	void addCheckedVideos() {
		Cursor members = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries(selectedPlayList);
		// Numbering continues from the first member's vorder, taken as the highest so far; an
		// empty list starts from 0, so its first added video gets 1. With members numbered up to 3
		// and rows 0 and 2 checked, row 0 gets 4 and row 2 gets 5.
		int order = 0;
		if (members.moveToFirst()) {
			order = members.getInt(members.getColumnIndex("vorder"));
		}
		members.close();

		// Keys are row positions, and get returns false for rows never checked, so only checked
		// rows are added.
		SparseBooleanArray checked = selectVideoList.getCheckedItemPositions();
		for (int i = 0; i < videoCursor.getCount(); i++) {
			if (checked.get(i)) {
				// The cursor is read by position, so it must be moved to each checked row first.
				videoCursor.moveToPosition(i);
				ContentValues values = new ContentValues();
				values.put("name", selectedPlayList);
				values.put("videoId", videoCursor.getString(videoCursor.getColumnIndex("videoId")));
				values.put("vorder", ++order);
				YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(values);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cursor is moved to the pressed row only to show its name as the menu title.
		cursor.moveToPosition(info.position);
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
		menu.add(0, 1, 0, getResources().getText(R.string.playAll));
		menu.add(0, 2, 0, getResources().getText(R.string.playAudio));
		menu.add(0, 3, 0, getResources().getText(R.string.addNewVideos));
		menu.add(0, 4, 0, getResources().getText(R.string.editPlayList));
		menu.add(0, 5, 0, getResources().getText(R.string.delete));
		menu.add(0, 6, 0, getResources().getText(R.string.deleteAll));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The shared cursor is moved again because binding rows also moves it after the menu was
		// built.
		cursor.moveToPosition(info.position);
		final String playListName = cursor.getString(cursor.getColumnIndex("name"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (item.getItemId()) {
		case 1:
			play(playListName, "PlaylistAll");
			break;
		case 2:
			play(playListName, "PlaylistAudio");
			break;
		case 3:
			showVideosToAdd(playListName);
			break;
		case 4:
			// Only the description can be edited; the name stays as the key passed to
			// updatePlayListEntry.
			final EditText description = new EditText(this);
			description.setText(cursor.getString(cursor.getColumnIndex("description")));
			builder.setTitle(getResources().getText(R.string.editPlayListTitle));
			builder.setMessage(playListName);
			builder.setView(description);
			builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ContentValues values = new ContentValues();
					values.put("description", description.getText().toString());
					YoutubeDownloaderActivity.dbAdapter.updatePlayListEntry(playListName, values);
					cursor.requery();
					adapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(getResources().getText(R.string.cancel), null);
			builder.create().show();
			break;
		// Deletes at once with no confirmation, unlike delete all below.
		case 5:
			// The memberships go with the list.
			YoutubeDownloaderActivity.dbAdapter.removePlayDetailListEntries(playListName);
			YoutubeDownloaderActivity.dbAdapter.removePlayListEntry(playListName);
			cursor.requery();
			adapter.notifyDataSetChanged();
			Toast.makeText(this, getResources().getText(R.string.playListHasBeenDeleted), Toast.LENGTH_SHORT).show();
			break;
		case 6:
			builder.setTitle(getResources().getText(R.string.confirmation));
			builder.setMessage(getResources().getText(R.string.deleteAllPlayListOrNot));
			builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Memberships are removed before the lists, in the same order as a single
					// delete.
					YoutubeDownloaderActivity.dbAdapter.removeAllPlayDetailListEntries();
					YoutubeDownloaderActivity.dbAdapter.removeAllPlayListEntries();
					cursor.requery();
					adapter.notifyDataSetChanged();
					Toast.makeText(PlayListActivity.this, getResources().getText(R.string.allPlayListHasBeenDeleted), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(getResources().getText(R.string.cancel), null);
			builder.create().show();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0, 1, 0, getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 2, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 3, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 4, 0, getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 5, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and false is returned whatever item was picked.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, YoutubeDownloaderActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target forward instead of
			// starting a new one, and this screen then finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			break;
		case 1:
			intent = new Intent(this, HotVideoListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			break;
		case 2:
			intent = new Intent(this, DownloadedVideoListActivity.class);
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(this, DownloadingVideoListActivity.class);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(this, ChannelVideoListActivity.class);
			startActivity(intent);
			finish();
			break;
		case 5:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
		return false;
	}

	/**
	 * A play list row: its name, then its description and how many videos it holds.
	 */
	class PlayListCursorAdapter extends CursorAdapter {

		public PlayListCursorAdapter(Context context, Cursor cursor) {
			// Passing true makes the adapter requery its cursor when the underlying data changes.
			super(context, cursor, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// Each bound row runs its own member query to count the list's videos, and that cursor
			// is closed once counted.
			Cursor videos = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries(name);
			int count = videos.getCount();
			videos.close();
			((TextView) view.findViewById(android.R.id.text1)).setText(name);
			((TextView) view.findViewById(android.R.id.text2)).setText(
					cursor.getString(cursor.getColumnIndex("description")) + " (" + count + " "
							+ getResources().getText(R.string.items) + ")");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The two-line layout gives text1 for the name and text2 for the description and
			// count.
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
	}

	/**
	 * A saved video to check in the selection panel, shown by its title.
	 */
	class VideoCursorAdapter extends CursorAdapter {

		public VideoCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(android.R.id.text1)).setText(
					cursor.getString(cursor.getColumnIndex("title")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The multiple-choice row layout shows the check state that getCheckedItemPositions
			// reads.
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
	}
}
