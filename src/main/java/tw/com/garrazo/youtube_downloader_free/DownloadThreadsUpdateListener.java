/*
 * Callbacks notified when a DownloadThread is added or removed.
 */
package tw.com.garrazo.youtube_downloader_free;

public interface DownloadThreadsUpdateListener {
	public void threadAdded(DownloadThread downloadThread);
	public void threadRemoved(DownloadThread downloadThread);
}
