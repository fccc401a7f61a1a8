/*
 * Lists the downloaded videos kept in the shared database and lets the user play, inspect, delete
 * or share each one. Rows come from the static dbAdapter of YoutubeDownloaderActivity through one
 * cursor field that the list adapter binds, and every click and menu handler reads its row by
 * moving that same cursor to the chosen position, so the field and the adapter must always hold
 * the same cursor. Media files are located only by path: the download folder on external storage,
 * plus the row's fileName, plus its extension, ".mp3", ".aac" or ".jpg" for the thumbnail. Sharing
 * restores saved Facebook credentials, logs in through a dialog when the session is not valid,
 * then posts the video link asynchronously and reports the result by toast.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class DownloadedVideoListActivity extends Activity {
	
	ListView videoEntrySavedList;
	/**
	 * Sort direction appended to the sort column. It starts as "desc" and the sorting dialog flips
	 * it before each query, so the first choice from that dialog sorts ascending.
	 */
	String currentSortingMode = "desc";
	/**
	 * The cursor the adapter shows and every handler repositions to read a row; whenever it is
	 * replaced (sorting, onResume) the new one must also be given to the adapter, or positions
	 * would point at different rows.
	 */
	Cursor cursor;
	VideoEntryCursorAdapter adapter;
	
	/**
	 * Session object for sharing; Utility restores its saved credentials in share() and saves them
	 * after a successful login.
	 */
	private Facebook facebook;
	/** The video of the row whose share was chosen, kept for the post that follows the login. */
	String sharedVideoId;
	
	static final boolean DEBUG = false;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded_list);
        
        // Built here so the session object exists before any context menu can reach share().
        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        
        videoEntrySavedList = (ListView) findViewById(R.id.videoEntrySavedList);
        // Registering the list makes a long-press call onCreateContextMenu with an
        // AdapterContextMenuInfo, whose position the menu handlers use.
        registerForContextMenu(videoEntrySavedList);
		
		
		// The database adapter is a static shared with YoutubeDownloaderActivity; it is created
		// and opened here only when this activity starts without it, so the query below never runs
		// on a null adapter.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		
		cursor = YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries();
		
		// The constructor passes true to CursorAdapter whatever its third argument is.
		adapter = new VideoEntryCursorAdapter(this, cursor, true);
		
		TextView empty = (TextView) findViewById(R.id.emptySavedList);
		empty.setText(getResources().getText(R.string.noDownloadedVideo));
		// The empty view takes the list's place whenever the cursor has zero rows.
		videoEntrySavedList.setEmptyView(empty);
		videoEntrySavedList.setAdapter(adapter);
		
		
		videoEntrySavedList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list position is the cursor row, because the adapter shows this same
					// cursor with no header views.
					cursor.moveToPosition(position);
					
					String videoId;
					String extension;
					String fileName;
					String mediaFile;
					String mp3MediaFile;
					String aacMediaFile;
					File file;
					File mp3File;
					File aacFile;
					
					videoId = cursor.getString(cursor.getColumnIndex("videoId"));
					extension = cursor.getString(cursor.getColumnIndex("extension"));
					fileName = cursor.getString(cursor.getColumnIndex("fileName"));
					// The extension is appended with no separator, so it carries its own dot, as
					// the ".mp3" and ".aac" forms here do; fileName "clip" with extension ".mp4"
					// gives the folder path followed by clip.mp4.
					mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
					mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
					aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
					file = new File(mediaFile);
					mp3File = new File(mp3MediaFile);
					aacFile = new File(aacMediaFile);
					
					
					
					// The video file is tried first, then the .mp3, then the .aac; the first that
					// exists is opened and the error alert appears only when none of the three is
					// on disk.
					if (file.exists()) {
						Intent intent;
						
						// With the "is_default_player_enabled" preference on (off by default) any
						// external viewer gets the file as video/mp4; otherwise PlayerActivity
						// receives the path, mode "Normal" and the videoId as extras.
						if (PreferenceManager.getDefaultSharedPreferences(DownloadedVideoListActivity.this).getBoolean("is_default_player_enabled", false) == true) {
							intent = new Intent(Intent.ACTION_VIEW); 
							intent.setDataAndType(Uri.fromFile(file), "video/mp4");
						}
						else {
							intent = new Intent(DownloadedVideoListActivity.this, PlayerActivity.class);
							intent.putExtra("path", mediaFile);
							intent.putExtra("mode", "Normal");
							intent.putExtra("videoId", videoId);
						}
						
						// The started player is kept out of the recent-tasks list.
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						startActivity(intent);
						
					}
					else if (mp3File.exists()) {
						Intent intent; 
						intent = new Intent(Intent.ACTION_VIEW); 
						intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
						
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						startActivity(intent);
					}
					else if (aacFile.exists()) {
						Intent intent; 
						intent = new Intent(Intent.ACTION_VIEW); 
						intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
						
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						startActivity(intent);
					}
					else {
						// Shown when the row is in the database but none of its media files are on
						// disk.
						AlertDialog.Builder builder = new AlertDialog.Builder(DownloadedVideoListActivity.this);
		        		builder.setTitle(getResources().getText(R.string.error));
		        		builder.setMessage(getResources().getText(R.string.mediaMayNotExist));
		        		builder.setNeutralButton(getResources().getText(R.string.ok), null);
				        
				        AlertDialog alert = builder.create();
				        alert.show();
					}
					
				}
			}
		);
		
		
		Handler handler = new Handler();

		ContentObserver observer =
			new ContentObserver (handler) {
		  		public void onChange (boolean selfChange) {
		    		super.onChange (selfChange);
		  		}
			};
		
		
		System.gc();
		
		
		// The initial title matches the initial order, by save date.
		getWindow().setTitle(getResources().getText(R.string.downloadedVideoByDate));
	    
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	System.gc();
    	
    	// If the shared database adapter was dropped while this activity was away, it is reopened
    	// and a new cursor and adapter replace the old ones, so the list reads from the reopened
    	// database.
    	if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
			
			cursor = YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries();
			adapter = new VideoEntryCursorAdapter(this, cursor, true);
			videoEntrySavedList.setAdapter(adapter);
		}
		
    	// Requerying picks up rows added or removed while this activity was not in front, and the
    	// notify redraws the list.
    	if (cursor != null) {
    		cursor.requery();
    		adapter.notifyDataSetChanged();
    	}
    }
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    }
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	
		// Moves the shared cursor to the long-pressed row so the header and the file checks below
		// read that row.
		cursor.moveToPosition(info.position);
    	
    	menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("title")));
    	
    	String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + cursor.getString(cursor.getColumnIndex("fileName")) + ".jpg";

    	// The header icon is the row's thumbnail, decoded from its path on external storage.
    	menu.setHeaderIcon(new BitmapDrawable (imgPath));
    	
    	String extension = cursor.getString(cursor.getColumnIndex("extension"));	
    	String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
				
		File file = new File(path);
		// Play items are added only when their file exists: ids 1 and 8 for the video file, 5 for
		// the .mp3 and 6 for the .aac; ids 2, 3, 4 and 7 are always added. These ids must match
		// the cases in onContextItemSelected.
		if (file.exists()) {
    		menu.add(0, 1, 0, getResources().getText(R.string.playLocal));
    		menu.add(0, 8, 0, getResources().getText(R.string.playAudio));
    	}
    		
    	
    	path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
				
		file = new File(path);
		if (file.exists()) {
    		menu.add(0, 5, 0, getResources().getText(R.string.playMp3));
    	}
    	
    	path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
				
		file = new File(path);
		if (file.exists()) {
    		menu.add(0, 6, 0, getResources().getText(R.string.playAac));
    	}
    	
    	
    	
    	
    	menu.add(0, 2, 0, getResources().getText(R.string.details));
    	menu.add(0, 3, 0, getResources().getText(R.string.delete));
    	menu.add(0, 4, 0, getResources().getText(R.string.deleteAll));
    	menu.add(0, 7, 0, getResources().getText(R.string.share));
	}
	
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    
	    // Every action works on the long-pressed row, so the shared cursor is moved there first.
	    cursor.moveToPosition(info.position);
	    
	    String videoId;
		String extension;
		String fileName;
		String mediaFile;
		String mp3MediaFile;
		String aacMediaFile;
		File file;
	    
	    videoId = cursor.getString(cursor.getColumnIndex("videoId"));
		extension = cursor.getString(cursor.getColumnIndex("extension"));
		fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		// All paths are built once for every case and are assigned only once, which the anonymous
		// delete listener below relies on to capture mediaFile, fileName and videoId.
		mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
		mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
		aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
	    
	    
	    switch (id) {
	    
		    // Plays the video file, choosing external viewer or PlayerActivity by the same
		    // preference as a plain row click.
		    case 1:
		    	file = new File(mediaFile);
		    	
		    	if (file.exists()) {
		    		Intent intent;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					
					if (settings.getBoolean("is_default_player_enabled", false) == true) {
						intent = new Intent(Intent.ACTION_VIEW); 
						intent.setDataAndType(Uri.fromFile(file), "video/mp4");
					}
					else {
						intent = new Intent(this, PlayerActivity.class);
						intent.putExtra("path", mediaFile);
						intent.putExtra("mode", "Normal");
						intent.putExtra("videoId", videoId);
					}
					
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
		    	}
		    	else {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        		builder.setTitle(getResources().getText(R.string.error));
	        		builder.setMessage(getResources().getText(R.string.mediaMayNotExist));
	        		builder.setNeutralButton(getResources().getText(R.string.ok), null);
			        
			        AlertDialog alert = builder.create();
			        alert.show();
		    	}
		    	break;
		    
		    // Details dialog: the row's title and description, with its thumbnail as icon.
		    case 2:
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	
		    	String mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg";
				try {
					// A missing thumbnail throws FileNotFoundException, an IOException, which is
					// caught so the dialog still shows, only without an icon.
					FileInputStream in = new FileInputStream(mediaFilePath);
					builder.setIcon(new BitmapDrawable(BitmapFactory.decodeStream(in)));
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				builder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				builder.setMessage(cursor.getString(cursor.getColumnIndex("description")));
		        builder.setNeutralButton(getResources().getText(R.string.ok), null);
		        
		        AlertDialog alert = builder.create();
		        alert.show();
		    	break;
		    	
		    // Deletes one video after confirmation, with the same thumbnail icon as the details
		    // dialog.
		    case 3:
		    	builder = new AlertDialog.Builder(DownloadedVideoListActivity.this);
		    	
		    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg";
				try {
					FileInputStream in = new FileInputStream(mediaFilePath);
					builder.setIcon(new BitmapDrawable(BitmapFactory.decodeStream(in)));
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				builder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				
				builder.setMessage(getResources().getText(R.string.deleteVideoOrNot));
				// On confirmation the steps run in this order: video file, .mp3 with its
				// media-store entries, .aac with its entries, thumbnail, then the database rows
				// and the media-store video rows, and finally the list refresh.
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	File file;
		            	file = new File(mediaFile);
		            	
		            	
		            	if (file.exists()) {
		            		file.delete();
		            	}
		            	
		            	file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3");
		            	if (file.exists()) {
		            		file.delete();
		            		
		            		try  {
		            			// Looks up the media-store audio row that the download registered
		            			// for this .mp3's path; when none matches, nothing more is removed.
		            			// This local cursor shadows the list's cursor field, which is
		            			// requeried further down.
		            			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
		            				null, 
		            				MediaStore.Audio.Media.DATA + "=?", 
		            				new String[] { file.getAbsolutePath() }, 
		            				null); 
		            			
		            			// Only the first matching row is removed; its album-art entry is
		            			// deleted by album id before the audio row is deleted by media id.
		            			if (cursor.moveToFirst())  { 
		            				long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)); 
		            				long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		            				 
		            				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart"); 
		            				Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId); 
		            				getContentResolver().delete(albumUri, null, null); 
		            				 
		            				Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId); 
		            				getContentResolver().delete(uri, null, null); 
		            			} 
		            			 
		            			cursor.close();
		            		} 
		            		catch (Exception e) {
		            			e.printStackTrace();
		            		} 
		            	}
		            	
		            	
		            	
		            	file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac");
		            	if (file.exists()) {
		            		file.delete();
		            		
		            		try  {
		            			// Same lookup and removal as for the .mp3, keyed on the .aac path.
		            			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
		            				null, 
		            				MediaStore.Audio.Media.DATA + "=?", 
		            				new String[] { file.getAbsolutePath() }, 
		            				null); 
		            			
		            			if (cursor.moveToFirst())  { 
		            				long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)); 
		            				long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		            				 
		            				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart"); 
		            				Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId); 
		            				getContentResolver().delete(albumUri, null, null); 
		            				 
		            				Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId); 
		            				getContentResolver().delete(uri, null, null); 
		            			} 
		            			 
		            			cursor.close();
		            		} 
		            		catch (Exception e) {
		            			e.printStackTrace();
		            		}
		            	}
		            	
		            	
		            	file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg");
		            	if (file.exists()) {
		            		file.delete();
		            	}
		            	
		            	
		            	// Removes the video entry and its play-list detail entries, then every
		            	// media-store video row whose TAGS column equals the videoId.
		            	YoutubeDownloaderActivity.dbAdapter.removeVideoEntry(videoId);
		            	YoutubeDownloaderActivity.dbAdapter.removePlayDetailListEntriesByVideoId(videoId);
		            	getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.TAGS + " = ?", new String[] { videoId });
		            	
		            	// This is the list's cursor field, not the local shadow above, so the
		            	// deleted row leaves the list.
		            	cursor.requery();
		            	adapter.notifyDataSetChanged();
		            	Toast.makeText(DownloadedVideoListActivity.this, getResources().getText(R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();
						
		            }
		        });
				builder.setNegativeButton(getResources().getText(R.string.cancel), null);
		        
		        alert = builder.create();
		        alert.show();
		    	break;
		    	
		    // Deletes every listed video after one confirmation.
		    case 4:
		    	builder = new AlertDialog.Builder(this);
		    	builder.setTitle(getResources().getText(R.string.confirmation));
				builder.setMessage(getResources().getText(R.string.deleteAllVideoOrNot));
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Indeterminate and cancelable; it is dismissed once the loop below ends.
		            	ProgressDialog dialog2 = ProgressDialog.show(DownloadedVideoListActivity.this, null, getResources().getText(R.string.deletingAllVideos), true, true);
		            	
		            	File file;
		            	String videoId;
		        		String extension;
		        		String fileName;
		        		String mediaFile;
		            	
		            	// Walks every row of the list's cursor in its current sort order, deleting
		            	// the video, thumbnail, .mp3 and .aac files and the same database and
		            	// media-store video rows as a single delete; no media-store audio rows are
		            	// looked up here. On an empty cursor nothing is deleted and only the
		            	// refresh runs.
		            	if (cursor.moveToFirst()) {
		            		do {
		            			videoId = cursor.getString(cursor.getColumnIndex("videoId"));
		            			extension = cursor.getString(cursor.getColumnIndex("extension"));
		            			fileName = cursor.getString(cursor.getColumnIndex("fileName"));
		            			mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
		            			
		            			
		            			file = new File(mediaFile);
		    	            	if (file.exists()) {
		    	            		file.delete();
		    	            	}
		            			
		            			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg");
		    	            	if (file.exists()) {
		    	            		file.delete();
		    	            	}
		    	            	
		    	            	file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3");
		    	            	if (file.exists()) {
		    	            		file.delete();
		    	            	}
		    	            	
		    	            	file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac");
		    	            	if (file.exists()) {
		    	            		file.delete();
		    	            	}
		    	            	
		    	            	
		    	            	YoutubeDownloaderActivity.dbAdapter.removeVideoEntry(videoId);
		    	            	YoutubeDownloaderActivity.dbAdapter.removePlayDetailListEntriesByVideoId(videoId);
		    	            	getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.TAGS + " = ?", new String[] { videoId });
		            		
		            		}
		            		while (cursor.moveToNext());
		            	}
		            	
		            	
		            	dialog2.dismiss();
		            	
		            	
		            	// After all rows are removed the requery yields zero rows, so the empty
		            	// view shows.
		            	cursor.requery();
		            	adapter.notifyDataSetChanged();
		            	Toast.makeText(DownloadedVideoListActivity.this, getResources().getText(R.string.allVideoHasBeenDeleted), Toast.LENGTH_SHORT).show();
						
		            }
		        });
				builder.setNegativeButton(getResources().getText(R.string.cancel), null);
		        
		        alert = builder.create();
		        alert.show();
		        break;
		    
		    // Hands the .mp3 to an external viewer, or shows the error alert if the file is gone.
		    case 5:
		    	file = new File(mp3MediaFile);
		    	
		    	if (file.exists()) {
		    		Intent intent = new Intent(Intent.ACTION_VIEW); 
		    		intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    	
					startActivity(intent);
		    	}
		    	else {
		    		builder = new AlertDialog.Builder(this);
	        		builder.setTitle(getResources().getText(R.string.error));
	        		builder.setMessage(getResources().getText(R.string.mediaMayNotExist));
	        		builder.setNeutralButton(getResources().getText(R.string.ok), null);
			        
			        alert = builder.create();
			        alert.show();
		    	}
		    		
		    	break;
		    	
		    	
		    // Hands the .aac to an external viewer, or shows the error alert if the file is gone.
		    case 6:
		    	file = new File(aacMediaFile);
		    	
		    	if (file.exists()) {
		    		Intent intent = new Intent(Intent.ACTION_VIEW); 
		    		intent.setDataAndType(Uri.fromFile(file), "audio/aac");
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    	
					startActivity(intent);
		    	}
		    	else {
		    		builder = new AlertDialog.Builder(this);
	        		builder.setTitle(getResources().getText(R.string.error));
	        		builder.setMessage(getResources().getText(R.string.mediaMayNotExist));
	        		builder.setNeutralButton(getResources().getText(R.string.ok), null);
			        
			        alert = builder.create();
			        alert.show();
		    	}
		    		
		    	break;
		    	
		    case 7:
		    	sharedVideoId = videoId;
		    	share();
		    	break;
		    
		    // Hands the video file to a viewer as audio/mp4 so it plays as sound only; unlike the
		    // other play cases, the started activity is not kept out of recents.
		    case 8:
		    	file = new File(mediaFile);
		    	
		    	if (file.exists()) {
		    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				
					Intent intent = new Intent(Intent.ACTION_VIEW); 
			    	intent.setDataAndType(Uri.fromFile(file), "audio/mp4");
					startActivity(intent);
		    	}
		    	else {
		    		builder = new AlertDialog.Builder(this);
	        		builder.setTitle(getResources().getText(R.string.error));
	        		builder.setMessage(getResources().getText(R.string.mediaMayNotExist));
	        		builder.setNeutralButton(getResources().getText(R.string.ok), null);
			        
			        alert = builder.create();
			        alert.show();
		    	}
		    	
		       	break;
		    
	    }
	    	
		return super.onContextItemSelected(item);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Ids 0 to 5 are matched in onOptionsItemSelected; with every order value 0 the items show
		// in the order added, so play list (id 5) comes before sorting (id 3).
		MenuItem searchItem = menu.add(0, 0, 0, getResources().getText(R.string.search));
		searchItem.setIcon(R.drawable.search);
		
		MenuItem todayItem = menu.add(0, 1, 0, getResources().getText(R.string.today));
		todayItem.setIcon(R.drawable.today);
		
		MenuItem channelItem = menu.add(0, 2, 0, getResources().getText(R.string.channel));
		channelItem.setIcon(R.drawable.channels);
		
		MenuItem playListItem = menu.add(0, 5, 0, getResources().getText(R.string.playList));
		playListItem.setIcon(R.drawable.playlist);
		
		MenuItem sortingItem = menu.add(0, 3, 0, getResources().getText(R.string.sorting));
		sortingItem.setIcon(R.drawable.sorting);
		
		MenuItem settingItem = menu.add(0, 4, 0, getResources().getText(R.string.setting));
		settingItem.setIcon(R.drawable.setting);

		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Handle item selection
		int id = item.getItemId();
		
		Intent intent;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Navigation items start the target screen and finish this one; search and today also
		// reorder an existing instance to the front. Settings does not finish, so back returns
		// here, and sorting opens managed dialog 0.
		switch (id) {
			case 0:
				intent = new Intent(this, YoutubeDownloaderActivity.class);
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
				intent = new Intent(this, ChannelVideoListActivity.class);
				startActivity(intent);
				finish();
				break;
			
			case 3:
				showDialog(0);
				break;
			
			case 4:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			
			case 5:
				intent = new Intent(this, PlayListActivity.class);
				startActivity(intent);
				finish();
				break;	
		}
		
		// False is returned for every item, handled or not.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key opens the search screen and closes this one, and the event still goes on
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, YoutubeDownloaderActivity.class);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Dialog 0 is the sorting choice; showDialog keeps a created dialog and reuses it, so this
	 * runs once per id while the activity lives. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        
        	case 0:
        		final CharSequence[] items = {getResources().getText(R.string.byDate), getResources().getText(R.string.byTitle), getResources().getText(R.string.byDuration)};
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(getResources().getText(R.string.sortingType));
        		builder.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				// The direction flips on each pick, whichever item is picked: picking by
        				// title twice sorts ascending then descending.
        				currentSortingMode = currentSortingMode.equals("desc") ? "asc" : "desc";
        				
        				switch (item) {
        					case 0:
        						// The constraint is column plus direction, such as "timeSaved
        						// asc". changeCursor closes the old cursor, and the field is
        						// updated too so the click and menu handlers read rows in the new
        						// order.
        						cursor = adapter.runQueryOnBackgroundThread("timeSaved " + currentSortingMode);
        						adapter.changeCursor(cursor);
        						getWindow().setTitle(getResources().getText(R.string.downloadedVideoByDate));
        						adapter.notifyDataSetChanged();
        						break;
        						
        					case 1:
        						cursor = adapter.runQueryOnBackgroundThread("title " + currentSortingMode);
        						getWindow().setTitle(getResources().getText(R.string.downloadedVideoByTitle));
        						adapter.changeCursor(cursor);
        						adapter.notifyDataSetChanged();
        						break;
        						
        					case 2:
        						cursor = adapter.runQueryOnBackgroundThread("duration " + currentSortingMode);
        						adapter.changeCursor(cursor);
        						getWindow().setTitle(getResources().getText(R.string.downloadedVideoByDuration));
        						adapter.notifyDataSetChanged();
        						break;	
        				}
        			}
        		});
        		
        		dialog = builder.create();
        		break;
        		
            default:
                dialog = null;
        }
        
        return dialog;
    }
	
	/**
	 * Reports the wall post result by toast. A response that starts with a quote character counts
	 * as failure; otherwise parseJson is called only so a JSONException or FacebookError reaches
	 * the catches below, and its result is not kept.
	 */
	class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(final String response, final Object state) {
            try {
                if (response.startsWith("\"")) {
                    showToast(getResources().getText(R.string.failed).toString());
                    return;
                }
                else {
                    Util.parseJson(response);
                    
                    showToast(getResources().getText(R.string.successful).toString());
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(getResources().getText(R.string.failed).toString());
                
            } catch (FacebookError e) {
                e.printStackTrace();
                showToast(getResources().getText(R.string.failed).toString());
            }
        }
    
        /**
         * Each transport or request failure shows the same failure toast and prints the stack
         * trace.
         */
        public void onIOException(final IOException e, final Object state) {
        	showToast(getResources().getText(R.string.failed).toString());
        	e.printStackTrace();
        }
    
        public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
        	showToast(getResources().getText(R.string.failed).toString());
        	e.printStackTrace();
        }
    
        public void onMalformedURLException(final MalformedURLException e, final Object state) {
        	showToast(getResources().getText(R.string.failed).toString());
        	e.printStackTrace();
        }
    
        public void onFacebookError(final FacebookError e, final Object state) {
        	showToast(getResources().getText(R.string.failed).toString());
        	e.printStackTrace();
        }
    }
	
	/**
	 * On success the credentials are saved, so a later share() can restore the session without a
	 * login, and the post is sent; an error, failure or cancel shows the failure toast and closes
	 * this activity.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        	Utility.saveCredentials(DownloadedVideoListActivity.this, facebook);
        	
        	postToWall();
        }

        public void onFacebookError(FacebookError error) {
        	showToast(getResources().getText(R.string.failed).toString());
        	finish();
        }
        
        public void onError(DialogError error) {
        	showToast(getResources().getText(R.string.failed).toString());
        	finish();
        }

        public void onCancel() {
        	showToast(getResources().getText(R.string.failed).toString());
        	finish();
        }
    }
	
	/**
	 * Binds one downloaded_entry row per cursor row, reading thumbnail, title, description,
	 * duration and save time.
	 */
	class VideoEntryCursorAdapter extends CursorAdapter {
		Context context;
		
		public VideoEntryCursorAdapter (Context context, Cursor cursor, boolean autoRequery) {
			super(context, cursor, true);
			this.context = context;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView thumbnailSaved = (ImageView) view.findViewById(R.id.thumbnailSaved);
			
			cursor.getColumnIndex("videoId");
			String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			String mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg";
			
			// A missing thumbnail file is caught, so the row still binds its text fields.
			try {
				FileInputStream in = new FileInputStream(mediaFilePath);
				thumbnailSaved.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			
			TextView titleSaved = (TextView) view.findViewById(R.id.titleSaved);
			int index = cursor.getColumnIndex("title");
			String title = cursor.getString(index);
			titleSaved.setText(title);
			
			TextView descriptionSaved = (TextView) view.findViewById(R.id.descriptionSaved);
			index = cursor.getColumnIndex("description");
			String description = cursor.getString(index);
			descriptionSaved.setText(description);
			
			
			TextView durationSaved = (TextView) view.findViewById(R.id.durationSaved);
			index = cursor.getColumnIndex("duration");
			// Duration is stored in seconds and timeSaved in milliseconds; Utility turns each into
			// display text.
			durationSaved.setText(Utility.secondsToTime(cursor.getInt(index)));
			
			TextView dateSaved = (TextView) view.findViewById(R.id.dateSaved);
			index = cursor.getColumnIndex("timeSaved");
			dateSaved.setText(Utility.millisecondsToDate(cursor.getLong(index)));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with the parent for layout parameters but not attached, since the list
			// attaches the row itself.
			LinearLayout v = (LinearLayout) inflater.inflate(R.layout.downloaded_entry, parent, false);
			return v;
		}
		
		/**
		 * Here the constraint is a sort clause rather than a filter; a null constraint returns a
		 * null cursor, and "" + constraint turns it into a String for the query.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	        return constraint != null ?
	                YoutubeDownloaderActivity.dbAdapter.getAllSortedVideoEntries("" + constraint) : null;
		}

	}
	
	/**
	 * Restores saved credentials first, so a session still valid posts at once and only an invalid
	 * one goes through the login dialog.
	 */
	public void share() {
		Utility.restoreCredentials(DownloadedVideoListActivity.this, facebook);
		
		if(!facebook.isSessionValid()) {
			loginAndPostToWall();
        }
        else {
            postToWall();
        }
	}
	
	public void loginAndPostToWall() {
        // FORCE_DIALOG_AUTH asks for the dialog login; LoginDialogListener then saves the
        // credentials and posts.
        facebook.authorize(DownloadedVideoListActivity.this, Utility.PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}
	 
	 public void postToWall() {
	    // post on user's wall.
		 Bundle parameters = new Bundle();
	     // The actions parameter is a JSON object with a name from R.string.get and a store link,
	     // written out by string concatenation.
	     parameters.putString("actions", "{\"name\": \"" + getResources().getString(R.string.get) + "\"," +
	         "\"link\": \"http://store.example/application/sample-downloader\"}"); 
	        
	     // The long-pressed row's video, kept when share was chosen: the list may move the shared
	     // cursor while the login dialog shows. For videoId "abc" the query part becomes
	     // v=abc&t=0.1s.
	     parameters.putString("link", "http://www.youtube.com/watch?v=" + sharedVideoId + "&t=0.1s"); 
	     // The POST to the user's feed runs asynchronously; WallPostRequestListener receives the
	     // outcome off the UI thread.
	     AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	     mAsyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener(), null);
	 
	}
	 
	/**
	 * Safe to call from any thread because the toast is posted to the UI thread, using the
	 * application context.
	 */
	private void showToast(final String message) {
        // The request listener's callbacks run on the worker thread AsyncFacebookRunner starts,
        // and that thread runs no Looper, so the toast is shown from the UI thread.
        runOnUiThread(new Runnable() {
        	public void run() {
        		Toast.makeText(
        			getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        	}
        });
	}
	
	
}
