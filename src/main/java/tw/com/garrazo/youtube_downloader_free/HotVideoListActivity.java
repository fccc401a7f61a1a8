/*
 * Shows popular videos in two tabs, a country feed and an all-region feed, and pages each in ten
 * at a time. Each page is fetched over HTTP on a worker thread and parsed with SAX into VideoEntry
 * objects. The entries reach the UI thread through a Handler that switches on message codes, and
 * only the UI thread appends them to the per-tab lists. While the activity is in the foreground,
 * its run loop posts a refresh every 500 ms so the adapters redraw download progress. Context menu
 * actions play local files, delete them, start or cancel downloads through a bound
 * DownloadVideoService, and share through Facebook. Shared state includes mode (0 local, 1 all),
 * the per-tab start indexes, totalResults, numOfEntries and updateThread, which allows one fetch
 * at a time.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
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
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HotVideoListActivity extends TabActivity implements Runnable {

	static final boolean DEBUG = false;

	String pageUrl = "http://youtube.com/get_video?video_id=";
	String formatUrl = "&fmt=";

	/**
	 * Filled by initLocale from the "current_local_hot_locale" preference.
	 */
	String currentLocale;
	/**
	 * Country codes for which initLocale accepts the device country as the local feed region; any
	 * other country falls back to "US".
	 */
	String[] locales;
	/**
	 * Page size sent as the feed's max-results. The scroll checks also use it to decide whether
	 * another page fits, and it is shrunk to the remaining count once the last page is reached.
	 */
	int numOfEntries = 10;

	/**
	 * Footer rows holding a small spinner and a "load more" text. They are inflated once and added
	 * to or removed from their list as fetches start and finish.
	 */
	LinearLayout allMore;
	LinearLayout localMore;
	LinearLayout ad;

	/**
	 * 1-based feed start index of the most recently requested page for each tab. It is advanced
	 * before the fetch begins, so a failed page is retried at the same index.
	 */
	int localIndex = 1;
	int allIndex = 1;

	boolean isStopDownload = false;
	Object lock = new Object();
	String path;
	/**
	 * One value shared by both tabs. It is overwritten by every parsed feed and reset to 0 by
	 * getHotVideoNext, so no scroll-triggered fetch happens until a first page has reported its
	 * total.
	 */
	int totalResults;
	/**
	 * Created in onCreate and bound to the UI thread; worker threads post to it with codes 10, 20,
	 * 30, 60 and 70.
	 */
	Handler handler;

	/**
	 * Non-null while a feed fetch runs. getVideoEntries and both scroll listeners refuse to start
	 * another fetch until the worker sets it back to null.
	 */
	Thread updateThread;
	/**
	 * Adapter of the tab that was current when a menu or fetch last looked it up; the context menu
	 * reads thumbnails from it.
	 */
	LazyLoadVideoEntryAdapter adapter;
	ListView localHotVideoEntryList;
	ArrayList<VideoEntry> localHotVideoEntries;

	ListView allHotVideoEntryList;
	ArrayList<VideoEntry> allHotVideoEntries;

	/**
	 * Selects the active tab: 0 for the local list, any other value for the all list. Most methods
	 * pick their list, footer, index and adapter from it.
	 */
	int mode;
	/**
	 * getHotVideoNext interrupts every thread found here before requesting a first page.
	 */
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();

	/**
	 * Thread running this activity's run loop, or null when no loop is active. onResume uses the
	 * null check to avoid starting a second one.
	 */
	Thread updateDisplayThread;
	NewVersionInfo newVersionInfo;
	Cursor cursor;
	String currentPath = "";
	/**
	 * Set in onResume and cleared in onPause and onDestroy; the run loop exits once it reads
	 * false.
	 */
	boolean isFg = false;
	ProgressDialog progressDialog;
	/**
	 * Maps a format key to its download URL. getVideoFormatInfo fills it on a worker thread, and
	 * dialog 1 reads it on the UI thread after message 70.
	 */
	Map<String, String> fmtUrl = new Hashtable<String, String>();
	/**
	 * Entry the last context menu action applied to. The format dialog, the format-search thread
	 * and postToWall read it later, after the menu has closed.
	 */
	VideoEntry entry;

	private Facebook facebook;
	private ServiceConnection mConnection;
	/**
	 * Null until onServiceConnected runs; download, cancel and exit actions call it directly.
	 */
	private DownloadVideoService serviceBinder;
	
	/**
	 * One adapter per tab, each wrapping that tab's entry list; the Handler notifies them after
	 * every change to the lists.
	 */
	LazyLoadVideoEntryAdapter localAdapter;
	LazyLoadVideoEntryAdapter allAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Locale.getDefault().getCountry();

		locales = new String[] { "AU", "BR", "CA", "CZ", "FR", "DE", "GB",
				"NL", "HK", "IN", "IE", "IL", "IT", "JP", "MX", "NZ", "PL",
				"RU", "KR", "ES", "SE", "TW", "US" };

		// Window features must be requested before setContentView, so this line has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.hot_list);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		TabHost mTabHost = getTabHost();

		LayoutInflater mInflater;

		mInflater = LayoutInflater.from(HotVideoListActivity.this);
		// Both footers come from the same layout, but they are separate instances, so each list
		// owns its own spinner and text.
		localMore = (LinearLayout) mInflater.inflate(R.layout.more, null,
				false);

		mInflater = LayoutInflater.from(HotVideoListActivity.this);
		allMore = (LinearLayout) mInflater.inflate(R.layout.more, null, false);

		// On API levels above 5, setupTab gives each tab a custom inflated indicator view. Older
		// levels use the built-in text-and-icon indicator.
		if (Integer.parseInt(Build.VERSION.SDK) > 5) {
			setupTab(mTabHost, findViewById(R.id.localHotVideoEntryListPane),
					"local",
					getResources().getText(R.string.local).toString());
			setupTab(mTabHost, findViewById(R.id.allHotVideoEntryListPane),
					"all", getResources().getText(R.string.all).toString());
		} else {
			mTabHost.addTab(mTabHost.newTabSpec("local")
					.setIndicator(
							getResources().getText(R.string.local),
							getResources()
									.getDrawable(R.drawable.local_hot_old))
					.setContent(R.id.localHotVideoEntryListPane));
			mTabHost.addTab(mTabHost.newTabSpec("all")
					.setIndicator(
							getResources().getText(R.string.all),
							getResources().getDrawable(R.drawable.all_hot_old))
					.setContent(R.id.allHotVideoEntryListPane));
		}

		// Do this trick to create views
		// first
		mTabHost.setCurrentTab(1);
		// then reset it
		mTabHost.setCurrentTab(0);

		// Switching tabs updates mode and loads a first page only when that tab is still empty.
		// Any footer is removed first because getVideo adds it again, which keeps the list from
		// holding two copies.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				if (tabId.equals("local")) {

					mode = 0;

					if (localHotVideoEntries.size() == 0) {

						if (localHotVideoEntryList.getFooterViewsCount() > 0)
							localHotVideoEntryList.removeFooterView(localMore);

						getVideo();

					}

				} else if (tabId.equals("all")) {

					mode = 1;

					if (allHotVideoEntries.size() == 0) {

						if (allHotVideoEntryList.getFooterViewsCount() > 0)
							allHotVideoEntryList.removeFooterView(allMore);

						getVideo();
					}

				}

			}
		});

		// The footer is added before setAdapter and removed right after it. Older ListView
		// versions only accept footers when one is present at setAdapter time, and doing this lets
		// later addFooterView calls work.
		localHotVideoEntryList = (ListView) findViewById(R.id.localHotVideoEntryList);
		localHotVideoEntryList.addFooterView(localMore);
		registerForContextMenu(localHotVideoEntryList);
		
		localHotVideoEntries = new ArrayList<VideoEntry>();

		allHotVideoEntryList = (ListView) findViewById(R.id.allHotVideoEntryList);
		allHotVideoEntryList.addFooterView(allMore);
		registerForContextMenu(allHotVideoEntryList);

		allHotVideoEntries = new ArrayList<VideoEntry>();

		try {
			// UI-thread dispatcher. 10 refreshes a tab, 20 appends a fetched page, 30 shows the
			// failure footer, 60 dismisses the progress dialog and 70 opens the format picker.
			handler = new Handler() {

				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {

					super.handleMessage(msg);

					if (msg.what == 10) {

						// arg1 carries the mode read when the message was posted, so the refresh
						// goes to that tab even if the user has switched tabs since.
						int mode = msg.arg1;
						
						if (mode == 0 && localAdapter != null) {

							localAdapter.notifyDataSetChanged();
							
						} else if (mode == 1 && allAdapter != null) {

							allAdapter.notifyDataSetChanged();
						}

					} else if (msg.what == 20) {

						int mode = msg.arg1;
						int index = msg.arg2;

						ArrayList<VideoEntry> videos = null;

						if (mode == 0) {
							videos = localHotVideoEntries;
						} else {
							videos = allHotVideoEntries;
						}

						// Pages are appended only here on the UI thread, so the adapters never see
						// their lists change while they draw. Removing the footer hides the
						// spinner until the next page is requested.
						if (mode == 0 && localAdapter != null) {

							if (msg.obj != null) {
								ArrayList<VideoEntry> list = (ArrayList<VideoEntry>) msg.obj;
								localHotVideoEntries.addAll(list);
							}
							
							localHotVideoEntryList.removeFooterView(localMore);
							localAdapter.notifyDataSetChanged();
							
						} else if (mode == 1 && allAdapter != null) {

							if (msg.obj != null) {
								ArrayList<VideoEntry> list = (ArrayList<VideoEntry>) msg.obj;
								allHotVideoEntries.addAll(list);
							}
							
							allHotVideoEntryList.removeFooterView(allMore);
							allAdapter.notifyDataSetChanged();
						}

					} else if (msg.what == 30) {

						// On failure the footer stays in the list with its spinner hidden and a
						// failure text. The click listener treats a hidden spinner as permission
						// to retry from the footer row.
						int currMode = msg.arg1;

						if (currMode == 0 && localAdapter != null) {

							ProgressBar progressSmall = (ProgressBar) localMore
									.findViewById(R.id.progressSmall);
							progressSmall.setVisibility(View.GONE);

							TextView loadMore = (TextView) localMore
									.findViewById(R.id.loadMore);
							loadMore.setText(R.string.loadVideoFail);

							localAdapter.notifyDataSetChanged();
							
						} else if (currMode == 1 && allAdapter != null) {

							ProgressBar progressSmall = (ProgressBar) allMore
									.findViewById(R.id.progressSmall);
							progressSmall.setVisibility(View.GONE);

							TextView loadMore = (TextView) allMore
									.findViewById(R.id.loadMore);
							loadMore.setText(R.string.loadVideoFail);

							allAdapter.notifyDataSetChanged();
						}

					} else if (msg.what == 60) {

						if (progressDialog != null) {

							progressDialog.dismiss();
						}

					} else if (msg.what == 70) {

						// Opens dialog 1, which onCreateDialog builds from fmtUrl as it is at that
						// moment.
						showDialog(1);
					}

				}
			};

			// Each adapter is constructed over the same ArrayList the Handler appends to, so
			// notifyDataSetChanged is enough to show new rows.
			localAdapter = new LazyLoadVideoEntryAdapter(this, localHotVideoEntries);
			localAdapter.type = 1;
			
			localHotVideoEntryList.setAdapter(localAdapter);
			localHotVideoEntryList.removeFooterView(localMore);

			localHotVideoEntryList
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						public void onScrollStateChanged(AbsListView view,
								int scrollState) {

						}

						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							// Fetches the next page when the last row, counting the footer, is
							// visible, no fetch is running, and the next page starts within
							// totalResults. With totalResults 25 and numOfEntries 10, index 1
							// becomes 11, since 11 ≤ 25. Index 11 becomes 21, since 21 ≤ 25. When
							// the page at 21 arrives, numOfEntries shrinks to 5, and 21 + 5 = 26 >
							// 25 stops paging.
							if ((firstVisibleItem + visibleItemCount == totalItemCount)
									&& updateThread == null
									&& (localIndex + numOfEntries <= totalResults)) {

								// The index is advanced before the request, and the footer is
								// re-added so its spinner shows while the page loads.
								localIndex += numOfEntries;

								localHotVideoEntryList.addFooterView(localMore);

								ProgressBar progressSmall = (ProgressBar) localMore
										.findViewById(R.id.progressSmall);
								progressSmall.setVisibility(View.VISIBLE);

								TextView loadMore = (TextView) localMore
										.findViewById(R.id.loadMore);
								loadMore.setText(R.string.moreVideos);

								getVideoEntries(localIndex, numOfEntries);
							}
						}
					});

			localHotVideoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {

					// Positions at or beyond the entry count belong to the footer row.
					if (position < localHotVideoEntries.size()) {

						VideoEntry entry = localHotVideoEntries
								.get(position);

						// Looks up the stored file name by videoId and tries the .mp4, .mp3 and
						// .aac files in that order. The first one that exists is opened. If none
						// exists, or there is no database row, nothing happens.
						if (entry.state == 3) {

							// state - 3 , direct view the video
							Cursor cursor = YoutubeDownloaderActivity.dbAdapter
									.getVideoEntry(entry.videoId);

							if (cursor.moveToFirst()) {

								// Get the field values
								String fileName = cursor.getString(cursor
										.getColumnIndex("fileName"));

								// The cursor is closed on both branches before any activity is
								// started.
								cursor.close();

								Intent intent = null;

								String mediaFile = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/MicroMacro-Youtube/"
										+ fileName + ".mp4";

								String mp3MediaFile = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/MicroMacro-Youtube/"
										+ fileName + ".mp3";
								
								String aacMediaFile = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName + ".aac";

								File file = new File(mediaFile);
								File mp3File = new File(mp3MediaFile);
								File aacFile = new File(aacMediaFile);

								if (file.exists()) {

									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(HotVideoListActivity.this);

									// The "is_default_player_enabled" preference sends the file to
									// any external viewer for video/mp4. Otherwise it goes to
									// PlayerActivity in "Normal" mode with the path and videoId as
									// extras.
									if (settings.getBoolean(
											"is_default_player_enabled", false)) {

										intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setDataAndType(Uri
												.fromFile(file),
												"video/mp4");

									} else {

										intent = new Intent(
												HotVideoListActivity.this,
												PlayerActivity.class);
										intent.putExtra("path",
												mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId",
												entry.videoId);

									}

							        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

									startActivity(intent);

								} else if (mp3File.exists()) {

									intent = new Intent(Intent.ACTION_VIEW);
							        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
									startActivity(intent);

								} else if (aacFile.exists()) {

									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri
											.fromFile(aacFile),
											"audio/aac");
							        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);

								}

							} else {
								cursor.close();
							}

						} else {

							// Entries in any other state are not played on a tap; download actions
							// live in the long-press menu.
							Toast.makeText(HotVideoListActivity.this, getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
							
						}

					} else {
						
						ProgressBar progressSmall = (ProgressBar) localMore
								.findViewById(R.id.progressSmall);
						
						// The footer acts as a retry button only while its spinner is hidden,
						// which is the state message 30 leaves it in. This keeps repeated taps
						// from re-requesting while a fetch runs, and the retry reuses the already
						// advanced localIndex.
						if (progressSmall.getVisibility() == View.GONE) {

							progressSmall.setVisibility(View.VISIBLE);

							getVideoEntries(localIndex, numOfEntries);

							TextView loadMore = (TextView) localMore.findViewById(R.id.loadMore);
							loadMore.setText(R.string.moreVideos);	
						}

					}
				}

			});

			// The all tab repeats the local tab's wiring, using allHotVideoEntries, allMore and
			// allIndex; totalResults is shared with the local tab.
			allAdapter = new LazyLoadVideoEntryAdapter(this, allHotVideoEntries);
			allAdapter.type = 1;
			
			allHotVideoEntryList.setAdapter(allAdapter);
			allHotVideoEntryList.removeFooterView(allMore);

			allHotVideoEntryList.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Same paging rule as the local tab. Because totalResults is shared, the limit
					// comes from whichever feed was parsed last.
					if ((firstVisibleItem + visibleItemCount == totalItemCount)
							&& updateThread == null
							&& (allIndex + numOfEntries <= totalResults)) {
						
						allIndex += numOfEntries;
						
						allHotVideoEntryList.addFooterView(allMore);

						ProgressBar progressSmall = (ProgressBar) allMore
								.findViewById(R.id.progressSmall);
						progressSmall.setVisibility(View.VISIBLE);

						TextView loadMore = (TextView) allMore
								.findViewById(R.id.loadMore);
						loadMore.setText(R.string.moreVideos);

						getVideoEntries(allIndex, numOfEntries);
					}
				}
			});

			allHotVideoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {

					// Tap handling mirrors the local tab: entries in state 3 play the first
					// existing .mp4, .mp3 or .aac file, other entries get a toast, and the footer
					// row retries when its spinner is hidden.
					if (position < allHotVideoEntries.size()) {

						VideoEntry entry = allHotVideoEntries.get(position);

						if (entry.state == 3) {

							// state - 3 , direct view the video
							Cursor cursor = YoutubeDownloaderActivity.dbAdapter
									.getVideoEntry(entry.videoId);

							if (cursor.moveToFirst()) {

								// Get the field values
								String fileName = cursor.getString(cursor
										.getColumnIndex("fileName"));

								cursor.close();

								Intent intent = null;

								String mediaFile = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/MicroMacro-Youtube/"
										+ fileName + ".mp4";

								String mp3MediaFile = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/MicroMacro-Youtube/"
										+ fileName + ".mp3";
								
								String aacMediaFile = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName + ".aac";

								File file = new File(mediaFile);
								File mp3File = new File(mp3MediaFile);
								File aacFile = new File(aacMediaFile);

								if (file.exists()) {

									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(HotVideoListActivity.this);

									if (settings.getBoolean(
											"is_default_player_enabled", false)) {

										intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setDataAndType(Uri
												.fromFile(file),
												"video/mp4");

									} else {

										intent = new Intent(
												HotVideoListActivity.this,
												PlayerActivity.class);
										intent.putExtra("path",
												mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId",
												entry.videoId);

									}

									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);

								} else if (mp3File.exists()) {

									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);

								} else if (aacFile.exists()) {

									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri
											.fromFile(aacFile),
											"audio/aac");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);

								}

							} else {
								cursor.close();
							}

						} else {
							Toast.makeText(HotVideoListActivity.this, getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
						}

					} else {

						ProgressBar progressSmall = (ProgressBar) allMore
								.findViewById(R.id.progressSmall);
						
						if (progressSmall.getVisibility() == View.GONE) {

							progressSmall.setVisibility(View.VISIBLE);

							getVideoEntries(allIndex, numOfEntries);

							TextView loadMore = (TextView) allMore.findViewById(R.id.loadMore);
							loadMore.setText(R.string.moreVideos);
							
						}

					}
				}

			});

			// The database adapter is a static field on YoutubeDownloaderActivity shared across
			// screens. It is opened here only if no other screen has done so; onRestart and
			// onResume repeat the same check.
			if (YoutubeDownloaderActivity.dbAdapter == null) {
				YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
				YoutubeDownloaderActivity.dbAdapter.open();
			}

			// serviceBinder is set and cleared only by these callbacks. Menu actions taken before
			// the connection completes find it null.
			mConnection = new ServiceConnection() {
				
				public void onServiceConnected(ComponentName className, IBinder service) {
					// This is called when the connection with the service has been
					// established, giving us the service object we can use to
					// interact with the service.
					serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder)service).getService();
				}

				public void onServiceDisconnected(ComponentName className) {
					// This is called when the connection with the service has been
					// unexpectedly disconnected.
					serviceBinder = null;
				}
			};
			
			/*
			 * When we specifically bind to a service with BIND_AUTO_CREATE,
			 * we will not automatically stop that service.  In this case, we must
			 * explicitly stop the service with Context.stopService()
			 */
			Intent intent = new Intent(this, DownloadVideoService.class);
			// startService runs before bindService, so the service keeps running after onDestroy
			// unbinds. It is stopped only when the user confirms exit with no download threads
			// left.
			startService(intent);
			
			Intent bindIntent = new Intent(this, DownloadVideoService.class);
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

			// Launch update display thread
			updateDisplayThread = new Thread(this);
			// isFg is still false here, so this loop exits after its first sleep and clears
			// updateDisplayThread. The periodic refresh that lasts is the one onResume starts once
			// isFg is true.
			updateDisplayThread.start();

			// Without mounted external storage, a dialog closes the activity when confirmed.
			// initLocale is skipped, but the first fetch below still starts.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(
						R.string.error));
				builder.setMessage(getResources().getText(
						R.string.plsInsertMemoryCard));
				builder.setNeutralButton(getResources()
						.getText(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}

						});
				builder.create().show();

			} else {

				File file = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/");

				// The download folder under external storage is created once and the user is told.
				// mkdir creates only the last path segment.
				if (!file.exists()) {

					file.mkdir();

					Toast.makeText(
							this,
							getResources().getText(
									R.string.createNewRootFolder),
							Toast.LENGTH_LONG).show();

				}

				// Runs before the first fetch, so the local feed's country preference is stored
				// before the worker reads it. commit writes it synchronously.
				initLocale();
			}

			// mode is still its default 0 at this point, so getVideo adds the local footer and
			// requests the local tab's first page.
			if (localHotVideoEntries.size() == 0) {
				getVideo();
			}

			mode = 0;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds a tab whose content is an existing view from the layout. setIndicator(View) is looked
	 * up reflectively so this still loads where that overload is missing. If the lookup or call
	 * fails, the exception is swallowed and the tab is added with no indicator set.
	 */
	static void setupTab(final TabHost mTabHost, final View view,
			final String tag, String t) {

		View tabview = createTabView(mTabHost.getContext(), t);

		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setContent(
				new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return view;
					}
				});

		final TabHost.TabSpec elementSpec = setContent;

		Class<?> elementSpecClass = elementSpec.getClass();

		try {
			
			Method setIndicatorMethod = elementSpecClass.getMethod(
					"setIndicator", new Class[] { View.class });
			
			setIndicatorMethod.invoke(elementSpec, new Object[] { tabview });
			
		} catch (Exception e) {
			// catches java.lang.NoSuchMethodException , java.lang.
			// IllegalArgumentException , java.lang.IllegalAccessException
			// , java.lang.reflect.InvocationTargetException
		}

		mTabHost.addTab(elementSpec);
	}

	/**
	 * Inflates the tab background layout and puts the tab title into its text view.
	 */
	private static View createTabView(final Context context, final String text) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		return view;

	}

	/**
	 * Dialog 1 lists the keys of fmtUrl, labelled through Utility.fmt2String, and starts a video
	 * download of the chosen format and URL through the service. Any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case 1: {

			int size = fmtUrl.size();
			// The keys array is captured once, so the tapped index maps back to the same key. Its
			// order is the Hashtable's iteration order, not the order on the page.
			final Object[] keys = fmtUrl.keySet().toArray();

			CharSequence[] items = new CharSequence[size];

			for (int i = 0; i < size; i++) {

				String key = (String) keys[i];

				// Keys must be numeric strings; parseInt throws on anything else.
				CharSequence value = Utility.fmt2String(Integer.parseInt(key));

				items[i] = value;

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(
					R.string.downloadableFormats));

			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {

					String format = (String) keys[item];
					String url = fmtUrl.get(format);

					serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_VIDEO, Integer.parseInt(format), url);
					
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();

			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface arg0) {
					// Removing the dialog on dismiss makes the next showDialog(1) rebuild it from
					// the current fmtUrl instead of reusing the cached dialog with stale items.
					removeDialog(1);
				}
			});

			dialog = alert;

			break;

		}

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs on a worker thread started from the download menu. It clears fmtUrl, downloads the
	 * video page, extracts the format map and keeps only keys "18", "22" and "37". Success posts
	 * 60 then 70; any failure posts only 60, so no picker appears.
	 */
	private void getVideoFormatInfo(String contentUrl) {

		// len is 0 here, so the buffer always takes DownloadThread.MAX_PAGE_SIZE bytes, and page
		// content beyond that size is never read.
		int len = 0;

		fmtUrl.clear();

		try {

			String value = null;
			URL url = new URL(contentUrl + "&nomobile=1");

			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

			InputStream is = httpUrlConnection.getInputStream();

			int lastRead = 0;
			int numRead = 0;

			if (len <= 0)
				len = DownloadThread.MAX_PAGE_SIZE;

			byte[] data = new byte[len];

			// read may return fewer bytes than asked, so the loop continues until the buffer is
			// full or the stream ends with -1.
			while (numRead < len && lastRead != -1) {

				int maxRead = len - numRead;

				try {
					lastRead = is.read(data, numRead, maxRead);
					if (lastRead != -1)
						numRead += lastRead;
				} catch (IOException e1) {

					// A read error disconnects, dismisses the progress dialog and returns; fmtUrl
					// stays empty.
					e1.printStackTrace();

					httpUrlConnection.disconnect();

					handler.sendEmptyMessage(60);

					return;
				}
			}

			is.close();

			httpUrlConnection.disconnect();

			// Only the numRead bytes actually received are decoded. A multi-byte character cut at
			// the buffer's end decodes as a replacement character.
			String text = new String(data, 0, numRead, "UTF-8");

			// The format list is the text after the DownloadThread.formatMapKey marker, up to the
			// next double quote. If no quote follows, substring throws and the catch below only
			// dismisses the progress dialog, so no picker appears.
			int pos = text.indexOf(DownloadThread.formatMapKey);
			String fmt_url_map = text.substring(pos + DownloadThread.formatMapKey.length());
			fmt_url_map = fmt_url_map.substring(0, fmt_url_map.indexOf("\""));

			// Format entries are comma separated. An entry without "itag=" throws on the [1]
			// index, and the outer catch only dismisses the dialog.
			String[] fmt_url_list = fmt_url_map.split(",");

			for (String s : fmt_url_list) {

				// The key is everything after the first "itag=", so it equals "18", "22" or "37"
				// only when itag is the last parameter of its entry.
				String key = s.split("itag=")[1];
				// The value is the whole entry with "url=" removed, not just the URL parameter;
				// the cut below trims the trailing parameters.
				value = s.replace("url=", "");

				if (key.equals("18") || key.equals("22") || key.equals("37")) {

					value = value.replace("%3A", ":").replace("%2F", "/")
							.replace("%3F", "?").replace("%3D", "=")
							.replace("%26", "&").replace("%22", "\"");

					value = value.replace("%3B", ";").replace("%2B", "+")
							.replace("%2C", ",").replace("\\u0026", ",");

					value = value.replace("%252C", ",");

					int end = value.indexOf(",quality=");

					if (end != -1) {
						value = value.substring(0, end);
					}

					fmtUrl.put(key, value);

				}
			}

			// Posting 60 before 70 dismisses the searching dialog before the picker opens, since
			// the Handler processes them in order. If no key matched, the picker opens with an
			// empty list.
			handler.sendEmptyMessage(60);
			handler.sendEmptyMessage(70);

		} catch (Exception e) {

			handler.sendEmptyMessage(60);

		}

	}

	/**
	 * Adds the current tab's footer so its spinner shows, then requests that tab's first page.
	 */
	void getVideo() {

		if (mode == 0) {

			localHotVideoEntryList.addFooterView(localMore);

		} else {

			allHotVideoEntryList.addFooterView(allMore);

		}

		System.gc();
		getHotVideoNext();
	}

	/**
	 * Restarts the current tab from index 1. numOfEntries is reset to 10 because a previous last
	 * page may have shrunk it. totalResults is reset to 0 for both tabs, which blocks scroll
	 * paging until the new page reports a total.
	 */
	void getHotVideoNext() {

		if (mode == 0) {

			localIndex = 1;

		} else {

			allIndex = 1;

		}

		numOfEntries = 10;
		totalResults = 0;

		Enumeration<Thread> threads = threadPool.elements();

		while (threads.hasMoreElements()) {

			Thread t = threads.nextElement();
			t.interrupt();
			threadPool.remove(t);

		}

		int startIndex = 1;

		if (mode == 0) {

			startIndex = localIndex;

		} else {

			startIndex = allIndex;

		}

		// startIndex is always 1 here, because the tab's index was just reset.
		getVideoEntries(startIndex, numOfEntries);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Ends the run loop within one 500 ms cycle.
		isFg = false;

	}

	@Override
	public void onDestroy()
	{
		if (mConnection != null) {
	   		// Unbinding does not stop the service, because it was also started with startService.
	   		unbindService(mConnection);
	   		mConnection = null;
	   	}
		
		// Clears each adapter's image loader cache when one exists.
		if (localAdapter.mLoader != null)
			localAdapter.mLoader.clearCache();
	
		if (allAdapter.mLoader != null)
			allAdapter.mLoader.clearCache();

		isFg = false;
		
		super.onDestroy();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();

		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		isFg = true;
		// Starts the periodic refresh only when no loop is active; the previous loop sets
		// updateDisplayThread to null as it exits.
		if (updateDisplayThread == null) {

			// Launch update display thread
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}

		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(HotVideoListActivity.this);
		settings.getString("current_local_hot_locale", "");

	
	}

	/**
	 * Posts message 10 with the current mode every 500 ms while isFg is true, so the active tab
	 * redraws download progress. Exceptions, including interrupts, are swallowed, and the field is
	 * cleared on exit so onResume can start a fresh loop.
	 */
	public void run() {

		while (isFg) {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.what = 10;
				msg.arg1 = mode;
				handler.sendMessage(msg);
			} catch (Exception e) {
			}

		}

		updateDisplayThread = null;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The list and adapter are chosen by mode, so the menu always describes the visible tab's
		// row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ArrayList<VideoEntry> videoEntries;

		if (mode == 0) {
			videoEntries = localHotVideoEntries;
		} else {
			videoEntries = allHotVideoEntries;
		}

		if (mode == 0) {
			adapter = localAdapter;
		} else {
			adapter = allAdapter;
		}
		
		// The footer row lies past the entry count and gets no menu, so onContextItemSelected only
		// sees positions inside the list.
		if (info.position < videoEntries.size()) {

			VideoEntry entry = videoEntries.get(info.position);
			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(new BitmapDrawable(adapter
					.getBitmap(info.position)));

			Cursor cursor = YoutubeDownloaderActivity.dbAdapter
					.getVideoEntry(entry.videoId);

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ntInfo = connManager.getActiveNetworkInfo();

			// HQ online viewing is offered for every entry not in state 3.
			if (entry.state != 3) {
				menu.add(0, YoutubeDownloaderActivity.MENU_WATCH_PHONE_HQ, 0, getResources().getText(R.string.onlineHQView));
			}

			// Plain online viewing is offered only on a mobile-network connection, and only for
			// entries that have a streaming URL and are not in state 3.
			if(ntInfo != null && ntInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (entry.streamingUrl != null && entry.state != 3) {
					menu.add(0, YoutubeDownloaderActivity.MENU_WATCH_ONLINE, 0, getResources().getText(R.string.onlineView));
				}
			}

			// With a database row, the menu offers whichever of the video, .mp3 and .aac files
			// exist, plus delete. The video path uses the extension stored in the database.
			if (cursor.moveToFirst()) {

				// Already downloaded, offer the local files

				String extension = cursor.getString(cursor
						.getColumnIndex("extension"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));

				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName
						+ extension;

				File file = new File(path);

				if (file.exists()) {
					menu.add(0, YoutubeDownloaderActivity.MENU_PLAY_LOCAL, 0, getResources().getText(R.string.playLocal));
				}

				path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName + ".mp3";

				File file1 = new File(path);

				if (file1.exists()) {
					menu.add(0, YoutubeDownloaderActivity.MENU_PLAY_MP3, 0, getResources().getText(R.string.playMp3));
				}
				
				
				path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName + ".aac";

				File file2 = new File(path);

				if (file2.exists()) {
					menu.add(0, YoutubeDownloaderActivity.MENU_PLAY_AAC, 0, getResources().getText(R.string.playAac));
				}
				
				menu.add(0, YoutubeDownloaderActivity.MENU_DELETE, 0, getResources().getText(R.string.delete));

			} else if (entry.state > 0 && entry.state != 3) {
				menu.add(0, YoutubeDownloaderActivity.MENU_CANCEL, 0, getResources().getText(R.string.cancelDownload));
			} else if (adapter.getBitmap(info.position) != null){

				menu.add(0, YoutubeDownloaderActivity.MENU_DOWNLOAD, 0, getResources().getText(R.string.downloadAsVideo));

					menu.add(0, YoutubeDownloaderActivity.MENU_DOWNLOAD_MP3, 0, getResources().getText(R.string.downloadAsMp3));
					menu.add(0, YoutubeDownloaderActivity.MENU_DOWNLOAD_AAC, 0, getResources().getText(R.string.downloadAsAac));

				// Offering the download choices also resets the entry's progress fields to their
				// not-started values.
				entry.downloadedBytes = 0;
				entry.state = 0;

			}

			cursor.close();
			
			// Share and details are added for every entry row, whatever its state.
			menu.add(0, YoutubeDownloaderActivity.MENU_SHARE_VIDEO, 0, getResources().getText(R.string.share));
			menu.add(0, YoutubeDownloaderActivity.MENU_DETAILS, 0, getResources().getText(R.string.details));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();

		ArrayList<VideoEntry> videoEntries;

		if (mode == 0) {
			videoEntries = localHotVideoEntries;
		} else {
			videoEntries = allHotVideoEntries;
		}

		if (mode == 0) {
			adapter = localAdapter;
		} else {
			adapter = allAdapter;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Stored in the entry field, because the format dialog, the format-search thread and
		// postToWall read the entry after this method returns.
		entry = videoEntries.get(info.position);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		Cursor cursor;

		switch (id) {

		// 3gp download
		case YoutubeDownloaderActivity.MENU_DOWNLOAD_3GP: {
			Thread dummyThread = new Thread(new Runnable() {

				public void run() {

					entry.videoExtensionName = ".3gp";

				}

			});
			dummyThread.start();
			break;
		}

		// show the file on the SD card
		case YoutubeDownloaderActivity.MENU_PLAY_LOCAL: {

			// Same playback choice as a tap, but the path uses the extension stored in the
			// database instead of assuming .mp4.
			cursor = YoutubeDownloaderActivity.dbAdapter
					.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {

				// Get the field values
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));
				String extension = cursor.getString(cursor
						.getColumnIndex("extension"));

				String mediaFile = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName
						+ extension;

				settings = PreferenceManager.getDefaultSharedPreferences(this);

				Intent intent = null;

				if (settings.getBoolean("is_default_player_enabled", false)) {

					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mediaFile)),
							"video/mp4");

				} else {

					intent = new Intent(this, PlayerActivity.class);
					intent.putExtra("path", mediaFile);
					intent.putExtra("videoId", entry.videoId);
					intent.putExtra("mode", "Normal");

				}

		        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				startActivity(intent);
			}
			cursor.close();

			break;
		}

		// play mp3
		case YoutubeDownloaderActivity.MENU_PLAY_MP3: {

			cursor = YoutubeDownloaderActivity.dbAdapter
					.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {

				// Get the field values
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));

				String mediaFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName + ".mp3";

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/mp3");
		        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
				
			}
			cursor.close();

			break;
		}
		
		// play aac
		case YoutubeDownloaderActivity.MENU_PLAY_AAC: {

			cursor = YoutubeDownloaderActivity.dbAdapter
					.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {

				// Get the field values
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));

				String mediaFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName + ".aac";

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)),"audio/aac");
		        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
			cursor.close();

			break;
		}
		
		// direct view the HD on-line video
		case YoutubeDownloaderActivity.MENU_WATCH_PHONE_HQ: {

			// HQ mode hands PlayerActivity the entry's content URL; the case below hands it the
			// streaming URL in "Normal" mode.
			Intent intent = new Intent(this,
					PlayerActivity.class);
			intent.putExtra("mode", "HQ");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.contentUrl);

	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			startActivity(intent);
			
			break;
		}
		
		// direct view the on-line video
		case YoutubeDownloaderActivity.MENU_WATCH_ONLINE: {

			Intent intent = new Intent(this,
					PlayerActivity.class);
			intent.putExtra("mode", "Normal");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.streamingUrl);

	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			startActivity(intent);
			
			break;
		}
		
		// add to download list
		case YoutubeDownloaderActivity.MENU_DOWNLOAD: {

			// With "is_check_format" off, the service downloads format 18 with no URL supplied.
			// With it on, a cancelable searching dialog shows while a worker runs
			// getVideoFormatInfo, and the picker follows through messages 60 and 70.
			entry.thumbnail = adapter.getBitmap(info.position);
			
			// Check Formats Feature 
			boolean bCheckFormat = settings.getBoolean("is_check_format", false);
			
			if (!bCheckFormat) {
				
				serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_VIDEO, 18, null);
				
			} else {

				progressDialog = ProgressDialog.show(this, null, getResources().getText(R.string.searching), true, true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the search closes the whole activity, not just the dialog;
						// the worker thread is not stopped.
						finish();
					}

				});

				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						getVideoFormatInfo(entry.contentUrl);
					}

				});
				thread.start();
				
			}

			break;
		}
		
		// add to download list
		case YoutubeDownloaderActivity.MENU_DOWNLOAD_MP3: {

			entry.thumbnail = adapter.getBitmap(info.position);

			// Audio downloads use fixed format codes per type and pass no URL.
			serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_MP3, 5, null);
	
			break;
		}

		// add to download list
		case YoutubeDownloaderActivity.MENU_DOWNLOAD_AAC: {

			entry.thumbnail = adapter.getBitmap(info.position);
			
			serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_AAC, 34, null);

			break;
		}
		
		// delete the file in the SD card
		case YoutubeDownloaderActivity.MENU_DELETE: {

			// Deletes the video, .mp3, .aac and .jpg files that share the stored file name. The
			// video file's extension comes from entry.videoExtensionName, not from the database
			// row. The database rows are then removed and the entry is reset to not downloaded.
			cursor = YoutubeDownloaderActivity.dbAdapter
					.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {

				// Get the field values
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));

				File file = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName
								+ entry.videoExtensionName);

				if (file.exists()) {
					file.delete();
				}
				
				file = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName
								+ ".mp3");

				if (file.exists()) {
					
					file.delete();
					
					try {
						
						// Deleted audio files are also removed from the media store, first the
						// album art row and then the audio row, found through the file's path.
						// Errors are only printed.
						Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								null,
								MediaStore.Audio.Media.DATA + "=?",
								new String[] { file.getAbsolutePath() },
								null);

						if (c.moveToFirst()) {

							long mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
							long albumID = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));                      

							// Delete the artwork
							Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
							Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);
							getContentResolver().delete(albumArtUri, null, null);

							// Delete the song
							Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId );
							getContentResolver().delete(uri, null, null);

						} 
						
						c.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName
								+ ".aac");

				if (file.exists()) {
					
					file.delete();
					
					try {
						
						Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								null,
								MediaStore.Audio.Media.DATA + "=?",
								new String[] { file.getAbsolutePath() },
								null);

						if (c.moveToFirst()) {

							long mediaId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
							long albumID = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));                      

							// Delete the artwork
							Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
							Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);
							getContentResolver().delete(albumArtUri, null, null);

							// Delete the song
							Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId );
							getContentResolver().delete(uri, null, null);

						} 
						
						c.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

				file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ fileName
						+ ".jpg");
				if (file.exists())
					file.delete();

				YoutubeDownloaderActivity.dbAdapter
						.removeVideoEntry(entry.videoId);
				YoutubeDownloaderActivity.dbAdapter
						.removePlayDetailListEntriesByVideoId(entry.videoId);

				entry.state = 0;
				entry.downloadedBytes = entry.mediaLen = 0;

				Toast.makeText(
						this,
						getResources().getText(
								R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();

				// arg1 is left at 0, so this refresh targets the local adapter; the all tab
				// catches up on the next periodic refresh.
				Message msg = new Message();

				msg.what = 10;
				handler.sendMessage(msg);

			}

			cursor.close();

			break;
		}
		
		// delete the thread in the download list
		case YoutubeDownloaderActivity.MENU_CANCEL: {

			// The service drops the download first, then the entry's progress fields are cleared
			// so the row redraws as not started.
			serviceBinder.removeDownloadThread(entry);

			entry.state = 0;
			entry.downloadedBytes = entry.mediaLen = 0;

			Toast.makeText(this,
					getResources().getText(R.string.downloadHasBeenCancelled),
					Toast.LENGTH_SHORT).show();

			break;
		}
		
		// show details
		case YoutubeDownloaderActivity.MENU_DETAILS: {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(entry.title);
			builder.setIcon(new BitmapDrawable(entry.thumbnail));
			builder.setMessage(entry.description);
			builder.setNeutralButton(getResources()
					.getText(R.string.ok), null);
			builder.create().show();

			break;
		}

		case YoutubeDownloaderActivity.MENU_SHARE_VIDEO: {

			share();

			break;
		}
		
		default:
			break;

		}

		// The superclass result is returned for every item, handled or not.
		return super.onContextItemSelected(item);

	}

	/**
	 * Runs one feed fetch at a time. While updateThread is non-null, further calls are dropped, so
	 * every exit path of the worker must clear it, or paging stops for good. The index and the mode
	 * are captured now, so a tab switched meanwhile does not take the other tab's page.
	 */
	private void getVideoEntries(final int startIndex, int count) {

		if (updateThread == null) {

			final int currentMode = this.mode;

			final ArrayList<VideoEntry> videos;

			// mode is read again here instead of currentMode. Both are read on the calling thread,
			// so they agree.
			if (mode == 0)
				videos = localHotVideoEntries;
			else
				videos = allHotVideoEntries;

			this.adapter = mode == 0 ? localAdapter: allAdapter;

			// The result page is tagged with the tab's current index field, while the request URL
			// uses startIndex; every caller passes that same field.
			final int index = mode == 0 ? localIndex : allIndex;

			updateThread = new Thread(new Runnable() {

				public void run() {

		       	 		// Only the local tab adds a country path segment to the feed, using the
		       	 		// preference with "TW" as the default when none is stored. The all tab
		       	 		// asks for the region-free feed.
		       	 		SharedPreferences settings = PreferenceManager
										.getDefaultSharedPreferences(HotVideoListActivity.this);
				            String currentLocalHotLocale = "";
				            if (currentMode == 0) {
				            currentLocalHotLocale = settings.getString(
											"current_local_hot_locale", "TW")+"/";   
				            }
				            
      	 		 // numOfEntries is read when the worker runs, not when the fetch was requested.
      	 		 String uri = 
      	 				 "http://gdata.youtube.com/feeds/api/standardfeeds/"
      	 				 +currentLocalHotLocale
      	 				 +"most_popular?time=today&start-index="
      	 				 +startIndex
      	 				 +"&max-results="
      	 				 +HotVideoListActivity.this.numOfEntries
      	 				 +"&v=2";
       	 			
      	 			
      	 			try {
      	 				
      	 				
      	 					URL  url = new URL (uri);
      	 				 HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
      	 			

      	 				// Any status other than 200 takes the failure path: message 30 for the
      	 				// captured tab, then updateThread is cleared.
      	 				if (httpUrlConnection.getResponseCode() == 200) {
      	 				
      	 					
      	 					
      	 					InputStream inputStream = httpUrlConnection.getInputStream();
      	 					 		
      	    		            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
      	    		            XMLReader xmlReader = saxParser.getXMLReader();
      	    		            // The SAX reader is namespace-aware, and external entity
      	    		            // resolution is switched off where the parser supports those
      	    		            // features.
      	    		            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
      	    		            try {
      	    		            	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      	    		            	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      	    		            } catch (SAXException e) {
      	    		            	// the parser does not support these features
      	    		            }
      	    		            VideoFeedHandler xmlHandler = new VideoFeedHandler();
      	    		            
      	    		            xmlReader.setContentHandler(xmlHandler);
      	    		            
      	    		            xmlReader.parse(new InputSource(inputStream));
      	    		            inputStream.close();
      	    		            
      	    		            // Overwrites the total shared by both tabs, so a page from one tab
      	    		            // changes the paging limit the other tab sees.
      	    		            totalResults = xmlHandler.totalResults;
								final ArrayList<VideoEntry> entries = xmlHandler.getVideoEntries();

								// Entries are handed to the UI thread, which appends them to the
								// captured tab's list; this thread never touches the lists.
								updateList(currentMode, index, entries);
								
								// Shrinks the page size on the last page. With index 21,
								// numOfEntries 10 and totalResults 25: 31 > 25, so numOfEntries
								// becomes 25 − 21 + 1 = 5, and the scroll check 21 + 5 ≤ 25 fails.
								if (index + numOfEntries > totalResults) {
									int retrieveCount = totalResults - index + 1;
									numOfEntries = retrieveCount;
								}

      	    		            // Cleared only after the page message is posted, so a scroll
      	    		            // during parsing cannot start a second fetch.
      	    		            updateThread = null;
      	    		            
      	 				} else {
							
	      	 				loadVideoFail(currentMode);
	      	 				updateThread = null;
	      	 				
      	 				}
      	 				
      	    		    // Reached on both the success and the non-200 branch; an exception skips
      	    		    // it.
      	    		    httpUrlConnection.disconnect();
      	 	    		
	        	 	} 
      	 			catch(Exception e) {
	        	 		// Any exception, including a parse error, reports failure for the captured
	        	 		// tab and re-enables fetching.
	        	 		loadVideoFail(currentMode);
	        	 		updateThread = null;
      	 	    	}

				
				}

			});
			
			updateThread.start();

		}

	}

	/**
	 * Chooses the local feed country only when none is stored. The device's country code is kept
	 * if it matches an entry in locales, ignoring case; otherwise "US" is stored.
	 */
	private void initLocale() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String assignedCode = null;
		currentLocale = settings.getString(
				"current_local_hot_locale", "");

		if (currentLocale.length() == 0) {

			String code = Locale.getDefault().getCountry();
			assignedCode = "US";

			SharedPreferences.Editor localesEditor = settings.edit();

			// use default i18n code
			int size = locales.length;
			for (int i = 0; i < size; i++) {
				if (code.equalsIgnoreCase(locales[i])) {
					assignedCode = code;
					break;
				}
			}

			localesEditor.putString("current_local_hot_locale", assignedCode);
			localesEditor.commit();
		}

	}

	/**
	 * Packs the tab, its start index and the parsed entries into message 20 for the UI thread.
	 */
	private void updateList(int mode, int index, ArrayList<VideoEntry> entries) {

		Message msg = new Message();

		msg.what = 20;
		msg.arg1 = mode;
		msg.arg2 = index;
		msg.obj = entries;

		handler.sendMessage(msg);

	}

	/**
	 * Message 30 for the given tab; the Handler turns its footer into a retry row.
	 */
	private void loadVideoFail(int mode) {

		Message msg = new Message();

		msg.what = 30;
		msg.arg1 = mode;

		handler.sendMessage(msg);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;

		// Item ids are the cases handled in onOptionsItemSelected, not the order of the items on
		// screen.
		mi = menu.add(Menu.NONE, 0, 0, getResources()
				.getText(R.string.search));
		mi.setIcon(R.drawable.search);

		mi = menu.add(Menu.NONE, 1, 0, getResources().getText(
				R.string.downloaded));
		mi.setIcon(R.drawable.save);

		mi = menu
				.add(Menu.NONE, 2, 0, getResources().getText(
						R.string.downloading));
		mi.setIcon(R.drawable.download);

		mi = menu.add(Menu.NONE, 6, 0, getResources().getText(R.string.channel));
		mi.setIcon(R.drawable.channels);

		mi = menu.add(Menu.NONE, 4, 0, getResources().getText(R.string.playList));
		mi.setIcon(R.drawable.playlist);

		mi = menu.add(Menu.NONE, 3, 0, getResources().getText(R.string.setting));
		mi.setIcon(R.drawable.setting);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Search, playlist and channel replace this screen by finishing it; downloaded,
		// downloading and settings open on top of it.
		switch (id) {

		case 0: {

			intent = new Intent(HotVideoListActivity.this,
					YoutubeDownloaderActivity.class);
			startActivity(intent);

			finish();

			break;
		}
		case 1:

			intent = new Intent(HotVideoListActivity.this,
					DownloadedVideoListActivity.class);
			startActivity(intent);

			break;
		case 2:

			intent = new Intent(HotVideoListActivity.this,
					DownloadingVideoListActivity.class);
			startActivity(intent);

			break;
		case 3:

			intent = new Intent(HotVideoListActivity.this,
					SettingsActivity.class);
			startActivity(intent);

			break;

		case 4:

			intent = new Intent(HotVideoListActivity.this,
					PlayListActivity.class);
			startActivity(intent);

			finish();

			break;

		case 5:

			LayoutInflater factory = (LayoutInflater) LayoutInflater
					.from(HotVideoListActivity.this);

			View view = factory.inflate(R.layout.about_garrazo, null);

			builder.setTitle(getResources().getText(R.string.aboutGarrazo));
			builder.setView(view);
			builder.setInverseBackgroundForced(true);
			builder.create().show();

			break;

		case 6:

			intent = new Intent(HotVideoListActivity.this,
					ChannelVideoListActivity.class);
			startActivity(intent);

			finish();

			break;

		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The search key opens the search screen and closes this one; the key is still passed to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			Intent intent = new Intent(HotVideoListActivity.this,
					YoutubeDownloaderActivity.class);
			startActivity(intent);

			finish();

		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back asks for confirmation and returns true, so the default back handling, which
			// would finish the activity at once, never runs.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.confirmation));
			builder.setMessage(getResources().getText(R.string.exit));
			builder.setPositiveButton(getResources().getText(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

					   		// The service is stopped only when it reports no download threads, so
					   		// downloads still running keep it alive after this screen closes.
					   		List<DownloadThread> threads = serviceBinder.getAllDownloadThreads();
					   		if (threads.size() == 0)
					   			stopService(new Intent(HotVideoListActivity.this,
										DownloadVideoService.class));

							finish();

						}
					});
			builder.setNegativeButton(getResources().getText(R.string.no), null);

			builder.create().show();
			
			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	
	/***
	 * 
	 * Facebook 
	 */
	
	public void share() {
		// Saved credentials are restored first, so a user already logged in posts without seeing
		// the login dialog again.
		Utility.restoreCredentials(HotVideoListActivity.this, facebook);
		if (!facebook.isSessionValid()) {
			loginAndPostToWall();
		} else {
			postToWall();
		}
	}
	
	public void loginAndPostToWall() {
		facebook.authorize(this, Utility.PERMISSIONS, -1, new LoginDialogListener());
	}
	
	/**
	 * After a successful login the credentials are saved for the next share and the post follows.
	 * Every failure or cancel shows a toast and closes the activity.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		
		public void onComplete(Bundle values) {
			Utility.saveCredentials(HotVideoListActivity.this, facebook);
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
	 * Posts the selected entry's content URL to the user's feed, with an action link labelled by
	 * the "get" string. The request runs asynchronously, and its result arrives in
	 * WallPostRequestListener.
	 */
	public void postToWall() {
		Bundle parameters = new Bundle();
		parameters.putString("actions", "{\"name\": \""+ getResources().getString(R.string.get) +"\",\"link\": \"http://store.example/application/video-downloader\"}");
		parameters.putString("link", entry.contentUrl);
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener(), null);
	}
	
	class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(final String response, Object state) {			
			// A reply that starts with a double quote counts as failure. Any other reply must
			// parse as JSON without throwing to count as success.
			if(!response.startsWith("\"")) {
				try {
					Util.parseJson(response);
					showToast(getResources().getText(R.string.successful).toString());
					return ;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FacebookError e) {
					e.printStackTrace();
				}
			}
			showToast(getResources().getText(R.string.failed).toString());
		}

		public void onFacebookError(FacebookError e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e,Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onIOException(IOException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Every toast from the Facebook callbacks goes through this method.
	 */
	private void showToast(final String message) {
		// Request callbacks can arrive on the request worker thread, so the toast is shown from the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Installs an inflater factory that builds only the internal icon menu item views and gives
	 * them a custom background; every other name returns null, so normal inflation handles it.
	 * LayoutInflater accepts a factory once, so this can run only once per activity.
	 */
	protected void setMenuBackground(){
		getLayoutInflater().setFactory( new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context, final AttributeSet attrs ) {
	        
				// only the options menu item views get the custom background
	        	if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView") ){
	            
	            	try {
	              	    LayoutInflater li = getLayoutInflater();
	              	    final View view = li.createView( name, null, attrs );
						// The background is applied in a posted runnable, so it runs after the
						// inflater has finished with the view it returned.
						new Handler().post(new Runnable() {
	                        public void run() {
	                            // set the background drawable
	                        	view.setBackgroundResource(R.drawable.tab_bg_selector);
	                        }
	                    });
	              		return view;
						
	              	} catch ( InflateException e ) { }
	              	catch ( ClassNotFoundException e ) { }
	          
	           }
	        	return null;
						 
			}
	    });
	}

}
