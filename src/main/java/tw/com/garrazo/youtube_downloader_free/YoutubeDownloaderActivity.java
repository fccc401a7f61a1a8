/*
 * Searches an online video feed by keyword, shows the results a page at a time in a list, and lets
 * the user watch, download, play back, delete or share each entry. A search starts a worker thread
 * that fetches one page of the feed, parses it with SAX and posts it to handler. handler runs on
 * the UI thread and is the only path by which worker threads change videoEntries, the footer or
 * the dialogs. Scrolling to the end or tapping the footer requests the next page through the same
 * worker, with index, numOfEntries and totalResults as the shared paging state. A hidden WebView
 * receives each edit of the search field, getYouTubeSuggestionResult turns '@'-separated text into
 * dropdown suggestions, and downloads go through the started and bound DownloadVideoService while
 * run() repaints the list every 500 ms so their progress shows.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements Runnable so that run() is the body of the display refresh thread. Its fields are read
 * and written by the UI thread and by the page-load, format and version-check threads, and handler
 * is how those workers hand results back.
 */
public class YoutubeDownloaderActivity extends Activity implements Runnable{
	KeywordDbAdapter keywordDbAdapter;
	LinearLayout ad;
	LazyLoadVideoEntryAdapter adapter;
	/**
	 * URL-encoded copy of keyword, set by search() and read by the page-load thread when it builds
	 * the feed URL, so a load uses the keyword of the search that is current when it runs.
	 */
	String encodedKeyword;
	/**
	 * The entry the user last tapped or long-pressed. Context menu actions, the format dialog's
	 * download and postToWall all read this field, so opening another entry's menu changes what
	 * they act on.
	 */
	VideoEntry entry;
	private Facebook facebook;
	private DownloadVideoService serviceBinder;
	private ServiceConnection mConnection;
	KeywordCursorAdapter keywordAdapter;
	/**
	 * Static, so one database helper is shared by every instance of this activity; each place that
	 * uses it first opens a new one if it is null.
	 */
	static DbAdapter dbAdapter;
	/**
	 * Static flag that limits checkVersion to one run per process, however many times the activity
	 * is created.
	 */
	static boolean isVersionChecked = false;
	Cursor keywordCursor;
	Handler handler;
	String keyword = "";
	KeywordAdapter newKeywordAdapter;
	AutoCompleteTextView keywordInput;
	ImageButton searchBtn;
	WebView wv;
	String formatUrl = "&fmt=";
	String versionUrl = "http://apps.example/listing/clip-saver/version.xml";
	/**
	 * Page size sent as max-results. search() sets it to 10, and the page-load thread shrinks it
	 * to the number of rows left when the last page is reached.
	 */
	int numOfEntries = 10;
	int size = 0;
	/**
	 * One-based start index of the most recently requested page; onScroll advances it by
	 * numOfEntries before requesting, and search() resets it to 1.
	 */
	int index = 1;
	/**
	 * Result count reported by the feed, taken from the latest parsed page. It stays 0 until the
	 * first page of a search arrives, which keeps onScroll from requesting more before then.
	 */
	int totalResults;
	boolean isStopDownload = false;
	String TAG = "YoutubeDownloaderActivity";
	LinearLayout more;
	NewVersionInfo newVersionInfo;
	ProgressDialog progressDialog;
	Object lock = new Object();
	/**
	 * Threads that search() interrupts and removes when a new search starts.
	 */
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();
	/**
	 * True from onResume to onPause; run() keeps posting refreshes only while it is true.
	 */
	boolean isFg = false;
	static final boolean DEBUG = false;
	Thread updateDisplayThread;
	ListView videoEntryList;
	ArrayList<VideoEntry> videoEntries;
	/**
	 * The page load in flight, or null. getVideoEntries starts nothing while it is set, and a
	 * worker clears it only if it still points at that worker, so an older load cannot clear a
	 * newer one.
	 */
	Thread updateThread;
	/**
	 * Format code, as a string, mapped to its download URL. getVideoFormatInfo fills it on a
	 * worker thread, onCreateDialog(1) reads it on the UI thread, and it is cleared at the start
	 * of each fetch.
	 */
	Map<String, String> fmtUrl = new Hashtable<String, String>();
	String path;
	private final BroadcastReceiver receiver = new UpdateIntentReceiver();
	//video entry list item menu constants
	final static int MENU_WATCH_PHONE_HQ = 0;
	final static int  MENU_WATCH_ONLINE = 1;
	final static int MENU_DOWNLOAD = 2;
	final static int MENU_DOWNLOAD_3GP = 3;
	final static int MENU_PLAY_LOCAL = 4;
	final static int MENU_DELETE = 5;
	final static int MENU_CANCEL = 6;
	final static int MENU_DETAILS = 7;
	final static int MENU_DOWNLOAD_MP3 = 8;
	final static int MENU_PLAY_MP3 = 9;
	final static int MENU_DOWNLOAD_AAC = 10;
	final static int MENU_PLAY_AAC = 11;
	final static int MENU_SHARE_VIDEO = 12;
	//handler constants
	final static int ADD_ENTRIES = 10;
	final static int UPDATE_DISPLAY = 20;
	final static int REMOVE_FOOTER = 21;
	final static int LOAD_MORE_FAIL = 30;
	final static int UPDATE_THREAD_COMPLETED = 50;
	final static int DONE_GET_FORMAT = 60;
	final static int SHOW_DIALOG = 70;
	final static int GET_SUGGESTION = 80;
	final static int NEW_VERSION = 90;
	/**
	 * Backing list of newKeywordAdapter. The GET_SUGGESTION branch replaces its contents in place
	 * on the UI thread, so the adapter sees the new items without being rebuilt.
	 */
	ArrayList<String> suggestions=new ArrayList<String>();
	/**
	 * Builds the screen and its listeners, creates handler, sets the list adapter, starts and
	 * binds the download service, starts the refresh thread and the one-off version check, and
	 * checks external storage. handler is created before any thread that posts to it is started.
	 * Everything from the handler onward sits in one try block, so an exception there is printed
	 * and the steps after it are skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// The footer row, with a spinner and a line of text. It is inflated once and then added to
		// or removed from the list as page loads start and finish.
		more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more,null,false);
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// A WebView that is never placed in the layout. It loads a local asset page with scripts
		// enabled and exposes this activity to that page under the name jsInterface;
		// afterTextChanged sends every edit to the page's doBasicSearch function.
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginsEnabled(true);
		wv.addJavascriptInterface(this, "jsInterface");
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl("file:///android_asset/yt.html");
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			// An empty field shows an error dialog and starts nothing. Otherwise the keyword is
			// stored in the history table first, the history cursor is requeried so the dropdown
			// lists it, the soft keyboard is hidden and search() runs.
			@Override
			public void onClick(View v) {
				keyword = keywordInput.getText().toString();
				keywordInput.dismissDropDown();
				if (keyword != null && keyword.length() != 0) {
					keywordDbAdapter.insertKeywordEntry(keyword);
					if (keywordCursor != null)
						keywordCursor.requery();	
					keywordAdapter.notifyDataSetChanged();
					final View view = getCurrentFocus();
					if (view != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// close the soft input since we don't need it anymore
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					System.gc();
					search();
				}else {
					AlertDialog.Builder aDialog = new AlertDialog.Builder(YoutubeDownloaderActivity.this);
					aDialog.setTitle(getResources().getText(R.string.error));
					aDialog.setMessage(getResources().getText(R.string.inputKeyword));
					aDialog.setNeutralButton(getResources().getText(R.string.ok), null);
					aDialog.create().show();
				}
			}
		});
		// Assigned after the search button's listener is set; that listener reads keywordInput
		// only when clicked, by which time this field is filled.
		keywordInput = (AutoCompleteTextView) findViewById(R.id.keyword);
		keywordDbAdapter = new KeywordDbAdapter(this);
		keywordCursor = keywordDbAdapter.getAllKeywordEntries();
		// Two dropdown adapters share the input field: keywordAdapter lists stored history from
		// the keyword table, and newKeywordAdapter lists suggestions. A focus change switches to
		// history, and a GET_SUGGESTION message with items switches back to suggestions.
		keywordAdapter = new KeywordCursorAdapter(this, keywordCursor,true);
		newKeywordAdapter = new KeywordAdapter(this,android.R.layout.simple_dropdown_item_1line,suggestions);
		keywordInput.setAdapter(newKeywordAdapter);
		keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {		
				// The dropdown shows the keyword history until suggestions arrive. Threshold 0
				// lets it open with an empty field. It is shown on both gaining and losing focus.
				keywordInput.setAdapter(keywordAdapter);
				keywordInput.setThreshold(0);
				keywordInput.showDropDown();
				
			}
		});
		keywordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Runs after each edit, including one that empties the field. It calls doBasicSearch
			// in the hidden page and re-queries history for rows starting with the current text.
			// changeCursor closes the cursor it replaces, and keywordCursor is pointed at the new
			// one so that onDestroy closes the cursor still in use.
			@Override
			public void afterTextChanged(Editable s) {
				
				// escape the text so it stays inside the JavaScript string literal
				String escaped = s.toString().replace("\\", "\\\\").replace("\"", "\\\"");
				// With the escaping above, typing say "hi" loads javascript:doBasicSearch("say
				// \"hi\"").
				wv.loadUrl("javascript:doBasicSearch(\"" + escaped + "\")");
				 String prefix = keywordInput.getText().toString();
			        Cursor mCursor = keywordDbAdapter.getAllPrefixKeywordEntries(prefix);
			        keywordAdapter.changeCursor(mCursor);
			        keywordCursor = mCursor;
			        newKeywordAdapter.notifyDataSetChanged();
			}
		});
		keywordInput.clearFocus();

		videoEntryList = (ListView) findViewById(R.id.videoEntryList);
		// The footer is added before setAdapter, because older ListView versions need footers in
		// place before an adapter is set. It is removed again right after the adapter is set, so
		// the list starts with no footer.
		videoEntryList.addFooterView(more);
		videoEntryList.setVisibility(View.GONE);
		registerForContextMenu(videoEntryList);
		videoEntries = new ArrayList<VideoEntry>();
		try {
			// Created on the UI thread, so handleMessage runs there. Worker threads, the refresh
			// loop and the script bridge post messages here instead of touching views or
			// videoEntries themselves, and msg.what selects the branch.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					
					super.handleMessage(msg);
					// Appends a page of entries and drops the footer until the next load adds it
					// back. msg.arg2, the more-pages flag from updateList, is not read here;
					// onScroll decides from index and totalResults instead.
					if (msg.what == ADD_ENTRIES) {
						if (adapter != null) {
							if (msg.obj != null) {
								videoEntries.addAll(((ArrayList<VideoEntry>)msg.obj));
							}
							videoEntryList.removeFooterView(more);
							adapter.notifyDataSetChanged();
						}
					}else if (msg.what == UPDATE_DISPLAY) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}else if (msg.what == REMOVE_FOOTER) {
						ProgressBar loadingBar = (ProgressBar) more.findViewById(R.id.progressSmall);
						loadingBar.setVisibility(View.GONE);
					}else if (msg.what == LOAD_MORE_FAIL) {
						ProgressBar loadingBar = (ProgressBar) more.findViewById(R.id.progressSmall);
						loadingBar.setVisibility(View.GONE);
						TextView moreInfo = (TextView) more.findViewById(R.id.loadMore);
						moreInfo.setText(R.string.loadVideoFail);
					}else if (msg.what == UPDATE_THREAD_COMPLETED) {
						int num = 10;
						if (msg.arg2 + num > totalResults) {
							int remaining = totalResults - msg.arg2 + 1;
						} 
					}else if(msg.what == DONE_GET_FORMAT){
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}else if (msg.what == SHOW_DIALOG){
						showDialog(1);
					}else if(msg.what == GET_SUGGESTION){
						if (msg.arg1 == 1){//have an valid suggestions
							if (msg.obj != null){
								suggestions.clear();
								suggestions.addAll(((ArrayList<String>)msg.obj));
								keywordInput.setAdapter(newKeywordAdapter);
								newKeywordAdapter.notifyDataSetChanged();
							}
						}else//no valid suggestions
							keywordInput.dismissDropDown();
					}else if(msg.what == NEW_VERSION){
						AlertDialog.Builder aDialog = new AlertDialog.Builder(YoutubeDownloaderActivity.this);
						aDialog.setTitle(getResources().getText(R.string.versionUpdate));
						aDialog.setMessage((String) msg.obj);
						aDialog.setPositiveButton(getResources().getText(R.string.update), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionInfo.path)));
							}
						});
						aDialog.setNegativeButton(getResources().getText(R.string.cancel), null);
						aDialog.create().show();
					}
				}
			};
				adapter = new  LazyLoadVideoEntryAdapter(this, videoEntries);
			videoEntryList.setAdapter(adapter);
			videoEntryList.removeFooterView(more);
			videoEntryList.setOnScrollListener(new  AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				// Fires when the last visible row is the last row, footer included. A new page is
				// requested only if no load is running and its start stays within totalResults.
				// With totalResults 25, index 1 becomes 11 (11 ≤ 25), then 21 (21 ≤ 25); the page
				// at 21 shrinks numOfEntries to 5, and 21 + 5 = 26 > 25 stops further loads.
				// Before the first page totalResults is 0, so 1 + 10 > 0 blocks a load. The footer
				// is removed before it is added so it appears once.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
								if (updateThread == null && index + numOfEntries <= totalResults) {
									videoEntryList.removeFooterView(more);
									videoEntryList.addFooterView(more);
									index = index + numOfEntries;	
									ProgressBar loadingBar = (ProgressBar) more.findViewById(R.id.progressSmall);
									loadingBar.setVisibility(View.VISIBLE);
									TextView moreInfo = (TextView) more.findViewById(R.id.loadMore);
									moreInfo.setText(R.string.moreVideos);
									getVideoEntries(index, numOfEntries);
								}
					}
				}
			});
			videoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// A tap on a loaded row plays its saved file when the entry is in state 3, and
				// otherwise asks for a long press. A tap on the footer, whose position equals
				// videoEntries.size(), or any tap while the list is empty, retries the page at the
				// current index if the spinner is hidden, which is the case after a failure.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (videoEntries.size() > 0 ) {		
					if (position < videoEntries.size()) {
						entry = videoEntries.get(position);	
						if (dbAdapter == null){
							dbAdapter = new DbAdapter(YoutubeDownloaderActivity.this);
							dbAdapter.open();
						}
						// The file name comes from the database row for the video. The .mp4, .mp3
						// and .aac files in the app's media folder are tried in that order, and
						// the first that exists is played. If the row or all three files are
						// missing, nothing happens.
						if (entry.state == 3) {
							Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);
							if (cursor.moveToFirst()) {
								String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
								cursor.close();
								String mediaFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp4";
								String thumbnailFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
								String otherFormatFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
								File file = new File(mediaFile);	
								File mp3File = new File(thumbnailFile);
								File aacFile = new File(otherFormatFile);
								if (file.exists()){
									Intent intent;
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(YoutubeDownloaderActivity.this);
									// With the is_default_player_enabled setting on, the file goes
									// to whichever app handles video/mp4; otherwise it opens in
									// PlayerActivity in Normal mode.
									if(settings.getBoolean("is_default_player_enabled", false)){
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), "video/mp4");
									}else{
										intent = new Intent(YoutubeDownloaderActivity.this, PlayerActivity.class);
										intent.putExtra("path", mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId", entry.videoId);
									}

									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}else if(mp3File.exists()){
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}else if(aacFile.exists()){
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);

								}							
							}else {
								cursor.close();
							}
						}else {
							Toast.makeText(YoutubeDownloaderActivity.this, getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
						}
					}else {
						ProgressBar loadingBar = (ProgressBar) more.findViewById(R.id.progressSmall);
						if (loadingBar.getVisibility() == View.GONE) {
							loadingBar.setVisibility(View.VISIBLE);
							getVideoEntries(index, numOfEntries);
							TextView moreInfo = (TextView) more.findViewById(R.id.loadMore);
							moreInfo.setText(R.string.moreVideos);
						}
					}
				}else {
					ProgressBar loadingBar = (ProgressBar) more.findViewById(R.id.progressSmall);
					if (loadingBar.getVisibility() == View.GONE) {
						loadingBar.setVisibility(View.VISIBLE);
						getVideoEntries(index, numOfEntries);
						TextView moreInfo = (TextView) more.findViewById(R.id.loadMore);
						moreInfo.setText(R.string.moreVideos);
					}
				}
							
				}
			});
	        size = videoEntries.size();
	        // The static helper may already be open from another instance, so it is opened here
	        // only if it is null.
	        if (dbAdapter == null){
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			
			// Service 
			mConnection = new ServiceConnection() {

				public void onServiceConnected(ComponentName className,
						IBinder service) {
					// This is called when the connection with the service has been
					// established, giving us the object we can use to
					// interact with the service.  Because we have bound to a explicit
					// service that we know is running in our own process, we can
					// cast its IBinder to a concrete class and directly access it.
					serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder)service).getService();
				}

				public void onServiceDisconnected(ComponentName className) {
					// This is called when the connection with the service has been
					// unexpectedly disconnected -- that is, its process crashed.
					// Because it is running in our same process, we should never
					// see this happen.
					serviceBinder = null;

				}
			};


			// Start the service using startService
			Intent intent = new Intent(YoutubeDownloaderActivity.this, DownloadVideoService.class);
			startService(intent);

			// Establish a connection with the service.  We use an explicit
			// class name because we want a specific service implementation that
			// we know will be running in our own process (and thus won't be
			// supporting component replacement by other applications).
			Intent bindIntent = new Intent(YoutubeDownloaderActivity.this,
					DownloadVideoService.class);
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

			updateDisplayThread= new Thread(YoutubeDownloaderActivity.this);
			updateDisplayThread .start();

			// The version check runs once a process, off the UI thread.
			if (!isVersionChecked) {
				isVersionChecked = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						checkVersion();
					}
				}).start();
			}

			// Without mounted external storage the user can only close the activity. With it, the
			// media folder is created if absent; mkdir makes only that one level under the storage
			// root.
			if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			{	
				AlertDialog.Builder alert=new AlertDialog.Builder(YoutubeDownloaderActivity.this);					
				alert.setTitle(getResources().getText(R.string.error));
				alert.setMessage(getResources().getText(R.string.plsInsertMemoryCard));
				alert.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						YoutubeDownloaderActivity.this.finish();
					}
				});
				alert.create().show();
			}else {
				File file = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/");
				if (!file.exists()) {
					file.mkdir();
					Toast.makeText(this, getResources().getText(R.string.createNewRootFolder), Toast.LENGTH_LONG).show();	
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Public so that scripts in the hidden page can call it through jsInterface. Such calls do not
	 * arrive on the UI thread, which is why the result goes out as a message. "cat@cat video@cats"
	 * gives three suggestions, and an empty string gives arg1 0. The length check is needed
	 * because splitting "" yields one empty element; trailing empty parts are dropped, so "a@b@"
	 * yields two.
	 */
	public void getYouTubeSuggestionResult(String result){
		ArrayList<String> temp=new ArrayList<String>();
		String[] suggest = result.split("@");
		Message msg=new Message();
		if (result.length()>0){
				  for (int i=0;i<suggest.length;i++)
					temp.add(suggest[i]);
				msg.what=GET_SUGGESTION;
				msg.arg1=1;
				msg.obj = temp;
				handler.sendMessage(msg);
		}else{
				msg.what=GET_SUGGESTION;
				msg.arg1=0;
				handler.sendMessage(msg);
				
		} 
		
	}
	/**
	 * Public, so page scripts can reach it too; it writes a debug line under the tag string "TAG".
	 */
	public void log(String log){
		Log.d("TAG","log = "+log);
	}
	

