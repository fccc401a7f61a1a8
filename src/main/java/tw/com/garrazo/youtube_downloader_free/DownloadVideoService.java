package tw.com.garrazo.youtube_downloader_free;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 下載影片之 Background Service
 *
 */
public class DownloadVideoService extends Service {

	/**
	 * Shared by caller threads and each download thread's completion callback. Adds and removes
	 * hold its lock.
	 */
	List<DownloadThread> threads;
	/**
	 * A Vector, so registration and the notify loops may run on different threads.
	 */
	Vector<DownloadThreadsUpdateListener> listeners = new Vector<DownloadThreadsUpdateListener>();
	static final boolean DEBUG = false;
	static final int TYPE_VIDEO = 1;
	static final int TYPE_MP3 = 2;
	static final int TYPE_AAC = 3;
	
	/**
	 * A local binder: clients in the same process get this service object directly.
	 */
	private final IBinder binder = new DownloadVideoServiceBinder();

	public class DownloadVideoServiceBinder extends Binder {
		DownloadVideoService getService() {
			return DownloadVideoService.this;
		}
	}

	@Override
	public void onCreate() {
		threads = new ArrayList<DownloadThread>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying the service closes the activity's static database adapter and clears it, so
		// later users must create a new one.
		if(YoutubeDownloaderActivity.dbAdapter != null)
			YoutubeDownloaderActivity.dbAdapter.close();
		YoutubeDownloaderActivity.dbAdapter = null;
	}

