/*
 * Builds a two-tab browser of online video feeds, where each tab pairs a picker list with a video
 * list panel and the per-tab arrays are filled once in onCreate and indexed by tab. A pick calls
 * showVideos, which clears the tab's entries and calls load. load parses the feed on a new thread
 * and posts the result to handler, which appends it on the UI thread and refreshes the matching
 * adapter. The mode field follows the selected tab and tells the context menu and the back key
 * which tab's arrays to use. Downloads go through DownloadVideoService, reached through the binder
 * stored once the bind completes.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Two tabs, one code path: "channel" lists the most subscribed channels and "category" the
 * categories of the categories array. Picking one shows its videos in the tab's video panel; back
 * returns to the tab's list. Index 0 of every per-tab array is the channel tab, 1 the category
 * tab.
 */
public class ChannelVideoListActivity extends TabActivity {

	/**
	 * Tab indexes that also number the per-tab arrays and the message arg1, so CHANNEL must stay 0
	 * and CATEGORY 1 for the loops from CHANNEL to CATEGORY to cover both.
	 */
	static final int CHANNEL = 0;
	static final int CATEGORY = 1;
	//handler constants
	final static int ADD_CHANNELS = 10;
	final static int ADD_ENTRIES = 20;
	final static int LOAD_FAIL = 30;
	//video entry list item menu constants
	final static int MENU_DOWNLOAD = 1;
	final static int MENU_DOWNLOAD_MP3 = 2;
	final static int MENU_DOWNLOAD_AAC = 3;
	final static int MENU_DETAILS = 4;