	/**
	 * Starts a new search. It resets paging to index 1, page size 10 and totalResults 0, and
	 * interrupts the threads held in threadPool. A page load of the previous search that is still
	 * running is let go, and posts nothing. The footer is added back, once, before the first page
	 * request. URLEncoder.encode turns spaces into '+', so "cat video" becomes "cat+video".
	 */
	private void search() {
		onContentChanged();
		encodedKeyword = URLEncoder.encode(keyword);
		videoEntries.clear();
		videoEntryList.setVisibility(View.VISIBLE);
		index = 1; 
		numOfEntries = 10;
		totalResults = 0;
		Enumeration<Thread> threads = threadPool.elements();
		while (threads.hasMoreElements()) {
			Thread t = threads.nextElement();
			t.interrupt();
			threadPool.remove(t);
		}
		// getVideoEntries starts a thread only while this field is null, so clearing it lets the
		// first page of the new search start at once. A load still running from the old search
		// later finds that it is no longer the thread held in this field.
		updateThread = null;
		videoEntryList.removeFooterView(more);
		videoEntryList.addFooterView(more);
		getVideoEntries(index, numOfEntries);	
	}




	/**
	 * Releases the image cache, the history cursor, the keyword database and the service binding;
	 * the service itself keeps running because it was started. Setting isFg to false ends the
	 * refresh loop. The static dbAdapter is left open for other instances.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter.mLoader != null)
			adapter.mLoader.clearCache();
		if (keywordCursor != null) {
			keywordCursor.close();
			keywordCursor = null;
		}
		if (keywordDbAdapter != null) {
			keywordDbAdapter.close();
			keywordDbAdapter = null;
		}
		if (mConnection != null) {		
			unbindService(mConnection);
			mConnection = null;
		}	
		isFg = false;

	}


	/**
	 * Opens a new shared database helper if the field was cleared.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (dbAdapter == null){
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		  isFg=false;
	}



	/**
	 * Sets isFg before starting the refresh thread, so its loop runs. A new thread is started only
	 * when the previous one has ended and cleared updateDisplayThread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isFg=true;
		if ( updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}
		if (dbAdapter == null){
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}

		isFg = true;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Refresh loop for download progress: every 500 ms it posts UPDATE_DISPLAY, which calls
	 * notifyDataSetChanged. After onPause clears isFg, the loop ends within one sleep, possibly
	 * posting one last message, and clears the field so onResume can start another. An interrupt
	 * during the sleep is swallowed and the loop goes on.
	 */
	public void run(){
		while (isFg) {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.what = UPDATE_DISPLAY;
				handler.sendMessage(msg);

			} catch (Exception e) {

			}
		}
		updateDisplayThread=null;
	}
	/**
	 * Builds the long-press menu from the entry's state, the network and the files on disk; a long
	 * press on the footer adds nothing. For state 3 the watch items are left out. When the
	 * database has a row for the video, play items appear only for files that exist, plus Delete.
	 * Without a row, a state above 0 other than 3 offers Cancel, and otherwise the three download
	 * items appear once the thumbnail has loaded. Share and Details are always added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.position < videoEntries.size()) {
			entry = videoEntries.get(info.position);
			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(new BitmapDrawable(adapter.getBitmap(info.position)));
			Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ntInfo = connManager.getActiveNetworkInfo();
	        if (entry.state != 3) {
				menu.add(0, MENU_WATCH_PHONE_HQ, 0, getResources().getText(R.string.onlineHQView));
			}
			// Online watching needs an active network of type 0 and a streaming URL.
			if (ntInfo != null && ntInfo.getType() == 0 && entry.streamingUrl != null && entry.state != 3) {
				menu.add(0, MENU_WATCH_ONLINE, 0, getResources().getText(R.string.onlineView));
			}
			if (cursor.moveToFirst()) {
				String extension = cursor.getString(cursor.getColumnIndex("extension"));
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String path =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
				File file = new File(path);
				if (file.exists()) {
					menu.add(0, MENU_PLAY_LOCAL, 0, getResources().getText(R.string.playLocal));
				}
				path =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
				File mp3File = new File(path);
				if (mp3File.exists()) {
					menu.add(0, MENU_PLAY_MP3, 0, getResources().getText(R.string.playMp3));
				}
				path =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
				File aacFile = new File(path);
				if (aacFile.exists()) {
					menu.add(0, MENU_PLAY_AAC, 0, getResources().getText(R.string.playAac));
				}
				menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.delete));
			}else {
				if (entry.state > 0 && entry.state != 3) {
					menu.add(0, MENU_CANCEL, 0, getResources().getText(R.string.cancelDownload));
				}else {
					// The download actions copy this bitmap into entry.thumbnail, so they are
					// offered only once it has loaded. Offering them also resets the entry's state
					// and downloaded bytes to 0.
					if (adapter.getBitmap(info.position) != null ) {
						menu.add(0, MENU_DOWNLOAD, 0, getResources().getText(R.string.downloadAsVideo));
						menu.add(0, MENU_DOWNLOAD_MP3, 0, getResources().getText(R.string.downloadAsMp3));
						menu.add(0, MENU_DOWNLOAD_AAC, 0, getResources().getText(R.string.downloadAsAac));
						entry.downloadedBytes = 0;
						entry.state = 0;
					}
					
				}
			}
			cursor.close();
			menu.add(0, MENU_SHARE_VIDEO, 0, getResources().getText(R.string.share));
			menu.add(0, MENU_DETAILS, 0, getResources().getText(R.string.details));
		}
		
	}
	/**
	 * Acts on the item chosen from the menu built above, using the entry at the menu's position,
	 * and returns the superclass's result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		entry = videoEntries.get(info.position);
		@SuppressWarnings("unused")
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		switch (itemId) {
		// HQ mode plays entry.contentUrl in PlayerActivity; the online item below uses
		// streamingUrl in Normal mode.
		case MENU_WATCH_PHONE_HQ:
			Intent intent = new Intent(YoutubeDownloaderActivity.this,PlayerActivity.class);
			intent.putExtra("mode", "HQ");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.contentUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			break;
		case MENU_WATCH_ONLINE:
			Intent intent1 = new Intent(YoutubeDownloaderActivity.this,PlayerActivity.class);
			intent1.putExtra("mode", "Normal");
			intent1.putExtra("videoId", entry.videoId);
			intent1.putExtra("path", entry.streamingUrl);
			intent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent1);
			break;
		// With the is_check_format setting off, the download starts at once with format code 18
		// and no URL. With it on, a cancellable progress dialog is shown, and cancelling it
		// finishes the activity. A worker then fetches the format list, and the handler closes the
		// dialog and shows the choices from onCreateDialog(1).
		case MENU_DOWNLOAD:
			entry.thumbnail = adapter.getBitmap(info.position);
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			if(!settings.getBoolean("is_check_format", false)){
				serviceBinder.startNewDownloadThread(entry,DownloadVideoService.TYPE_VIDEO,18,null);
			}else{
				progressDialog = ProgressDialog.show(YoutubeDownloaderActivity.this, null, getResources().getText(R.string.searching), true, true, 
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								YoutubeDownloaderActivity.this.finish();
							}
						});
						new Thread(new Runnable() {
							@Override
							public void run() {
								getVideoFormatInfo(entry.contentUrl);
							}
						}).start();
		}			break;
		// Audio downloads use the same service call with their own type and code: 5 for MP3 and 34
		// for AAC.
		case MENU_DOWNLOAD_MP3:
			entry.thumbnail = adapter.getBitmap(info.position);
			serviceBinder.startNewDownloadThread(entry,DownloadVideoService.TYPE_MP3,5,null);
			break;
		case MENU_DOWNLOAD_AAC:
			entry.thumbnail = adapter.getBitmap(info.position);
			serviceBinder.startNewDownloadThread(entry,DownloadVideoService.TYPE_AAC,34,null);
			break;
		case MENU_DOWNLOAD_3GP:
			new Thread(new Runnable() {
				@Override
				public void run() {
					entry.videoExtensionName = ".3gp";
				}
			}).start();
			break;
		// The path joins the row's fileName and extension columns, the same path the menu checked
		// before it offered this item.
		case MENU_PLAY_LOCAL:
			if (dbAdapter == null){
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String mediaFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + cursor.getString(cursor.getColumnIndex("extension"));	
				Intent intent2;
				settings = PreferenceManager.getDefaultSharedPreferences(this);
				if(settings.getBoolean("is_default_player_enabled", false)){
					intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setDataAndType(Uri.fromFile(new File(mediaFile)), "video/mp4");
				}else{
					intent2 = new Intent(this, PlayerActivity.class);
					intent2.putExtra("path", mediaFile);
					intent2.putExtra("videoId", entry.videoId);
					intent2.putExtra("mode", "Normal");
				}

				intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent2);
			}
			cursor.close();
			break;
		// Deletes every file kept for the entry: the video (fileName plus
		// entry.videoExtensionName), the MP3 and AAC with their media-store rows and album art,
		// and the .jpg. It then removes the database rows and the media-store video row tagged
		// with the video id, resets the entry and repaints. A failure in the media-store cleanup
		// is printed, and deletion carries on.
		case MENU_DELETE:
			if (dbAdapter == null){
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				File file = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + entry.videoExtensionName);
				if (file.exists()) {
					file.delete();
				}
				File mp3File = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3");
				if (mp3File.exists()) {
					mp3File.delete();
					try {
						// The audio row is found by its file path in the DATA column. Its album
						// art row is deleted by album id, then the audio row by its own id.
						Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[] { mp3File.getAbsolutePath() },null);
						if (c.moveToFirst()) {	 
							long id = c.getLong (c.getColumnIndex(MediaStore.Audio.Media._ID));
							long albumId = c.getLong (c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
							Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart"); 
							Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
							getContentResolver().delete(uri, null, null); 
							getContentResolver().delete(
							ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id) , null , null );
 
						}
						c.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				File aacFile = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac");
				if (aacFile.exists()) {
					aacFile.delete();
					try {
						Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[] { aacFile.getAbsolutePath() },null);
						if (c.moveToFirst()) {	 
							long id = c.getLong (c.getColumnIndex(MediaStore.Audio.Media._ID));
							long albumId = c.getLong (c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
							Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart"); 
							Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
							getContentResolver().delete(uri, null, null); 
							getContentResolver().delete(
							ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,id) , null , null );
 
						}
						c.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				File jpgFile = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg");
				if (jpgFile.exists()) {
					jpgFile.delete();
				}
				dbAdapter.removeVideoEntry(entry.videoId);
				dbAdapter.removePlayDetailListEntriesByVideoId(entry.videoId);
				getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "tags = '" + entry.videoId + "'", null);
				entry.state = 0;
				entry.downloadedBytes = entry.mediaLen = 0;
				Message msg = new Message();
				msg.what = UPDATE_DISPLAY;
				handler.sendMessage(msg);
				Toast.makeText(this, getResources().getText(R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();
			}
			cursor.close();
			break;
		// The service drops the entry's download thread, and the entry's counters are reset here
		// so the row no longer shows it as downloading.
		case MENU_CANCEL:
			serviceBinder.removeDownloadThread(entry);
			entry.state = 0;
			entry.downloadedBytes = entry.mediaLen = 0;
			Toast.makeText(this, getResources().getText(R.string.downloadHasBeenCancelled), Toast.LENGTH_SHORT).show();
			break;
		case MENU_DETAILS:
			AlertDialog.Builder aDialog = new AlertDialog.Builder(YoutubeDownloaderActivity.this);
			aDialog.setTitle(entry.title);
			aDialog.setIcon(new BitmapDrawable(adapter.getBitmap(info.position)));
			aDialog.setMessage(entry.description);
			aDialog.setNeutralButton(getResources().getText(R.string.ok),new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			aDialog.create().show();
			break;
		// MP3 and AAC files always open in the app registered for their MIME type, never in
		// PlayerActivity.
		case MENU_PLAY_MP3:
			if (dbAdapter == null){
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String mediaFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
				Intent mp3Intent = new Intent(Intent.ACTION_VIEW);
				mp3Intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/mp3");
				mp3Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(mp3Intent);
			}
			cursor.close();
			break;
		case MENU_PLAY_AAC:
			if (dbAdapter == null){
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String mediaFile =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
				Intent mp3Intent = new Intent(Intent.ACTION_VIEW);
				mp3Intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/aac");
				mp3Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(mp3Intent);
			}
			cursor.close();
			break;
		case MENU_SHARE_VIDEO:
			share();
			break;
		}

		return super.onContextItemSelected(item);
	}
	/**
	 * Renders the drawable at its intrinsic size into a new bitmap. A drawable that is not opaque
	 * gets ARGB_8888 to keep its alpha, and an opaque one gets RGB_565 at 2 bytes a pixel, so 120
	 * by 90 takes 21,600 bytes instead of 43,200. A drawable with no intrinsic size reports -1,
	 * and createBitmap then throws.
	 */
	Bitmap drawableToBitmap (Drawable drawable) {
		
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}


	/**
	 * Dialog 1 lists the formats in fmtUrl, labelled by Utility.fmt2String. The keys array is
	 * captured so the tapped index maps back to the same key even if fmtUrl changes later, and the
	 * choice starts a video download with that code and URL. The dismiss listener calls
	 * removeDialog(1), so the next showDialog(1) builds a new list instead of reusing a cached
	 * dialog. An empty map gives a dialog with no items, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {		
		case 1:
			int size = fmtUrl.size();
			final Object [] keys = fmtUrl.keySet().toArray();
			final CharSequence[] items = new CharSequence[size];
			for (int i = 0; i < size; i++) {
				String fmt = (String) keys[i];
				items[i] = Utility.fmt2String(Integer.parseInt(fmt));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.downloadableFormats));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
					String fmt = (String) keys[item];
			    	String contentUrl = fmtUrl.get(fmt);
			    	serviceBinder.startNewDownloadThread(entry,DownloadVideoService.TYPE_VIDEO,Integer.parseInt(fmt),contentUrl);
			        dialog.dismiss();
			    }
			});
			dialog = builder.create();
			dialog.setOnDismissListener(new
					DialogInterface.OnDismissListener(){
				    @Override
				    public void onDismiss(DialogInterface dialog){
				        removeDialog(1);
				    }

				});	
			break;
		default:
			break;
		}
		return dialog;
	}
	/**
	 * Runs on a worker thread. It appends &nomobile=1 to the page URL and reads at most
	 * DownloadThread.MAX_PAGE_SIZE bytes into one buffer, stopping early at end of stream;
	 * anything past the buffer is ignored. A read error disconnects and posts only
	 * DONE_GET_FORMAT. Success posts DONE_GET_FORMAT and then SHOW_DIALOG, while any other
	 * exception, such as a missing marker, posts only DONE_GET_FORMAT.
	 */
	private void getVideoFormatInfo(String videoUrl){
		fmtUrl.clear();
		String videoUrlForStream = "";
		try {
			videoUrlForStream = videoUrl + "&nomobile=1";
			int read = 0, bufSize = DownloadThread.MAX_PAGE_SIZE;
			URL url = new URL(videoUrlForStream);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			InputStream inputStream = httpUrlConnection.getInputStream();
			byte[] buf = new byte[bufSize];
			// The loop keeps reading until the buffer is full, because a single read may return
			// fewer bytes than asked.
			for (; read < bufSize;) {
				try {
					int temp = inputStream.read(buf, read, bufSize - read);
					if (temp != -1) {
						read += temp;
					} else
						break;
				} catch (IOException e) {
					e.printStackTrace();
					httpUrlConnection.disconnect();
					this.handler.sendEmptyMessage(DONE_GET_FORMAT);
					return ;
				}
			}
			inputStream.close();
			httpUrlConnection.disconnect();			
			String xmlContent = new String(buf, 0, read, "UTF-8");
			// The text after DownloadThread.formatMapKey, up to the next double quote, is taken as
			// a comma-separated list. If the marker or the closing quote is absent, substring
			// throws and the outer catch skips the dialog.
			int subStrStart = xmlContent.indexOf(DownloadThread.formatMapKey);
			String subXmlContent = xmlContent.substring(subStrStart + DownloadThread.formatMapKey.length());
			int subStrEnd = subXmlContent.indexOf("\"");
			subXmlContent = subXmlContent.substring(0,subStrEnd);
			String [] temp = subXmlContent.split(",");				
			String format = null, downloadUrl = null;
			// Each comma-separated item gives one format: the text after "itag=" is the code, and
			// the whole item minus "url=" is the URL. An item without "itag=" makes tt[1] throw,
			// which ends the parse in the outer catch. Only codes 18, 22 and 37 are kept.
			for (int i = 0; i < temp.length; i++) {
				String [] tt = temp[i].split("itag=");
				format = tt[1];
				downloadUrl = temp[i].replace("url=", "");
				if (format.equals("18") || format.equals("22") || format.equals("37")) {
					downloadUrl = downloadUrl.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%22", "\"");
					downloadUrl = downloadUrl.replace("%3B", ";").replace("%2B","+").replace("%2C", ",").replace("\\u0026",",").replace("%252C", ",");
					int indexComma = downloadUrl.indexOf(",quality=");
					if (indexComma != -1)
						downloadUrl = downloadUrl.substring(0,indexComma);
					fmtUrl.put(format, downloadUrl);				
				}
			}						
			this.handler.sendEmptyMessage(DONE_GET_FORMAT);
			this.handler.sendEmptyMessage(SHOW_DIALOG);
			return ;
		} catch (Exception ex) {
		}
		this.handler.sendEmptyMessage(DONE_GET_FORMAT);
	}
	/**
	 * Starts a page load unless one is already running, in which case the call does nothing. The
	 * URL takes encodedKeyword, the search_time setting (default all_time), startIndex, and the
	 * numOfEntries field as max-results. For "cat video" at index 11 it carries
	 * q=cat+video&time=all_time&start-index=11&max-results=10.
	 */
	private void getVideoEntries(final int startIndex, final int maxResults) {
		if (updateThread == null) {
			updateThread = new Thread(new Runnable() {

				@Override
				public void run() {
					String keywordTime = "all_time";
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(YoutubeDownloaderActivity.this);
					keywordTime = settings.getString("search_time", "all_time");
					String keywordUrl = "http://gdata.youtube.com/feeds/mobile/videos?q=" + encodedKeyword + "&time=" + keywordTime +
					"&start-index=" + startIndex + "&max-results=" + numOfEntries + "&safeSearch=none&v=2";
					try {
						URL url = new URL(keywordUrl);
						HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
						if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = httpUrlConnection.getInputStream();	
							SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
							XMLReader reader = parser.getXMLReader();
							reader.setFeature("http://xml.org/sax/features/namespaces", true);
							VideoFeedHandler xmlHandler = new VideoFeedHandler();
							reader.setContentHandler(xmlHandler);
							reader.parse(new InputSource(inputStream));
							inputStream.close();							
							// A load that a new search has let go returns without posting its
							// page or UPDATE_THREAD_COMPLETED.
							if (updateThread == Thread.currentThread()) {
									totalResults = xmlHandler.totalResults;
									boolean hasMoreEntries  = true;
									// On the last page, numOfEntries shrinks to the rows left and
									// hasMoreEntries becomes false. With totalResults 25 and index
									// 21, 21 + 10 > 25, so numOfEntries becomes 25 - 21 + 1 = 5.
									// The smaller size stays until search() sets 10 again.
									if (index + numOfEntries > totalResults) {
										numOfEntries = totalResults - index + 1;
										hasMoreEntries  = false;
									}
									updateList(xmlHandler.getVideoEntries(), hasMoreEntries);
							}else {
								return;
							}
						}else{
							loadVideoFail();
						}

						httpUrlConnection.disconnect();	
						// Cleared only when this thread is still the current load, so a load left
						// behind by a newer search cannot clear that search's thread.
						if (updateThread == Thread.currentThread()) updateThread = null;
						Message msg = new Message();
						msg.what = UPDATE_THREAD_COMPLETED;
						msg.arg2 = startIndex;
						handler.sendMessage(msg);
					} catch (Exception e) {
						loadVideoFail();
						if (updateThread == Thread.currentThread()) updateThread = null;
					}
				}
			});
			updateThread.start();
		}
	}
	/**
	 * Reads the version-check XML into newVersionInfo. A version code above the installed one
	 * posts NEW_VERSION with the dialog's text; a failed fetch or parse posts nothing.
	 */
	private void checkVersion() {
		try {
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(versionUrl).openConnection();
			InputStream inputStream = httpUrlConnection.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			VersionCheckHandler versionHandler = new VersionCheckHandler();
			reader.setContentHandler(versionHandler);
			reader.parse(new InputSource(inputStream));
			inputStream.close();
			httpUrlConnection.disconnect();
			// Kept in a field because the update button in the NEW_VERSION dialog reads its path
			// later. The dialog appears only when the fetched versionCode is above the installed
			// one.
			newVersionInfo = versionHandler.getNewVersionInfo();
			PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (newVersionInfo.versionCode > current.versionCode) {
				Message msg = new Message();
				msg.what = NEW_VERSION;
				msg.obj = getResources().getText(R.string.currentVersion) + " " + current.versionName + "\n"
						+ getResources().getText(R.string.newVersion) + " " + newVersionInfo.versionName + "\n"
						+ getResources().getText(R.string.description) + " " + newVersionInfo.description;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Posts LOAD_MORE_FAIL so the handler shows the failure in the footer on the UI thread.
	 */
	private void loadVideoFail(){
		Message msg = new Message();
		msg.what = LOAD_MORE_FAIL;
		handler.sendMessage(msg);
	}

	/**
	 * Hands the parsed page to the UI thread as msg.obj, where it is appended to videoEntries;
	 * arg2 is 1 when more pages remain and 0 otherwise.
	 */
	private void updateList(List<VideoEntry> list, boolean isMore) {
		Message msg = new Message();
		msg.what = ADD_ENTRIES;
		msg.arg2 = isMore ? 1 : 0;
		msg.obj = list;
		handler.sendMessage(msg);
	}
	/**
	 * The item ids are the cases handled in onOptionsItemSelected. Items appear in the order they
	 * are added, so Channel comes before Play list and Settings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0,getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 1, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 2, 0,getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 6, 0,getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 4, 0,getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0, 3, 0,getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}
	/**
	 * Today, Channel and Play list finish this activity after starting the next one. Downloaded,
	 * Downloading and Settings open on top of it, so back returns here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		switch (itemId) {
		case 0:
				Intent vIntent = new Intent(this, HotVideoListActivity.class);
				startActivity(vIntent);
				this.finish();
			break;
		case 1:		
				Intent intent = new Intent(this, DownloadedVideoListActivity.class);
				startActivity(intent);
			break;
		case 2:
				Intent downloadIntent = new Intent(this, DownloadingVideoListActivity.class);
				startActivity(downloadIntent);
			break;
		case 3:
			
				Intent sIntent = new Intent(this, SettingsActivity.class);
				startActivity(sIntent);
				
				
			break;
		case 4:
			Intent playList = new Intent(this, PlayListActivity.class);
			startActivity(playList);
			this.finish();
			break;
		case 5:
			View view = LayoutInflater.from(this).inflate(R.layout.about_garrazo, null);
			aDialog.setTitle(getResources().getText(R.string.aboutGarrazo));
			aDialog.setView(view);
			aDialog.setInverseBackgroundForced(true);
			aDialog.create().show();
			break;
		case 6:
				Intent cIntent = new Intent(this, ChannelVideoListActivity.class);
				startActivity(cIntent);
				this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * The back key is always consumed and asks for confirmation. Yes stops the download service
	 * only if it has no download threads, so running downloads go on after this activity closes.
	 * Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setTitle(getResources().getText(R.string.confirmation));
			aDialog.setMessage(getResources().getText(R.string.exit));
			aDialog.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {				
					List<DownloadThread> downloadThreads = serviceBinder.getAllDownloadThreads();
					if (downloadThreads.size() == 0) {
						stopService(new Intent(
								YoutubeDownloaderActivity.this, DownloadVideoService.class));
					}
					YoutubeDownloaderActivity.this.finish();
				}
			});
			aDialog.setNegativeButton(getResources().getText(R.string.no), null);
			aDialog.create().show();
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}
	
	 /**
	  * Restores the saved session first. With a valid session the post goes out at once; otherwise
	  * the login dialog runs, and LoginDialogListener posts on success.
	  */
	 public void share() {
         Utility.restoreCredentials(this, facebook);     
         if (!facebook.isSessionValid()) {
             loginAndPostToWall();
         } else {
             postToWall();
         }
     }

     public void loginAndPostToWall() {
         facebook.
         authorize(this, Utility.PERMISSIONS, Facebook.FORCE_DIALOG_AUTH,new LoginDialogListener());
     }

     /**
      * Posts the current entry's contentUrl to the user's feed, with an action link whose name is
      * the localized "get" string. AsyncFacebookRunner runs the request off the UI thread, so
      * WallPostRequestListener's callbacks use showToast.
      */
     public void postToWall() {      
         Bundle parameters = new Bundle();
         parameters.putString("actions", "{\"name\": \"" + getResources().getString(R.string.get) + "\","
         + "\"link\": \"http://apps.example/listing/clip-saver\"}");
         parameters.putString("link", entry.contentUrl);
         AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
 		mAsyncRunner.request("me/feed",parameters, "POST", new WallPostRequestListener(), null);
     }
     
     class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {
         /**
          * A response starting with a quote, or one whose parsing throws JSONException or
          * FacebookError, shows the failure toast; only a response that parses without error shows
          * success.
          */
         @Override
         public void onComplete(String response, Object state) {  
         	if (!response.startsWith("\"")) {
				try {
					Util.parseJson(response);
					showToast(getResources().getText(R.string.successful).toString());
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FacebookError e) {
					e.printStackTrace();
				}
			}
         	showToast(getResources().getText(R.string.failed).toString());
         }
         @Override
 		public void onFacebookError(FacebookError e, final Object state) {
 			showToast(getResources().getText(R.string.failed).toString());	
 			e.printStackTrace();
 		}
 		@Override
 		public void onFileNotFoundException(FileNotFoundException e,
 				final Object state) {
 			showToast(getResources().getText(R.string.failed).toString());
 			e.printStackTrace();
 		}
 		@Override
 		public void onIOException(IOException e, Object state) {
 			showToast(getResources().getText(R.string.failed).toString());
 			e.printStackTrace();
 		}
 		@Override
 		public void onMalformedURLException(MalformedURLException e,
 				final Object state) {
 			showToast(getResources().getText(R.string.failed).toString());
 			e.printStackTrace();
 		}
     }

     /**
      * Request callbacks may run on the request worker thread, so the toast is shown from the UI
      * thread.
      */
     private void showToast(final String message) {
         runOnUiThread(new Runnable() {
             public void run() {
                 Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
                         .show();
             }
         });
     }
     /**
      * Login success saves the credentials and posts. An error, a Facebook failure or a cancel
      * each show a failure toast and finish the activity.
      */
     class LoginDialogListener implements Facebook.DialogListener {
         @Override
         public void onComplete(Bundle values) {
             Utility.saveCredentials(YoutubeDownloaderActivity.this, facebook);
             postToWall();
         }

         @Override
         public void onFacebookError(FacebookError e) {
        	 showToast(getResources().getText(R.string.failed).toString());
        	 YoutubeDownloaderActivity.this.finish();
         }

         @Override
         public void onError(DialogError e) {
        	 showToast(getResources().getText(R.string.failed).toString());
        	 YoutubeDownloaderActivity.this.finish();
         }

         @Override
         public void onCancel() {
    			showToast(getResources().getText(R.string.failed).toString());
    			YoutubeDownloaderActivity.this.finish();
         }
     }
    /**
     * Any broadcast it receives triggers a list repaint through handler, as the refresh loop does.
     */
    private class UpdateIntentReceiver extends BroadcastReceiver{  
    	@Override
		public void onReceive(Context arg0, Intent arg1) {
    		Message msg = new Message();
			msg.what = UPDATE_DISPLAY;
			handler.sendMessage(msg);
		}
	  } 
    /**
     * Dropdown adapter over the keyword history cursor, with one simple_dropdown_item_1line row
     * per record showing its keyword column. The autoRequery argument is not passed on; the
     * superclass always gets true.
     */
    class KeywordCursorAdapter extends CursorAdapter {

		Context context;

		public KeywordCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, true);
			this.context = context;

		}

		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			TextView keywordView = (TextView) view.findViewById(android.R.id.text1);
			String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
			keywordView.setText(keyword);
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			
			return view;
		}


		/**
		 * The text placed into the input field when a history row is picked.
		 */
		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex("keyword"));
		}
		
	}
    /**
     * Suggestion dropdown adapter. entries is the same list object the activity fills as
     * suggestions, so changes there show after notifyDataSetChanged. getView inflates a fresh row
     * each time and leaves the text blank for a position past the end.
     */
    class KeywordAdapter extends ArrayAdapter<String>{
		List<String> entries = new ArrayList<String>(); 
        
		Context context;

        public KeywordAdapter(Context context, int textViewResourceId, ArrayList<String> entries){
                super(context, textViewResourceId,entries);
                this.context = context;    
                this.entries=entries;
        }
        public void setEntries(List<String> entries){
			synchronized (this) {
				this.entries = entries;
			}
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
                TextView keywordView = (TextView) view.findViewById(android.R.id.text1);
    			synchronized (this) {
    			       if (entries.size() > 0 && position < entries.size()) {
    					      keywordView.setText(entries.get(position));
    				       }
    			}
	            return view;
        }
        /**
         * The filter does no matching: any non-null constraint returns the whole list, so all
         * current suggestions stay shown whatever is typed. A null constraint or an empty list
         * yields count 0, and publishResults then calls notifyDataSetInvalidated instead of
         * notifyDataSetChanged.
         */
        @Override
		public Filter getFilter() {
		       Filter myFilter = new Filter() {
		    	   @Override 
			    	protected FilterResults performFiltering(CharSequence constraint) {
							FilterResults filterResults = new FilterResults();
							if (constraint != null) {
								filterResults.values = entries;
								filterResults.count = entries.size();
							}
							return filterResults;
		    	}
		    	    @Override
		    	protected void publishResults(CharSequence constraint, FilterResults results) {
		    		if (results != null && results.count > 0) {
		    			notifyDataSetChanged();
		    		}else {
		        		notifyDataSetInvalidated();
					}
		        	
		    	}
		       };
		       return myFilter;
		 }
    }
}