	/**
	 * Adding an listener to this service.
	 * @param listener Listener to be added.
	 */
	public void addOnDownloadThreadsUpdateListener(
			DownloadThreadsUpdateListener listener) {

		// Duplicates are ignored, so each listener gets one callback per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener, so that a screen that is gone is no longer called or kept.
	 * @param listener Listener to be removed.
	 */
	public void removeOnDownloadThreadsUpdateListener(
			DownloadThreadsUpdateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Remove a download thread from this service.
	 * @param dt Download thread to be removed.
	 */
	public void removeDownloadThread(DownloadThread dt) {
		// A thread not in the list is ignored and triggers no removal callback.
		if (threads.contains(dt)) {
			dt.interrupt();
			synchronized (threads) {
				threads.remove(dt);
			}
			threadRemovedNotify(dt);
		}
	}

	/**
	 * Remove a download thread from this servce.
	 * @param entry The video entry to be removed.
	 */
	public void removeDownloadThread(VideoEntry entry) {
		// The list's lock is held while it is walked, so a download that ends meanwhile waits to
		// remove itself.
		synchronized (threads) {
			Iterator<DownloadThread> iterator = threads.iterator();
			while(iterator.hasNext()) {
				DownloadThread dt = iterator.next();
				// Stopping relies on the isStopped flag rather than interrupt. Partial media files
				// are deleted and the byte count reset to 0.
				if (dt.entry.videoId.equals(entry.videoId)) {
					dt.isStopped = true;
					dt.entry.downloadedBytes = 0;
					dt.removeMediaFiles();
					threads.remove(dt);
					threadRemovedNotify(dt);
					// Leave at once: calling next() after threads.remove would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * 啟動Background Service開始下載影片或是音檔
	 * @param entry The video entry for the downloading target.
	 * @param type The download type.
	 * @param format The download format.
	 * @param downloadUrl The download URL.
	 */
	public void startNewDownloadThread(VideoEntry entry, int type,
									   int format, String downloadUrl) {
		
		// A video already in the list is not started twice, and the call then does nothing.
		if(!isDownloading(entry)) {
			
			DownloadThread dt = new DownloadThread(this, entry, type, format, downloadUrl);
			
			// Runs when the download finishes or stops. The thread removes itself from the list
			// and may shut the service down.
			dt.setOnDownloadCompleteListener(new DownloadThread.OnDownloadCompleteListener() {
			
				@Override
				public void downloadComplete(final DownloadThread dt, final boolean isCompleted) {
											
					dt.isStopped = true;
					synchronized (threads) {
						threads.remove(dt);
					}
					
					threadRemovedNotify(dt);

					// Notify only for finished downloads, and only while the preference is on. It
					// is on by default.
					if(isCompleted) {
						//下載完成通知
						boolean enabled = PreferenceManager.getDefaultSharedPreferences(DownloadVideoService.this).getBoolean("is_notification_enabled", true);
						if(enabled) {
							sendNotification(dt.entry.title, dt.entry.fileName, dt.entry.videoExtensionName);
						}
					}
					
					// Stop the service if there is no download.
					if(threads.size() == 0) {
						ActivityManager acm = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
						boolean isPlaying = false;
						List <ActivityManager.RunningAppProcessInfo> procInfos = acm.getRunningAppProcesses();
						Iterator <ActivityManager.RunningAppProcessInfo> procIterator = procInfos.iterator();
						while(procIterator.hasNext()){
							ActivityManager.RunningAppProcessInfo procInfo = procIterator.next();
							// Any foreground process whose name contains this package name counts
							// as the app being in use.
							if(procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && procInfo.processName.contains(getPackageName())){
								isPlaying = true;
								break;
							}
						}
						if(!isPlaying) {		// 應用程式在前景時，便不停止服務
							stopSelf();
						}
					}

				}
			});
			
			// Listed before it starts, so a download that ends at once still finds itself in the
			// list to remove.
			synchronized (threads) {
				threads.add(dt);
			}
			threadAddedNotify(dt);
			dt.start();
		}
	}

	/**
	 * 取消所有下載中影片或音檔之任務
	 * 並關閉此背景服務
	 */
	public synchronized void stopAllDownloadThreads() {

		// The list's lock is held for the whole loop, so a download that ends meanwhile waits to
		// remove itself.
		synchronized (threads) {
			Iterator<DownloadThread> iterator = threads.iterator();
			while (iterator.hasNext()) {
				DownloadThread dt = iterator.next();

				dt.isStopped = true;
				// State 0 and zero bytes mark the entry as not downloaded, and its partial files
				// are then deleted.
				dt.entry.state = 0;
				dt.entry.downloadedBytes = 0;

				dt.removeMediaFiles();

				// Removing through the iterator keeps the loop valid while the list shrinks.
				iterator.remove();
				threadRemovedNotify(dt);

				// Checked inside the loop, so the shutdown check only passes once, after the last
				// thread is removed.
				if(threads.size() == 0) {
					ActivityManager acm = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
					boolean isPlaying = false;
					List <ActivityManager.RunningAppProcessInfo> procInfos = acm.getRunningAppProcesses();
					Iterator <ActivityManager.RunningAppProcessInfo> procIterator = procInfos.iterator();
					while(procIterator.hasNext()){
						ActivityManager.RunningAppProcessInfo procInfo = procIterator.next();
						if(procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && procInfo.processName.contains(getPackageName())){
							isPlaying = true;
							break;
						}
					}
					if(!isPlaying) {		// 應用程式在前景時，便不停止服務
						stopSelf();
					}
				}
			}
		}
	}

	
	/**
	 * Check if the video is being downloading.
	 * @param entry The video entry.
	 * @return true if a download thread exists for the entry.
	 */
	private boolean isDownloading(VideoEntry entry) {
		synchronized (threads) {
			Iterator<DownloadThread> iterator = threads.iterator();
			while(iterator.hasNext()) {
				DownloadThread dt = iterator.next();
				if(dt.entry.videoId.equals(entry.videoId)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Getting the download list.
	 * @return The Download list.
	 */
	public List<DownloadThread> getAllDownloadThreads() {
		// Returns the live list itself, so callers see later additions and removals.
		return this.threads;
	}

	/**
	 * Notify all listeners that a download thread has been added.
	 * @param t The DownloadThread that added.
	 */
	private void threadAddedNotify(DownloadThread t) {
		// Size is read once, so listeners added during the loop are not called this time.
		int size = listeners.size();

		for (int i = 0; i < size; i++) {
			((DownloadThreadsUpdateListener) listeners.get(i))
					.threadAdded(t);
		}
	}

	private void sendNotification(String title, String fileName, String videoExtensionName) {
		// 替通知設定內容。
		// 首先設定通知的圖示、出現在狀態列中的文字，以及發送的時間。
		int icon = R.drawable.save;
		CharSequence tickerText = getResources().getText(R.string.completeYouTubeDownload).toString();
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		 
		//取得系統的通知服務
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		//設定通知的標題及簡短描述
		Context context = getApplicationContext();
		CharSequence contentTitle = title + " " + getResources().getText(R.string.completed);
		CharSequence contentText = getResources().getText(R.string.completeYouTubeDownload).toString();
		
		//點選通知後所要開啟的 Activity
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/";
		Intent notificationIntent;
		// Only .mp4 and .3gp open as video. Any other extension is offered as audio.
		if (videoExtensionName.equals(".mp4") || videoExtensionName.equals(".3gp")) {
			notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
			// The file path is savePath + fileName + extension, e.g.
			// ".../MicroMacro-Youtube/clip.mp4".
			notificationIntent.setDataAndType(Uri.fromFile(new File(savePath + fileName + videoExtensionName)), "video/*");
		}
		else {
			notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
			notificationIntent.setDataAndType(Uri.fromFile(new File(savePath + fileName + videoExtensionName)), "audio/*");
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		//用上述的資訊來設定通知
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		//發出通知
		final int SIMPLE_NOTIFICATION_ID = 1;
		notification.number += 1;
		notification.ledARGB = Color.GREEN;
        // The LED blinks 300 ms on, 1000 ms off.
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        // Auto-cancel removes the notice once it is tapped.
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// The fixed id 1 means a later completion replaces the earlier notice instead of adding
		// another.
		mNotificationManager.notify(SIMPLE_NOTIFICATION_ID, notification);
	}

	/**
	 * Notify all listeners that a download thread has been removed.
	 * @param t The DownloadThread that removed.
	 */
	private void threadRemovedNotify(DownloadThread t) {
		int size = listeners.size();
		
		for (int i = 0; i < size; i++) {
			((DownloadThreadsUpdateListener) listeners.get(i))
					.threadRemoved(t);
		}
	}
}