	/**
	 * Index of the selected tab; only the tab-change listener updates it.
	 */
	int mode = CHANNEL;
	LinearLayout[] listPanels = new LinearLayout[2];
	LinearLayout[] videoListPanels = new LinearLayout[2];
	ListView[] lists = new ListView[2];
	ListView[] videoLists = new ListView[2];
	TextView[] names = new TextView[2];
	/**
	 * One entry list per tab, added in onCreate in tab order; each tab's adapter holds the same
	 * list object, so changes made here show after notifyDataSetChanged.
	 */
	ArrayList<ArrayList<VideoEntry>> videoEntries = new ArrayList<ArrayList<VideoEntry>>();
	LazyLoadVideoEntryAdapter[] adapters = new LazyLoadVideoEntryAdapter[2];
	/**
	 * Channel names backing channelAdapter; only the ADD_CHANNELS branch of the handler appends to
	 * it.
	 */
	ArrayList<String> channels = new ArrayList<String>();
	ArrayAdapter<String> channelAdapter;
	/**
	 * Parallel arrays: categories holds the labels shown and categoryValues holds the feed suffix
	 * at the same position, so both resources need equal length.
	 */
	String[] categories;
	String[] categoryValues;
	/**
	 * The entry last picked from a video context menu.
	 */
	VideoEntry entry;
	Handler handler;
	private ServiceConnection mConnection;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected.
	 */
	private DownloadVideoService serviceBinder;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channel_list);

		TabHost mTabHost = getTabHost();
		// Build.VERSION.SDK is the API level as a string; above 5 the tabs are built by
		// HotVideoListActivity.setupTab, otherwise by the plain indicator with a text and an icon.
		if (Integer.parseInt(Build.VERSION.SDK) > 5) {
			HotVideoListActivity.setupTab(mTabHost, findViewById(R.id.channelVideoEntryListPane),
					"channel", getResources().getText(R.string.channel).toString());
			HotVideoListActivity.setupTab(mTabHost, findViewById(R.id.categoryVideoEntryListPane),
					"category", getResources().getText(R.string.category).toString());
		} else {
			mTabHost.addTab(mTabHost.newTabSpec("channel")
					.setIndicator(getResources().getText(R.string.channel),
							getResources().getDrawable(R.drawable.subscriptions_old))
					.setContent(R.id.channelVideoEntryListPane));
			mTabHost.addTab(mTabHost.newTabSpec("category")
					.setIndicator(getResources().getText(R.string.category),
							getResources().getDrawable(R.drawable.categories_old))
					.setContent(R.id.categoryVideoEntryListPane));
		}
		// Do this trick to create views first, then reset it
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
		// Registered after the two setCurrentTab calls, so those calls leave mode at its initial
		// CHANNEL, which matches tab 0.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				mode = tabId.equals("channel") ? CHANNEL : CATEGORY;
			}
		});

		int[] listPanelIds = { R.id.channelListPanel, R.id.categoryListPanel };
		int[] videoListPanelIds = { R.id.channelVideoListPanel, R.id.categoryVideoListPanel };
		int[] listIds = { R.id.channelList, R.id.categoryList };
		int[] videoListIds = { R.id.channelVideoEntryList, R.id.categoryVideoEntryList };
		int[] nameIds = { R.id.channelName, R.id.categoryName };
		// Fills every per-tab array; each id array above must list the channel view before the
		// category view.
		for (int tab = CHANNEL; tab <= CATEGORY; tab++) {
			// Captured by the click listener, since the loop variable itself cannot be used inside
			// the inner class.
			final int thisTab = tab;
			listPanels[tab] = (LinearLayout) findViewById(listPanelIds[tab]);
			videoListPanels[tab] = (LinearLayout) findViewById(videoListPanelIds[tab]);
			lists[tab] = (ListView) findViewById(listIds[tab]);
			videoLists[tab] = (ListView) findViewById(videoListIds[tab]);
			names[tab] = (TextView) findViewById(nameIds[tab]);
			videoEntries.add(new ArrayList<VideoEntry>());
			adapters[tab] = new LazyLoadVideoEntryAdapter(this, videoEntries.get(tab));
			videoLists[tab].setAdapter(adapters[tab]);
			registerForContextMenu(videoLists[tab]);
			// A tap plays the video online, as the HQ item of the other lists does.
			videoLists[tab].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					VideoEntry video = videoEntries.get(thisTab).get(position);
					Intent intent = new Intent(ChannelVideoListActivity.this, PlayerActivity.class);
					intent.putExtra("mode", "HQ");
					intent.putExtra("videoId", video.videoId);
					intent.putExtra("path", video.contentUrl);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				}
			});
		}

		// The adapter wraps channels itself, so the handler only has to add to that list and
		// notify.
		channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, channels);
		lists[CHANNEL].setAdapter(channelAdapter);
		lists[CHANNEL].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String channel = channels.get(position);
				// URLEncoder.encode with one argument uses the platform default charset and turns
				// a space into "+", so "Foo Bar" asks for users/Foo+Bar/uploads.
				showVideos(CHANNEL, channel, "http://gdata.youtube.com/feeds/api/users/"
						+ URLEncoder.encode(channel) + "/uploads?v=2");
			}
		});

		categories = getResources().getStringArray(R.array.categories);
		categoryValues = getResources().getStringArray(R.array.categoryValues);
		lists[CATEGORY].setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories));
		lists[CATEGORY].setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Label and feed suffix come from the same position: position 2 shows
				// categories[2] and fetches most_popular_ plus categoryValues[2].
				showVideos(CATEGORY, categories[position], "http://gdata.youtube.com/feeds/api/standardfeeds/most_popular_"
						+ categoryValues[position] + "?v=2");
			}
		});

		// Worker threads hand their results to the UI thread: arg1 is the tab and obj the list.
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Runs on the thread that created the handler, the UI thread, so the lists and
				// adapters are changed only here and never by the worker.
				if (msg.what == ADD_CHANNELS) {
					channels.addAll((ArrayList<String>) msg.obj);
					channelAdapter.notifyDataSetChanged();
				} else if (msg.what == ADD_ENTRIES) {
					// Appends rather than replaces; showVideos has already cleared the list before
					// starting the load.
					videoEntries.get(msg.arg1).addAll((ArrayList<VideoEntry>) msg.obj);
					adapters[msg.arg1].notifyDataSetChanged();
				} else if (msg.what == LOAD_FAIL) {
					Toast.makeText(ChannelVideoListActivity.this, getResources().getText(R.string.loadVideoFail),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// One static database adapter is shared with other screens, and it is opened here only
		// when no screen has done so yet.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}

		// serviceBinder is set asynchronously, so the download items work only after
		// onServiceConnected has run.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder) service).getService();
			}

			public void onServiceDisconnected(ComponentName className) {
				serviceBinder = null;
			}
		};
		// Started as well as bound, so downloads go on after this screen closes.
		startService(new Intent(this, DownloadVideoService.class));
		bindService(new Intent(this, DownloadVideoService.class), mConnection, Context.BIND_AUTO_CREATE);

		// The channel list loads once, at start; the tab argument does not matter here, because
		// load picks ADD_CHANNELS from the URL and the handler ignores arg1 for it.
		load(CHANNEL, "http://gdata.youtube.com/feeds/api/channelstandardfeeds/most_subscribed?v=2");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mConnection is nulled after unbinding so that a second call does not unbind again.
		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}
		// The loader cache of each tab's adapter is cleared when the screen goes away.
		for (LazyLoadVideoEntryAdapter adapter : adapters) {
			adapter.mLoader.clearCache();
		}
	}

	/**
	 * Shows a tab's video panel with the name given, and loads the videos of the feed.
	 */
	void showVideos(int tab, String name, String feedUrl) {
		// Clearing and notifying before the load keeps the previous pick's videos off screen while
		// the new feed arrives.
		names[tab].setText(name);
		videoEntries.get(tab).clear();
		adapters[tab].notifyDataSetChanged();
		listPanels[tab].setVisibility(View.GONE);
		videoListPanels[tab].setVisibility(View.VISIBLE);
		load(tab, feedUrl);
	}

	/**
	 * Fetches a feed on a worker thread: the channel feed for the channel list, a video feed for a
	 * tab's videos. Any failure posts LOAD_FAIL.
	 */
	void load(final int tab, final String feedUrl) {
		// The kind of feed is chosen from the URL alone: only a URL containing
		// "/channelstandardfeeds/" is parsed as channels, and every other URL is parsed as videos.
		final boolean isChannelList = feedUrl.contains("/channelstandardfeeds/");
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
					if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = httpUrlConnection.getInputStream();
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// Namespace awareness makes SAX fill localName, which the channel handler
						// compares against bare names such as "entry".
						factory.setNamespaceAware(true);
						XMLReader reader = factory.newSAXParser().getXMLReader();
						// Both handlers are built, but only the one set on the reader gets parse
						// events, and only its result is sent.
						ChannelFeedHandler channelHandler = new ChannelFeedHandler();
						VideoFeedHandler videoHandler = new VideoFeedHandler();
						reader.setContentHandler(isChannelList ? channelHandler : videoHandler);
						reader.parse(new InputSource(inputStream));
						inputStream.close();
						// arg1 carries the tab, so the handler adds to that tab's list whatever
						// tab is selected when the message arrives.
						Message msg = new Message();
						msg.what = isChannelList ? ADD_CHANNELS : ADD_ENTRIES;
						msg.arg1 = tab;
						msg.obj = isChannelList ? channelHandler.channels : videoHandler.getVideoEntries();
						handler.sendMessage(msg);
					} else {
						// A status other than 200 counts as a failure, just like an exception.
						handler.sendEmptyMessage(LOAD_FAIL);
					}
					httpUrlConnection.disconnect();
				} catch (Exception e) {
					// Any exception, from the connection, the parse or a handler, ends in
					// LOAD_FAIL, and a partly parsed result is dropped.
					handler.sendEmptyMessage(LOAD_FAIL);
				}
			}
		}).start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// mode picks the list, since only the selected tab's video list can be long-pressed.
		menu.setHeaderTitle(videoEntries.get(mode).get(info.position).title);
		menu.setHeaderIcon(new BitmapDrawable(adapters[mode].getBitmap(info.position)));
		// Each download copies the loaded thumbnail, so they are offered once it has loaded.
		if (adapters[mode].getBitmap(info.position) != null) {
			menu.add(0, MENU_DOWNLOAD, 0, getResources().getText(R.string.downloadAsVideo));
			menu.add(0, MENU_DOWNLOAD_MP3, 0, getResources().getText(R.string.downloadAsMp3));
			menu.add(0, MENU_DOWNLOAD_AAC, 0, getResources().getText(R.string.downloadAsAac));
		}
		menu.add(0, MENU_DETAILS, 0, getResources().getText(R.string.details));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Kept in a field so that the download and detail branches share the row read here.
		entry = videoEntries.get(mode).get(info.position);
		switch (item.getItemId()) {
		case MENU_DOWNLOAD:
			// The loaded thumbnail is copied onto the entry before the entry goes to the service.
			entry.thumbnail = adapters[mode].getBitmap(info.position);
			serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_VIDEO, 18, null);
			break;
		case MENU_DOWNLOAD_MP3:
			entry.thumbnail = adapters[mode].getBitmap(info.position);
			serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_MP3, 5, null);
			break;
		case MENU_DOWNLOAD_AAC:
			entry.thumbnail = adapters[mode].getBitmap(info.position);
			serviceBinder.startNewDownloadThread(entry, DownloadVideoService.TYPE_AAC, 34, null);
			break;
		case MENU_DETAILS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(entry.title);
			builder.setIcon(new BitmapDrawable(adapters[mode].getBitmap(info.position)));
			builder.setMessage(entry.description);
			builder.setNeutralButton(getResources().getText(R.string.ok), null);
			builder.create().show();
			break;
		}
		// The chosen action is already done above; the superclass result is what gets returned.
		return super.onContextItemSelected(item);
	}

	/**
	 * Back from a tab's videos returns to its list; from a list it leaves the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the current tab shows videos; returning true keeps the
		// activity from finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && videoListPanels[mode].getVisibility() == View.VISIBLE) {
			videoListPanels[mode].setVisibility(View.GONE);
			listPanels[mode].setVisibility(View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 5 are matched in onOptionsItemSelected.
		menu.add(0, 0, 0, getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0, 1, 0, getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 2, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 3, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 4, 0, getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0, 5, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, YoutubeDownloaderActivity.class);
			startActivity(intent);
			// Search, today and play list replace this screen; downloaded, downloading and
			// settings open above it.
			finish();
			break;
		case 1:
			intent = new Intent(this, HotVideoListActivity.class);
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
			intent = new Intent(this, PlayListActivity.class);
			startActivity(intent);
			finish();
			break;
		case 5:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the channels of a channel feed: the author's name of each entry.
	 */
	static class ChannelFeedHandler extends DefaultHandler {
		/**
		 * Channel names in document order, handed as is to the UI thread.
		 */
		ArrayList<String> channels = new ArrayList<String>();
		/**
		 * True between an entry's start and end tags, so name elements outside any entry are
		 * skipped.
		 */
		boolean isInEntry = false;
		/**
		 * Non-null only inside a name element of an entry, and characters are collected only then.
		 */
		StringBuilder name;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (localName.equals("entry")) {
				isInEntry = true;
			} else if (isInEntry && localName.equals("name")) {
				name = new StringBuilder();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (name != null) {
				// SAX may deliver one text node in several chunks, so the pieces are appended.
				name.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// A name end tag while name is null, as for one outside an entry, adds nothing.
			if (localName.equals("name") && name != null) {
				channels.add(name.toString());
				name = null;
			} else if (localName.equals("entry")) {
				isInEntry = false;
			}
		}
	}
}
