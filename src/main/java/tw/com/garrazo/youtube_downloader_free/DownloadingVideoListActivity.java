/*
 * Shows the downloads a background service is running and lets the user start or cancel them.
 * onCreate checks external storage, then starts and binds the service and builds the list. Once
 * the service connects, the launching intent is read for a video id: a vnd.youtube URI, a watch
 * link, or shared text with a v= parameter. If an id is found, a dialog offers video, MP3 or AAC,
 * and each choice fetches the video's feed entry and thumbnail on a worker thread and hands them
 * to the service. A once-per-second loop, the service's add/remove callbacks and the context menu
 * all post to one handler, which refreshes the adapter's copy of the thread list on the UI thread.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runnable drives the one-second refresh loop, and DownloadThreadsUpdateListener lets the service
 * report threads being added or removed.
 */
public class DownloadingVideoListActivity extends Activity implements Runnable, DownloadThreadsUpdateListener{
	private ServiceConnection mConnection;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private DownloadVideoService serviceBinder;
	ListView videoEntryDownloadingList ;
	private Thread updateThread;
	/**
	 * Written while reading the launching intent and read later by the threads the download dialog
	 * starts, so it is set before showDialog(0) runs.
	 */
	String videoId = null;
	/**
	 * Empty until the service connects; after that it holds whatever getAllDownloadThreads
	 * returned, and the handler copies it into the adapter.
	 */
	List<DownloadThread> downloadThreads;
	static final boolean DEBUG = false;
    String TAG = "DownloadingVideoListActivity";
    /**
     * Created on the UI thread in onCreate, so handleMessage runs there; arg1 20 refreshes the
     * list and arg1 30 sets the window title.
     */
    Handler handler;
    DownloadingVideoEntryAdapter adapter;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloading_list);
		videoEntryDownloadingList = (ListView) findViewById(R.id.videoEntryDownloadingList);
		registerForContextMenu(videoEntryDownloadingList);
		// Without mounted storage, an alert closes the screen on OK; the rest of onCreate still
		// runs, so the service is started and bound either way.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadingVideoListActivity.this);
			alertDialogBuilder.setTitle(getResources().getText(R.string.error));
			alertDialogBuilder.setMessage(getResources().getText(R.string.plsInsertMemoryCard));
			alertDialogBuilder.setNeutralButton(getResources().getText(R.string.ok), new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadingVideoListActivity.this.finish();
				}
			});
			alertDialogBuilder.create().show();
		}else{
			// The downloads root folder is created only when absent, with a toast saying so.
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/");
			if(!folder.exists()){
				folder.mkdir();
				Toast.makeText(DownloadingVideoListActivity.this, getResources().getText(R.string.createNewRootFolder), Toast.LENGTH_LONG).show();
			}
		}
		downloadThreads = new ArrayList<DownloadThread>();
        //配置Service连接事件监听器
        mConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast to the service's own binder class works because the service runs in
				// this app's process and hands back itself.
				serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder) service).getService();
				Intent it = getIntent();
				String vDataStr = null;
				// Data comes with link-view intents; without it, the share path below reads
				// EXTRA_TEXT.
				if(it.getData() != null){
					vDataStr = it.getData().toString();
					if(vDataStr != null && vDataStr.startsWith("vnd.youtube")){
						int index = vDataStr.indexOf(":");
						if( index == -1 ){
							return;
						}
						//view usually is the video links in mobile youtube web page
						videoId = vDataStr.substring(index+1, index+12);
						showDialog(0);
					}else if(vDataStr != null && ( vDataStr.startsWith("http://") ||vDataStr.startsWith("https://") ) ) {
						//view is not from mobile youtube web page
						//start from video link and watch video
						int index = vDataStr.indexOf("watch?v=");
						// A link without the marker offers no download, and the list is still shown.
						if( index != -1){
							videoId = vDataStr.substring(index+8, index+19);
							showDialog(0);
						}
					}
				}else{
					//start from video share and start downloading will be here
					if(it.getStringExtra(Intent.EXTRA_TEXT) != null) {		
						try {
							URL url = new URL(it.getStringExtra(Intent.EXTRA_TEXT));
							String[] query = url.getQuery().split("&");
							for(String q: query){
								if(q.split("=")[0].equals("v")){
									videoId = q.split("=")[1];
									showDialog(0);
									break; 
								}
							}
						} catch (Exception e) {
						}
					}
				}
				// Whether or not an id was found, the screen registers for add/remove callbacks
				// and takes the service's current threads. The adapter is assigned later in
				// onCreate, but this callback is delivered on the main thread after onCreate
				// returns, so it is already set.
				serviceBinder.addOnDownloadThreadsUpdateListener(DownloadingVideoListActivity.this); 
				downloadThreads = serviceBinder.getAllDownloadThreads();
				// setThreads only copies; the next refresh message redraws the rows.
				adapter.setThreads(downloadThreads);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBinder = null;
			}
        };            
        Intent service = new Intent(DownloadingVideoListActivity.this,
				DownloadVideoService.class);
		// Starting the service before binding keeps it running after onDestroy unbinds, so
		// downloads go on without this screen; a bind with BIND_AUTO_CREATE alone would let it
		// stop with its last client.
		startService(service);
        Intent intent = new Intent(DownloadingVideoListActivity.this,
				DownloadVideoService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);           
		
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The adapter's copy is replaced from the current list before the redraw, so
				// progress changes and removed rows appear together.
				if(msg.arg1 == 20){
					if(DownloadingVideoListActivity.this.adapter != null){
						adapter.setThreads(downloadThreads);
						adapter.notifyDataSetChanged();
					}
				}else if (msg.arg1 == 30){
					getWindow().setTitle(getResources().getText(R.string.downloading));
				}
			}
		};
		// Posting the title change means it is applied only after onCreate has returned.
		Message msg = new Message();
		msg.arg1 = 30;
		handler.sendMessage(msg);
		adapter = new DownloadingVideoEntryAdapter(this,
				downloadThreads);
		TextView text = (TextView) findViewById(R.id.emptyDownloadingList);
		text.setText(getResources().getText(R.string.noDownloadingVideo));
		// The empty view shows whenever the adapter count is zero, including before the service
		// connects.
		videoEntryDownloadingList.setEmptyView(text);
		videoEntryDownloadingList.setAdapter(adapter);
		// The loop starts last, after the handler and adapter it relies on exist.
		updateThread = new Thread(this);
		updateThread.start();
	}
	public void onRestart() {		
		super.onRestart();
	}
	public void onResume() {
		super.onResume();
		// Only a hint to the VM to collect garbage.
		System.gc();
	}
	public void onPause() {
		super.onPause();
	}
	public void onDestroy() {
		super.onDestroy();
		// The refresh thread ends, and the service no longer reports to this screen.
		updateThread.interrupt();
		if (serviceBinder != null) {
			serviceBinder.removeOnDownloadThreadsUpdateListener(this);
		}
		if (mConnection != null) {
            // The service, having been started in onCreate, keeps running after this unbind;
            // clearing the field prevents a second unbind.
            unbindService(mConnection);
            mConnection = null;
        } 
	}
	public void onStop() {
		super.onStop();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back at the task root finishes the screen explicitly; both branches then run the default
		// key handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isTaskRoot()) {
			finish();
			result = super.onKeyDown(keyCode, event);    
		} else { 
			result = super.onKeyDown(keyCode, event);    
		}         
		return result;
	} 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getText(R.string.option));
		// Item ids 1 and 2 are the cases handled in onContextItemSelected.
		menu.add(0,1,0,getResources().getText(R.string.cancelDownload));
		menu.add(0,2,0,getResources().getText(R.string.cancelAllDownload));
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
		.getMenuInfo();
		switch (id) {
		case 1:
			// info.position indexes the list the adapter shows, so the row the user pressed maps
			// to the same thread.
			DownloadThread t = (DownloadThread) adapter.getItem(info.position);
			// The thread is flagged to stop, and the service removes it from its list (the one
			// this screen shows) and deletes its partial files, as the search list's cancel does.
			t.isStopped = true;
			t.entry.state = 0;
			serviceBinder.removeDownloadThread(t.entry);
			// A refresh is posted so the row disappears now rather than on the next one-second
			// tick.
			Message msg = new Message();
			msg.arg1 = 20;
			handler.sendMessage(msg);
			Toast.makeText(this, getResources().getText(R.string.downloadHasBeenCancelled),
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			// The service stops every thread, then this screen's list is emptied; removeAll given
			// the list itself removes every element.
			serviceBinder.stopAllDownloadThreads();
			this.downloadThreads.removeAll(this.downloadThreads);
			Message msg2 = new Message();
			msg2.arg1 = 20;
			handler.sendMessage(msg2);
			Toast.makeText(this, getResources().getText(R.string.allDownloadHasBeenCancelled),
					Toast.LENGTH_SHORT).show();
			
			break;
		}
		// The item is fully handled above; the superclass result is returned as is.
		return super.onContextItemSelected(item);
	}
	public void run() {
		while (true) {
			try {				
				// One refresh per second is what moves the percentages on screen; exceptions other
				// than the interrupt are ignored and the loop continues.
				Thread.sleep(1000);
				Message m = new Message();
				m.arg1 = 20;
				handler.sendMessage(m);
			} catch (InterruptedException e) {
				// onDestroy ends the refreshes
				return;
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Draws one row per DownloadThread from its own list reference, which setThreads replaces with
	 * a fresh copy on each refresh.
	 */
	public class DownloadingVideoEntryAdapter extends BaseAdapter {

		Context context;

		List<DownloadThread> threads = new ArrayList<DownloadThread>();

		public DownloadingVideoEntryAdapter(Context context,
				List<DownloadThread> arrayList) {
			super();
			this.context = context;
			// The given list itself is kept, not a copy, until the first setThreads.
			this.threads = arrayList; 
		}
		@Override
		public int getCount() {
			return threads.size();
		}
		@Override
		public Object getItem(int position) {
			return threads.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Adds under the list's lock and redraws; notifyDataSetChanged must be called on the UI
		 * thread.
		 */
		public void addItem(DownloadThread thread) {
			synchronized (threads) {
				threads.add(thread);
			}
			notifyDataSetChanged();
		}
		/**
		 * Keeps a copy, taken on the UI thread: the service's list changes on download threads,
		 * and a list whose count changes before it is notified makes ListView throw.
		 */
		public void setThreads(List<DownloadThread> threads) {
			// The lock is taken on the list passed in, since the parameter hides the field.
			synchronized (threads) {
				this.threads = new ArrayList<DownloadThread>(threads);
			}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout entryView;
			// A recycled row arrives as convertView and is refilled below instead of inflating a
			// new layout.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(this.context);
				entryView = (LinearLayout) inflater.inflate(
						R.layout.downloading_entry, parent, false);
			} else {
				entryView = (LinearLayout) convertView;
			}
			if (this.threads != null && this.threads.size() > 0) {
				// position past the end of the list: return the view unchanged
				if (position >= this.threads.size()) {
					return entryView;
				}
				VideoEntry entry = this.threads.get(position).entry;
				TextView titleView = (TextView) entryView
						.findViewById(R.id.titleDownloading);
				if (entry.title != null)
					titleView.setText(entry.title);
				TextView descriptionView = (TextView) entryView
						.findViewById(R.id.descriptionDownloading);
				
				descriptionView.setText(entry.description);
				TextView durationView = (TextView) entryView
						.findViewById(R.id.durationDownloading);
				// A duration of zero or less shows "???"; otherwise Utility.secondsToTime formats
				// the seconds.
				if (entry.duration > 0){
					durationView.setText(Utility.secondsToTime(entry.duration));
				}else{
					durationView.setText("???");
				}
				TextView sizeView = (TextView) entryView
						.findViewById(R.id.sizeDownloading);
				// State 4 shows the converting label in place of any progress figure.
				if (entry.state == 4){
					sizeView.setTextColor(Color.YELLOW);
					sizeView.setText(getResources().getText(R.string.converting));
				}else if (entry.mediaLen > 0) {
					// With 2621440 of 5242880 bytes, 262144000 / 5242880 gives 50 by integer
					// division, and 5242880 / 1024 gives 5120, so the row reads "50%/5120 KB".
					long percent = entry.downloadedBytes * 100 / entry.mediaLen;
					sizeView.setTextColor(Color.YELLOW);
					sizeView.setText(percent + "%/" + entry.mediaLen / 1024
							+ " KB");
				} else {
					// Without a known media length no percentage can be computed, so a fixed label
					// shows instead.
					sizeView.setTextColor(Color.YELLOW);
					sizeView.setText(getResources().getText(R.string.fileSizeIsNotAvaiable));
				}
			}
			return entryView;
		}
	}
	/**
	 * The service's list is re-read only while bound, and the refresh is posted to the handler, so
	 * the redraw happens on the UI thread whichever thread makes this call.
	 */
	public void threadAdded(DownloadThread t) {
		if(this.serviceBinder != null){
			this.downloadThreads = serviceBinder.getAllDownloadThreads();
		}
		Message m = new Message();
		m.arg1 = 20;
		handler.sendMessage(m);
	}
	/**
	 * Handled exactly as threadAdded.
	 */
	public void threadRemoved(DownloadThread t) {
		if(this.serviceBinder != null){
			this.downloadThreads = serviceBinder.getAllDownloadThreads();
		}
		Message m = new Message();
		m.arg1 = 20;
		handler.sendMessage(m);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The ids given here are the cases in onOptionsItemSelected; the order of these calls, not
		// the ids, sets the display order.
		menu.add(0,0,0,getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0,2,0,getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0,1,0,getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0,6,0,getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0,4,0,getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0,3,0,getResources().getText(R.string.setting)).setIcon(R.drawable.setting); 
		return true; 
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;
		LayoutInflater layoutInflater = null;
		View entryView = null;	
		AlertDialog.Builder builder = new AlertDialog.Builder(
				DownloadingVideoListActivity.this);
		// Search, today, playlist and channel replace this screen by finishing it, while
		// downloaded and settings leave it below them.
		switch(id){
		case 0:
			intent = new Intent(this,YoutubeDownloaderActivity.class);
			startActivity(intent); 
			this.finish();
			break;
		case 1:
			intent = new Intent(this,DownloadedVideoListActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this,HotVideoListActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case 3:
			intent = new Intent(this,SettingsActivity.class);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(this,PlayListActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case 5:      
			layoutInflater = LayoutInflater.from(this);
			entryView = layoutInflater.inflate(R.layout.about_garrazo, null);
			builder.setTitle(getResources().getText(R.string.aboutGarrazo));
			builder.setView(entryView); 
			builder.setInverseBackgroundForced(true);			
			builder.create().show();
			break;
		case 6:
			intent = new Intent(this,ChannelVideoListActivity.class);
			startActivity(intent);
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	} 
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 0 is requested with showDialog from onServiceConnected; cancelling it with back
		// or an outside tap finishes the activity.
		case 0: {
			final CharSequence[] items = {
					getResources().getText(R.string.downloadAsVideo), 
					getResources().getText(R.string.downloadAsMp3), 
					getResources().getText(R.string.downloadAsAac)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					DownloadingVideoListActivity.this.finish();
				} 
			});
			builder.setTitle(getResources().getText(R.string.downloadTypes)); 
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item) {
					case 0:
						// The network and parsing work runs on a new thread because Android
						// forbids network calls on the UI thread; the three choices differ only in
						// the type constant and number passed to startNewDownloadThread.
						new Thread(new Runnable(){
							public void run(){
								// videoId is read when the thread runs, not when the choice is
								// made.
								String feedUrlStr = "http://gdata.youtube.com/feeds/mobile/videos/"
									+ videoId;
								try {
									URL url = new URL(feedUrlStr);
									HttpURLConnection conn = (HttpURLConnection) url
											.openConnection();
									InputStream is = conn.getInputStream();
									SAXParserFactory spf = SAXParserFactory.newInstance();
									SAXParser sp = spf.newSAXParser();
									XMLReader xr = sp.getXMLReader();
									// Namespace processing is switched on so VideoFeedHandler
									// receives element namespaces.
									xr.setFeature("http://xml.org/sax/features/namespaces", true);
									// do not resolve external entities from the remote feed
									try {
										xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
										xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									} catch (Exception ignored) {
									}
									VideoFeedHandler videoFeedHandler = new VideoFeedHandler();
									xr.setContentHandler(videoFeedHandler);
									InputSource source = new InputSource(is);
									xr.parse(source);
									is.close();
									conn.disconnect();
									// Only the first parsed entry is used; an empty result throws
									// into the catch, as does any failed fetch or parse, and then
									// no download starts and the trace is only printed.
									VideoEntry ve = videoFeedHandler.getVideoEntries().get(0);
									url = new URL(ve.thumbnailUrl);
									conn = (HttpURLConnection) url.openConnection();
									is = conn.getInputStream();
									// A stream that does not decode gives null, and the scaling to
									// 80 by 60 then throws into the catch.
									ve.thumbnail = BitmapFactory.decodeStream(is);
									ve.thumbnail = Bitmap.createScaledBitmap(
											ve.thumbnail, 80, 60, true);
									is.close();
									conn.disconnect();
									// The id from the intent is copied onto the entry before the
									// service receives it.
									ve.videoId = videoId;									
									serviceBinder.startNewDownloadThread(
											ve,
											DownloadVideoService.TYPE_VIDEO
											,18,null);
								}catch(Exception e){
									e.printStackTrace();
								} 
							}
						}).start();
						
						break;
					case 1:
						// Same steps as the video choice, passing TYPE_MP3.
						new Thread(new Runnable(){
							public void run(){
								String feedUrlStr = "http://gdata.youtube.com/feeds/mobile/videos/"
										+ videoId;
									try {
										URL url = new URL(feedUrlStr);
										HttpURLConnection conn = (HttpURLConnection) url
												.openConnection();
										InputStream is = conn.getInputStream();
										SAXParserFactory spf = SAXParserFactory.newInstance();
										SAXParser sp = spf.newSAXParser();
										XMLReader xr = sp.getXMLReader();
										xr.setFeature("http://xml.org/sax/features/namespaces", true);
										// do not resolve external entities from the remote feed
										try {
											xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
											xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
										} catch (Exception ignored) {
										}
										VideoFeedHandler videoFeedHandler = new VideoFeedHandler();
										xr.setContentHandler(videoFeedHandler);
										InputSource source = new InputSource(is);
										xr.parse(source);
										is.close();
										conn.disconnect();
										VideoEntry ve = videoFeedHandler.getVideoEntries().get(0);
										url = new URL(ve.thumbnailUrl);
										conn = (HttpURLConnection) url.openConnection();
										is = conn.getInputStream();
										ve.thumbnail = BitmapFactory.decodeStream(is);
										ve.thumbnail = Bitmap.createScaledBitmap(
												ve.thumbnail, 80, 60, true);
										is.close();
										conn.disconnect();
										ve.videoId = videoId;									
										serviceBinder.startNewDownloadThread(
												ve,
												DownloadVideoService.TYPE_MP3
												,5,null);
									}catch(Exception e){
										e.printStackTrace();
									} 
							}
						}).start();
						break;
					case 2:
						// Same steps as the video choice, passing TYPE_AAC.
						new Thread(new Runnable(){
							public void run(){
								String feedUrlStr = "http://gdata.youtube.com/feeds/mobile/videos/"
										+ videoId;
									try {
										URL url = new URL(feedUrlStr);
										HttpURLConnection conn = (HttpURLConnection) url
												.openConnection();
										InputStream is = conn.getInputStream();
										SAXParserFactory spf = SAXParserFactory.newInstance();
										SAXParser sp = spf.newSAXParser();
										XMLReader xr = sp.getXMLReader();
										xr.setFeature("http://xml.org/sax/features/namespaces", true);
										// do not resolve external entities from the remote feed
										try {
											xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
											xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
										} catch (Exception ignored) {
										}
										VideoFeedHandler videoFeedHandler = new VideoFeedHandler();
										xr.setContentHandler(videoFeedHandler);
										InputSource source = new InputSource(is);
										xr.parse(source);
										is.close();
										conn.disconnect();
										VideoEntry ve = videoFeedHandler.getVideoEntries().get(0);
										url = new URL(ve.thumbnailUrl);
										conn = (HttpURLConnection) url.openConnection();
										is = conn.getInputStream();
										ve.thumbnail = BitmapFactory.decodeStream(is);
										ve.thumbnail = Bitmap.createScaledBitmap(
												ve.thumbnail, 80, 60, true);
										is.close();
										conn.disconnect();
										ve.videoId = videoId;									
										serviceBinder.startNewDownloadThread(
												ve,
												DownloadVideoService.TYPE_AAC
												,34,null);
									}catch(Exception e){
										e.printStackTrace();
									} 
							}
						}).start();
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		} 
		}
		// Any id other than 0 yields null here.
		return dialog;
	}
}
