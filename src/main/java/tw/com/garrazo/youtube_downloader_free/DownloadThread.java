/*
 * Downloads one media stream for a VideoEntry on its own thread and, for audio requests, turns the
 * downloaded container into a bare MP3 or AAC file. run picks a format number and calls saveVideo.
 * saveVideo either uses the given download URL or fetches the entry's page and takes that format's
 * stream URL from the page's format map. It then writes the stream to a folder on external
 * storage, resuming with Range requests when the stream breaks off. When the byte count matches
 * the announced length, extractAudio converts audio downloads, the thumbnail is saved as JPEG and
 * writeToDb records the entry in the app database and the media store. Being volatile, isStopped
 * can be set from another thread to stop every copy loop, and results go to the listener's
 * downloadComplete.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadThread extends Thread {
	/**
	 * Only this many bytes of the page are read, because len is always 0 when the buffer is sized.
	 * A format map that starts beyond the first 256 KB is not found, and the download fails.
	 */
	static final int MAX_PAGE_SIZE = 256*1024;
	/**
	 * Each read of the media stream moves at most 8 KB into the file before the next yield.
	 */
	static final int BUFFER_SIZE = 1024*8;
	/**
	 * Starting value of redownloadCount. Each failed connect attempt and each resume round costs
	 * one and is followed by a 10-second sleep, so the budget allows about ten minutes of waiting
	 * before isStopped is set.
	 */
	static final int MAX_AUTO_REDOWNLOAD_COUNT = 60;
	/**
	 * Marker searched for in the page text. The stream list is taken from the character right
	 * after its closing quote, so the key must match the page's JSON spacing exactly.
	 */
	static String formatMapKey = "url_encoded_fmt_stream_map"+"\": \"";
	/**
	 * Sent on every media request; the page request sends the same string as a literal.
	 */
	static String USERAGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5";
	/**
	 * Static, so once any thread is built with debug_mode on, logging stays on for every later
	 * DownloadThread in the process.
	 */
	static boolean DEBUG = false;
	
	DbAdapter dbAdapter;
	
	String formatUrl = "&fmt=";
	String formatUrl2 = "&fmt=";
		
	Context context;
	VideoEntry entry;
	/**
	 * Compared with TYPE_VIDEO, TYPE_MP3 and TYPE_AAC. It decides whether the stream goes to the
	 * final name or to a .tmp file, whether extractAudio runs, and which media store table
	 * writeToDb fills.
	 */
	int type;
	/**
	 * When non-null this is used as the stream address as is, and the page is never fetched.
	 */
	String downloadUrl;
	int fmt;
	
	/**
	 * Each entry is removed from the title before it becomes a file name, so a title like a:b/c?
	 * becomes abc.
	 */
	String[] reservedChars = {"|", "\\", "?", "*", "<", "\"", ":", ">", "+", "[", "]", "/", "'"};
		
	OnDownloadCompleteListener listener;
	/**
	 * Starts true and is cleared only in run, so saveVideo called without run returns at once when
	 * it has to look up the page. The copy loops check it between buffers.
	 */
	volatile boolean isStopped = true;
	String TAG = "DownloadThread";
	
	/**
	 * Shared by the first connect loop and both resume loops of one saveVideo call; reaching 0
	 * sets isStopped, which ends whichever loop is running.
	 */
	int redownloadCount = MAX_AUTO_REDOWNLOAD_COUNT;
	
	public DownloadThread(Context context, VideoEntry entry, int type,
			int fmt, String downloadUrl) {
		this.context = context;
		this.entry = entry;
		this.type = type;
		this.downloadUrl = downloadUrl;
		this.fmt = fmt;
		
		// The debug_mode preference can only switch DEBUG on here, never off.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean debug = settings.getBoolean("debug_mode", false);
				
		if (debug) DEBUG = true;
	}
	
	@Override
	public void run() {
		// The entry is always saved with the .mp4 extension. If fmt is none of the three listed
		// and type is not TYPE_MP3 or TYPE_AAC, nothing is downloaded and the listener is never
		// called.
		isStopped = false;
		entry.videoExtensionName = ".mp4";
		// A requested format of 18, 22 or 37 wins over the type; otherwise TYPE_MP3 downloads
		// format 5 and TYPE_AAC format 34, whose containers extractAudio later unpacks.
		if (fmt == 18 || fmt == 22 || fmt == 37) {
			saveVideo(entry, fmt);
		}
		else if (type == DownloadVideoService.TYPE_MP3) {
			saveVideo(entry, 5);
		}
		else if (type == DownloadVideoService.TYPE_AAC) {
			saveVideo(entry, 34);
		}
	}
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Runs in three stages: find the stream URL, open a connection that answers 200 and choose a
	 * free file name, then copy the stream with resume rounds. The outcome is then checked and
	 * either finished (audio extraction, thumbnail, database) or reported as a failure.
	 */
	void saveVideo(VideoEntry videoEntry, int fmt) {
		int len = 0;
		int actual = 0;
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection httpUrlConnection = null;
		String path = null;
		
		// could be download continuously, so videoEntry could have been downloaded completely before
		if (videoEntry.mediaLen > 0 && videoEntry.mediaLen == videoEntry.downloadedBytes) {
			listener.downloadComplete(this, false);
			if (DEBUG) Log.d(TAG, "return 1");
			return;
		}
				
		if (DEBUG) Log.d(TAG, "videoEntry ="+videoEntry);

		try {
			// state is set to 1 while the URL is looked up, 2 while streaming, 4 while
			// extractAudio runs and 3 once complete. A stopped or failed download sets it back to
			// 0.
			videoEntry.state = 1;
			
			if (downloadUrl != null) {
				path = downloadUrl;
			}
			else {
				if (isStopped) {
					listener.downloadComplete(this, false);
					videoEntry.state = 0;
					return;
				}
				
				if (DEBUG)Log.d(TAG, "videoEntry.contentUrl ="+videoEntry.contentUrl);
				
				// The page is requested with &nomobile=1 appended to contentUrl.
				URL url = new URL(videoEntry.contentUrl+"&nomobile=1");
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5");
				is = httpUrlConnection.getInputStream();
				if (DEBUG)Log.d(TAG, "len 1="+len);
				// len is still 0 at this point, so the page buffer is always MAX_PAGE_SIZE bytes.
				if (len <= 0) len = MAX_PAGE_SIZE;
				byte[] data = new byte[len];
				if (DEBUG)Log.d(TAG, "len 2="+len);
				int bytesread = 0;
				try {
					// Fills the buffer until it is full, the stream ends (actual becomes -1) or
					// the download is stopped; bytesread counts what actually arrived.
					while (bytesread < len && actual != -1 && !isStopped) {
						actual = is.read(data, bytesread, len - bytesread);
						if (actual != -1) bytesread += actual;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A page that breaks off fails the download, as a page without the format map does.
					is.close();
					httpUrlConnection.disconnect();
					videoEntry.state = 0;
					listener.downloadComplete(this, false);
					return;
				}
				if (DEBUG)Log.d(TAG, "page bytesread ="+bytesread);
				
				if (isStopped) {
					listener.downloadComplete(this, false);
					is.close();
					httpUrlConnection.disconnect();
					videoEntry.state = 0;
					listener.downloadComplete(this, false);
					if (DEBUG)Log.d(TAG, "return 2");
					return;
				}
				
				is.close();
				httpUrlConnection.disconnect();
				
				// Only the bytes that arrived are decoded. A UTF-8 sequence cut at the buffer end
				// decodes to a replacement character rather than failing.
				String xml = new String(data, 0, bytesread, "UTF-8");
				
				// A title already set on the entry is kept; otherwise the text between the title
				// tags is used, 7 being the length of <title>. When the page has no title tag,
				// substring throws and the outer handler reports failure.
				int index = xml.indexOf("<title>");
				int index2 = xml.indexOf("</title>");
				if (videoEntry.title == null)
					videoEntry.title = xml.substring(index+7, index2);
				// Every character below code 32, such as a tab or a newline, is removed wherever
				// it occurs in the title.
				char[] chars = videoEntry.title.toCharArray();
	            for(int i = 0; i < chars.length; i++) {
	                if(chars[i] < 32) //灌水字元判斷
	                	videoEntry.title = videoEntry.title.replace(""+chars[i], "");
	            }				
				
				index = xml.indexOf(formatMapKey);
				if (DEBUG)Log.d(TAG, "index 1 ="+index);
				if (index == -1) {
					listener.downloadComplete(this, false);
					videoEntry.state = 0;
					if (DEBUG)Log.d(TAG, "return 3");
					return;
				}
				// Everything after the key is kept. Quotes are dropped and the text is split on
				// commas, giving one piece per stream entry.
				xml = xml.substring(index+formatMapKey.length());
				xml = xml.replace("\"", "");
				String[] params = xml.split(",");
				for (String param : params) {
					if (DEBUG)Log.d(TAG, "param ="+param);
					
					// urlNumber is all the text after the first itag= in the piece, so it equals
					// the format number only when nothing follows it. A piece without itag= makes
					// [1] throw, and the outer handler fails the download.
					String urlNumber = param.split("itag=")[1];
					if (DEBUG)Log.d(TAG, "fmt ="+urlNumber);
					
					// url= is removed wherever it appears in the piece, leaving the address at its
					// start.
					String fmtUrl = param.replace("url=", "");
					if (urlNumber.equals(""+fmt)) {
						fmtUrl = fmtUrl.replace("%3A", ":");
						fmtUrl = fmtUrl.replace("%2F", "/");
						fmtUrl = fmtUrl.replace("%3F", "?");
						fmtUrl = fmtUrl.replace("%3D", "=");
						fmtUrl = fmtUrl.replace("%26", "&");
						fmtUrl = fmtUrl.replace("%22", "\"");
						fmtUrl = fmtUrl.replace("%3B", ";");
						fmtUrl = fmtUrl.replace("%2B", "+");
						fmtUrl = fmtUrl.replace("%2C", ",");
						fmtUrl = fmtUrl.replace("\\u0026", ",");
						fmtUrl = fmtUrl.replace("%252C", ",");
						index = fmtUrl.indexOf(",quality=");
						if (index != -1)
							fmtUrl = fmtUrl.substring(0, index);
						if (DEBUG)Log.d(TAG, "path="+fmtUrl);
						
						// The first matching piece wins. If none matches, path stays null and new
						// URL below throws.
						path = fmtUrl;
						break;
					}
				}
			}

		} catch (Exception ex) {
			// Any failure while finding the URL clears the progress and reports failure; no file
			// has been created yet.
			ex.printStackTrace();
			videoEntry.state = 0;
			videoEntry.downloadedBytes = 0;
			listener.downloadComplete(this, false);
			if (DEBUG)Log.d(TAG, "return 4 ="+ex.getLocalizedMessage());
			return;
		}
				
		//		download video
		try {
			if (DEBUG)Log.d(TAG, "path1 ="+path);
			URL url = new URL(path);
			File mediaFile;
			byte buffer[];
			while (true) {
				int response = 0;
				try {
					// Each pass opens a fresh connection with a 5-second read timeout.
					httpUrlConnection = (HttpURLConnection) url.openConnection();
					httpUrlConnection.setReadTimeout(5000);
					httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
					
					response = httpUrlConnection.getResponseCode();
					if (DEBUG)Log.d(TAG, "response1 ="+response);
				} catch (Exception e) {
					// A failed connect leaves response at 0, so this pass goes on to the sleep and
					// costs one retry.
					e.printStackTrace();
					httpUrlConnection.disconnect();
					httpUrlConnection = (HttpURLConnection) url.openConnection();
				}
				
				// keep reconnecting until the server answers 200 or the download is stopped
				if (response == HttpURLConnection.HTTP_OK || isStopped) {
					String headerName;
					String headerValue;
					// Logs the headers in debug mode only. The loop ends at the first index where
					// both key and value are null.
					if (DEBUG) {
						if (DEBUG)Log.d(TAG, "response ="+response);
						
					headerName = null;
					headerValue = null;
					for (int j = 0; ; j++) {
						headerName = httpUrlConnection.getHeaderFieldKey(j);
						headerValue = httpUrlConnection.getHeaderField(j);
						if (DEBUG)Log.d(TAG, "headerName ="+headerName);
						if (DEBUG)Log.d(TAG, "headerValue ="+headerValue);
						
						if (headerName == null && headerValue == null) {
							break;
						}
					}
					}
					is = httpUrlConnection.getInputStream();
					// mediaLen is the Content-Length, or -1 when the server sends none. Completion
					// later requires downloadedBytes to equal it.
					videoEntry.mediaLen = httpUrlConnection.getContentLength();
					if (DEBUG)Log.d(TAG, "videoEntry.mediaLen ="+videoEntry.mediaLen);

					videoEntry.state = 2;

					int num = 1;
					int lenReservedChars = reservedChars.length;
					// The file name is built from the title once the reserved characters are
					// removed, for example a:b becomes ab.
					String newFileName = new String(videoEntry.title);
					for (int i = 0; i < lenReservedChars; i++) {
						if (DEBUG)Log.d(TAG, "reservedChars[i] ="+reservedChars[i]);
						newFileName = newFileName.replace(reservedChars[i], "");
					}
					if (DEBUG)Log.d(TAG, "newFileName = "+newFileName);
					
					String tmpNewFileName = new String(newFileName);
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/MicroMacro-Youtube/" + newFileName + videoEntry.videoExtensionName;
					File file = new File(filePath);
					// Existing files are never overwritten: "clip.mp4" becomes "clip(1)", then
					// "clip(2)", and so on. A name is taken only when none of its video, .mp3,
					// .aac or .tmp files exists, whatever type of download wrote them.
					String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/";
					while (file.exists() || new File(folderPath + tmpNewFileName + ".mp3").exists()
							|| new File(folderPath + tmpNewFileName + ".aac").exists() || new File(folderPath + tmpNewFileName + ".tmp").exists()) {
						tmpNewFileName = newFileName + "(" + num + ")";
						String filePath1 = Environment.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/" + tmpNewFileName + videoEntry.videoExtensionName;
						file = new File(filePath1);
						num++;
					}
					videoEntry.fileName = new String(tmpNewFileName);
					if (DEBUG)Log.d(TAG, "videoEntry.fileName = "+videoEntry.fileName);
					
					// A video is written straight under its final name. Audio downloads go to a
					// .tmp file, which extractAudio reads and then deletes.
					String filePath2;
					if (type == DownloadVideoService.TYPE_VIDEO) {
						filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ videoEntry.fileName
								+ videoEntry.videoExtensionName;
					}
					else {
						filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ videoEntry.fileName
								+ ".tmp";
					}

					mediaFile = new File(filePath2);
					if (!mediaFile.exists()) {
						mediaFile.createNewFile();
					}

					// The file is opened without append, so any existing content is truncated and
					// writing starts at byte 0.
					fos = new FileOutputStream(mediaFile);
					actual = 0;
					buffer = new byte[BUFFER_SIZE];
					break;
				}
				// Any other answer drops this connection, and the next try comes 10 seconds later.
				// The tries count down the retry budget of the resume loops below, so a stream
				// that is never served ends as stopped.
				httpUrlConnection.disconnect();
				try {
					Thread.sleep(10000);//10 sec
				} catch (Exception e2) {}
				redownloadCount--;
				if (redownloadCount == 0) {
					isStopped = true;
				}
			}
			
			try {
				// Copies the stream in BUFFER_SIZE chunks and adds each chunk to downloadedBytes
				// before writing it. Thread.yield between reads lets other threads run.
				while (actual != -1 && !isStopped) {
					actual = is.read(buffer, 0, buffer.length);
					if (actual != -1) {
						videoEntry.downloadedBytes += actual;
						fos.write(buffer, 0, actual);
					}
					else {
						if (DEBUG)Log.d(TAG, "actual = -1");
					}
					Thread.yield();						
				}
				
				// the stream ended: resume with range requests while bytes are still missing
				if (actual == -1) {
					if (is != null) {
						try {
							if (DEBUG)Log.d(TAG, "is.close()");
							is.close();
							is = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
						httpUrlConnection = null;
						if (DEBUG)Log.d(TAG, "httpUrlConnection.disconnect()");
					}
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// Each round waits 10 seconds and then, if a network is connected, asks for
					// the bytes from downloadedBytes onward; with 3,000,000 of 5,000,000 bytes
					// saved, it sends Range: bytes=3000000-. Rounds go on while
					// is_redownload_enabled (default true) holds, bytes are missing and isStopped
					// is clear.
					while (settings.getBoolean("is_redownload_enabled", true) && videoEntry.downloadedBytes < videoEntry.mediaLen && !isStopped) {
						try {
							Thread.sleep(10000);//10 sec
						} catch (Exception e2) {}
						
						if (DEBUG)Log.d(TAG, "start check network");
						
						if (checkNetworkStatus()) {
							if (DEBUG)Log.d(TAG, "start connect, path = "+path);
							if (DEBUG)Log.d(TAG, "connected, videoEntry.downloadedBytes = "+videoEntry.downloadedBytes);
							try {
								url = new URL(path);
								httpUrlConnection = (HttpURLConnection) url.openConnection();
								httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
								httpUrlConnection.setRequestProperty("Range", "bytes="+videoEntry.downloadedBytes+"-");
								
								httpUrlConnection.connect();
								int responseCode = httpUrlConnection.getResponseCode();
								if (DEBUG)Log.d(TAG, "httpUrlConnection.getResponseCode() 2 = "+responseCode);
								if (DEBUG)Log.d(TAG, "httpUrlConnection.getResponseMessage() = "+httpUrlConnection.getResponseMessage());
								if (responseCode == 200) {
									is = httpUrlConnection.getInputStream();
									// A 200 means the server ignored the range and is sending the
									// whole file. The count is reset and the file reopened, which
									// truncates it, so the copy starts over.
									videoEntry.downloadedBytes = 0;
									actual = 0;
									fos.close();
									fos = new FileOutputStream(mediaFile);
									if (DEBUG)Log.d(TAG, "continue downloading, isStopped = "+isStopped);
									while (actual != -1 && !isStopped) {
										actual = is.read(buffer, 0, buffer.length);
										if (actual != -1) {
											videoEntry.downloadedBytes += actual;
											fos.write(buffer, 0, actual);
										}
										else {
											if (DEBUG)Log.d(TAG, "actual = -1");
										}
										Thread.yield();											
									}
								}
								else if (responseCode == 206) {
									is = httpUrlConnection.getInputStream();
									// A 206 carries only the requested bytes, which are appended
									// through the still-open fos, so the file keeps its earlier
									// part.
									actual = 0;
									if (DEBUG)Log.d(TAG, "continue downloading 2, isStopped = "+isStopped);
									while (actual != -1 && !isStopped) {
										actual = is.read(buffer, 0, buffer.length);
										if (actual != -1) {
											videoEntry.downloadedBytes += actual;
											fos.write(buffer, 0, actual);
										}
										else {
											if (DEBUG)Log.d(TAG, "actual = -1");
										}
										Thread.yield();											
									}										
								}
								else {
									// Any other status leaves the file unchanged, and the round
									// still costs one retry.
									if (DEBUG)Log.d(TAG, "code = "+responseCode);
								}
							} catch (Exception e) {
								if (DEBUG)Log.d(TAG, "discontinue downloading");
								e.printStackTrace();
							}
							// Each round closes its stream and connection, so the next round
							// starts with a fresh request.
							if (is != null) {
								try {
									if (DEBUG)Log.d(TAG, "is.close()");
									is.close();
									is = null;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (httpUrlConnection != null) {
								httpUrlConnection.disconnect();
								httpUrlConnection = null;
								if (DEBUG)Log.d(TAG, "httpUrlConnection.disconnect()");
							}
						}
						// Every round counts against the budget, including rounds where no network
						// was found.
						redownloadCount--;
						if (redownloadCount == 0) {
							isStopped = true;
						}
					}
				}
			} catch (Throwable ex) {
				// A read or write failure in the first copy or a resume round lands here. The same
				// resume rounds then run in this loop, which ends only by break once the file is
				// complete or by return otherwise.
				ex.printStackTrace();
				if (is != null) {
					try {
						if (DEBUG)Log.d(TAG, "is.close()");
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
					if (DEBUG)Log.d(TAG, "httpUrlConnection.disconnect()");
				}
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				while (true) {
					// Exits when resuming is disabled, the file is complete or the download is
					// stopped, and fos is closed first in each case. Only completion with
					// isStopped clear breaks out to the checks below; every other exit clears the
					// progress and reports failure without deleting the partial file.
					if (!settings.getBoolean("is_redownload_enabled", true) || videoEntry.downloadedBytes >= videoEntry.mediaLen || isStopped) {
						fos.close();
						fos = null;
						if (!isStopped && videoEntry.downloadedBytes >= videoEntry.mediaLen) break;
						
						if (DEBUG)Log.d(TAG, "isStopped");
						if (is != null) {
							try {
								is.close();
								is = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (httpUrlConnection != null) {
							httpUrlConnection.disconnect();
							httpUrlConnection = null;
						}
						listener.downloadComplete(this, false);
						videoEntry.downloadedBytes = 0;
						videoEntry.state = 0;
						listener.downloadComplete(this, false);
						return;
					}
					
					try {
						Thread.sleep(10000);//10 sec
					} catch (Exception e2) {}
					
					if (DEBUG)Log.d(TAG, "start check network");
					
					if (checkNetworkStatus()) {
						if (DEBUG)Log.d(TAG, "start connect, path = "+path);
						if (DEBUG)Log.d(TAG, "connected, videoEntry.downloadedBytes = "+videoEntry.downloadedBytes);
						try {
							url = new URL(path);
							httpUrlConnection = (HttpURLConnection) url.openConnection();
							httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
							httpUrlConnection.setRequestProperty("Range", "bytes="+videoEntry.downloadedBytes+"-");
							
							httpUrlConnection.connect();
							int responseCode = httpUrlConnection.getResponseCode();
							if (DEBUG)Log.d(TAG, "httpUrlConnection.getResponseCode() 2 = "+responseCode);
							if (DEBUG)Log.d(TAG, "httpUrlConnection.getResponseMessage() = "+httpUrlConnection.getResponseMessage());
							// Handles 200 and 206 the same way as the resume rounds above: 200
							// restarts the file and 206 appends to it.
							if (responseCode == 200) {
								is = httpUrlConnection.getInputStream();
								actual = 0;
								videoEntry.downloadedBytes = 0;
								if (DEBUG)Log.d(TAG, "continue downloading, isStopped = "+isStopped);
								fos.close();
								fos = new FileOutputStream(mediaFile);
								while (actual != -1 && !isStopped) {
									actual = is.read(buffer, 0, buffer.length);
									if (DEBUG)Log.d(TAG, "actual1 2 = "+actual);
									if (actual != -1) {
										videoEntry.downloadedBytes += actual;
										fos.write(buffer, 0, actual);
									}
									else {
										if (DEBUG)Log.d(TAG, "actual = -1");
									}
									Thread.yield();
								}
							}
							else if (responseCode == 206) {
								is = httpUrlConnection.getInputStream();
								actual = 0;
								if (DEBUG)Log.d(TAG, "continue downloading 2, isStopped = "+isStopped);
								while (actual != -1 && !isStopped) {
									actual = is.read(buffer, 0, buffer.length);
									if (actual != -1) {
										videoEntry.downloadedBytes += actual;
										fos.write(buffer, 0, actual);
									}
									else {
										if (DEBUG)Log.d(TAG, "actual = -1");
									}
									Thread.yield();
								}
							}
							else {
								if (DEBUG)Log.d(TAG, "code = "+responseCode);
							}
						} catch (Exception e) {
							if (DEBUG)Log.d(TAG, "discontinue downloading");
							e.printStackTrace();
						}
						if (is != null) {
							try {
								if (DEBUG)Log.d(TAG, "is.close()");
								is.close();
								is = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (httpUrlConnection != null) {
							httpUrlConnection.disconnect();
							httpUrlConnection = null;
							if (DEBUG)Log.d(TAG, "httpUrlConnection.disconnect()");
						}
					}
					redownloadCount--;
					if (redownloadCount == 0) {
						isStopped = true;
					}
				}
			}
			
			// Reached once the copy loops end. A stop, including one caused by a used-up retry
			// budget, is reported as failure and keeps the partial file.
			if (isStopped) {
				if (DEBUG)Log.d(TAG, "isStopped");
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}
			
				listener.downloadComplete(this, false);
				videoEntry.state = 0;
			}
			else {
				if (DEBUG)Log.d(TAG, "type = "+type);
				//audio file
				if (type == DownloadVideoService.TYPE_MP3) {
					extractAudio(videoEntry, type);
				}
				else if (type == DownloadVideoService.TYPE_AAC) {// AAC
					extractAudio(videoEntry, type);
				}
				
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
					httpUrlConnection = null;
				}
				
				// extractAudio checks isStopped only on entry, so a stop set during conversion is
				// caught here instead.
				if (isStopped) {
					if (DEBUG)Log.d(TAG, "isStopped");
					if (is != null) {
						try {
							is.close();
							is = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
						httpUrlConnection = null;
					}
				
					listener.downloadComplete(this, false);
					videoEntry.state = 0;
					return;
				}
												
				if (DEBUG)Log.d(TAG, "videoEntry.mediaLen 2="+videoEntry.mediaLen);
				if (DEBUG)Log.d(TAG, "videoEntry.downloadedBytes 2="+videoEntry.downloadedBytes);

				// Complete means downloadedBytes equals a positive mediaLen. An unknown length
				// (-1) or an empty stream is therefore treated as a failure, and its files are
				// removed.
				if (videoEntry.downloadedBytes == videoEntry.mediaLen && videoEntry.downloadedBytes > 0 && !isStopped) {
					videoEntry.state = 3;
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/MicroMacro-Youtube/"
					+ videoEntry.fileName
					+ ".jpg";
		
					// The media file is complete, so its stream is closed before fos is reused.
					if (fos != null) fos.close();
					fos = new FileOutputStream(filePath);
					// The thumbnail Bitmap is written as a JPEG at quality 100 under the same file
					// name as the media.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					videoEntry.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					fos.write(byteArray, 0, byteArray.length);
					fos.close();
					stream.close();
					
					// Stored as timeSaved by writeToDb before success is reported.
					videoEntry.downloadTimeMillis = System.currentTimeMillis();
					writeToDb(videoEntry);
					listener.downloadComplete(this, true);
				}
				else {
					removeMediaFiles();
					listener.downloadComplete(this, false);
				}
			}
			
		} catch (Exception ex) {
			// A failure after the URL is found deletes every file under the chosen name and
			// reports failure.
			videoEntry.state = 0;
			ex.printStackTrace();
			
			removeMediaFiles();
			listener.downloadComplete(this, false);			
		} finally {
			// Closes whatever is still open on every path out of the download stage, early returns
			// included.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Converts the downloaded .tmp FLV file into a bare .mp3 (type 2) or .aac (type 3) stream next
	 * to it. Tags that do not match the requested type are skipped. The .tmp file is deleted only
	 * when the conversion ends without an exception; an exception is passed on, and the download
	 * fails.
	 */
	void extractAudio(VideoEntry videoEntry, int type) throws IOException {
		// isStopped is checked only here; once conversion starts it runs to the end of the file.
		if (!isStopped) {
		if (DEBUG)Log.d(TAG, "extractAudio, type ="+type);
		
		videoEntry.state = 4;
		
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ "/MicroMacro-Youtube/"
		+ videoEntry.fileName
		+ ".tmp";
		
		File tmpFile = new File(filePath);
		if (DEBUG)Log.d(TAG, "file length ="+tmpFile.length());
		
		try {
			DataInputStream fis = new DataInputStream (new FileInputStream(tmpFile));
			// Skips the first 5 bytes of the container header to reach its 4-byte big-endian
			// offset field.
			fis.skip(5);
			
			// data offset from the FLV header
			int offset = fis.read()*256*256*256+fis.read()*256*256+fis.read()*256+fis.read();
			
			// Filled from the AAC sequence header tag and used in every ADTS header written after
			// it; -1 until that tag is seen.
			int aacProfile = -1;
			int sampleRateIndex = -1;
			int channelConfig = -1;

			String filePath2;
			if (type == DownloadVideoService.TYPE_MP3) //audio
				filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ videoEntry.fileName
						+ ".mp3";
			else
				filePath2 = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/"
						+ videoEntry.fileName
						+ ".aac";
			
			File file = new File(filePath2);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Skips the 4-byte size field that comes before the first tag, so the loop starts on a
			// tag header.
			fis.skip(4);
			FileOutputStream fos = new FileOutputStream(file);			
			
			// Collected across all MP3 tags and used after the loop to fill the reserved VBR
			// header frame.
			int _firstBitRate = 0;
			int _mpegVersion = 1;
			int _sampleRate = 0;
			int _channelMode = 0;
			int _numOfFrame = 0;
			int _firstFrameHeader = 0;
			int _totalFrameLength = 0;
			List<Integer> _frameOffsets = new ArrayList<Integer>();

			boolean _isVBR = false;
			boolean _writeVBRHeader = false;
			
			while (true) {
				int tagType = fis.read();
				if (tagType == -1) break;
				// A tag header is 1 type byte and a 3-byte big-endian payload size, for example 00
				// 01 2C gives 300, followed by 7 bytes that are skipped.
				int dataSize = fis.read()*256*256+fis.read()*256+fis.read();				
				if (DEBUG)Log.d(TAG, "mediaType ="+tagType);
				if (DEBUG)Log.d(TAG, "dataSize ="+dataSize);
				fis.skip(7);
								
				if (tagType == 8) {// audio type
					// Only the high 4 bits of the first payload byte are kept, to pick the sound
					// format.
					int audioType = fis.read();
					audioType = audioType >> 4;
					if (DEBUG)Log.d(TAG, "audioType ="+audioType);
					if ((audioType == 2 || audioType == 14) && type == DownloadVideoService.TYPE_MP3) {//MP3
						// Lookup tables indexed by the bitrate and sample-rate fields of a frame
						// header; bitrates are in kbit/s and sample rates in Hz.
						int MPEG1BitRate[] =
						{
						    0, 32, 40, 48, 56, 64, 80, 96,
						    112, 128, 160, 192, 224, 256, 320, 0
						};
						
						int MPEG2XBitRate[] =
						{
						    0, 8, 16, 24, 32, 40, 48, 56,
						    64, 80, 96, 112, 128, 144, 160, 0
						};
						
						int MPEG1SampleRate[] =
						{
						    44100, 48000, 32000 , 0
						};
						
						int MPEG20SampleRate[] =
						{
						    22050, 24000, 16000 , 0
						};
						
						int MPEG25SampleRate[] =
						{
						    11025, 12000, 8000, 0
						};
						
						// Reads the payload minus the format byte already consumed. The loop stops
						// when a read returns 0 or -1, so a file that ends early leaves bytesread
						// below len.
						int actual = 1;
						int bytesread = 0;
						int len = dataSize - 1;
						byte[] data = new byte[len];
						while (actual != -1) {
							 if ((len - bytesread) >= 0)
								actual = fis.read(data, bytesread, (len - bytesread));
							 if (actual > 0)
								 bytesread += actual;
							 else
								 actual = -1;
							 Thread.yield();
						}
												
						BitInputStream streamBits = new BitInputStream(
								new ByteArrayInputStream(data));
						
						int length = data.length;
						
						// Walks the MP3 frames in this tag only to record each frame's offset and
						// detect bitrate changes; the data is written whole afterwards.
						while (true) {
							try {
								// length counts the bytes not yet walked. The walk stops at the
								// first bad sync word, a rejected header field or a frame longer
								// than what is left.
								while (length >= 4) {
					                int sync = streamBits.read(11);
					                if (sync != 2047) {
					                    break;
					                }
					                // Header fields in order: version 2 bits, layer 2, protection
					                // 1, bitrate 4, sample rate 2, padding 1, private 1, channel
					                // mode 2. Six bits of the 32-bit header then remain.
					                int mpegVersion = streamBits.read(2);
					                int mpegLayer = streamBits.read(2);
					                streamBits.read(1);
					                int bitRate = streamBits.read(4);
					                int sampleRate = streamBits.read(2);
					                int padding = streamBits.read(1);
					                streamBits.read(1);
					                int channelMode = streamBits.read(2);

					                if (mpegVersion == 1 || mpegLayer != 1 || bitRate == 0 || bitRate == 15 || sampleRate == 3) {
					                    break;
					                }
				                    // Version code 3 uses the MPEG1 tables, code 2 the MPEG20
				                    // sample rates and any other accepted code the MPEG25 ones.
				                    bitRate = mpegVersion == 3 ? MPEG1BitRate[bitRate] : MPEG2XBitRate[bitRate];
				                    bitRate *= 1000;
				                    if (mpegVersion == 3) {
				                        sampleRate = MPEG1SampleRate[sampleRate];
				                    } else if (mpegVersion == 2) {
				                        sampleRate = MPEG20SampleRate[sampleRate];
				                    } else {
				                        sampleRate = MPEG25SampleRate[sampleRate];
				                    }

				                    // For example, version 3 at 128 kbit/s and 44100 Hz with no
				                    // padding gives 144*128000/44100 = 417 bytes with integer
				                    // division.
				                    int frameLength = (mpegVersion == 3 ? 144 : 72) * bitRate / sampleRate + padding;
				                    if (frameLength > length) {
				                        break;
				                    }

				                    // The first frame fixes the reference settings, and a zero
				                    // placeholder the size of one 64 kbit/s frame is written ahead
				                    // of the audio; at 44100 Hz with version 3, that is
				                    // 144*64000/44100 = 208 bytes.
				                    if (_firstBitRate == 0) {
				                        _firstBitRate = bitRate;
				                        _mpegVersion = mpegVersion;
				                        _sampleRate = sampleRate;
				                        _channelMode = channelMode;
				                        _firstFrameHeader = byteArrayToInt(data);

				                        // reserve space for the VBR header
				                        int headerlen = (_mpegVersion == 3 ? 144 : 72) * 64000 / _sampleRate;
				                        byte[] headerbuf = new byte[headerlen];
				                        fos.write(headerbuf, 0, headerbuf.length);
				                        _writeVBRHeader = true;
				                    } else if (!_isVBR && bitRate != _firstBitRate) {
		                               _isVBR = true;
		                               _writeVBRHeader = true;
				                    }

				                    // The frame's place in the audio written so far: the earlier
				                    // tags' payloads, then its place in this tag's data.
				                    _frameOffsets.add(_totalFrameLength + data.length - length);
				                    _numOfFrame++;

					                length -= frameLength;
					                // The header's last 6 bits and the frame's body are skipped, so
					                // the next read is the header of the frame that follows it in
					                // this tag.
					                streamBits.read(6);
					                streamBits.skip(frameLength - 4);
								}
				            } catch (IOException e) {
				                e.printStackTrace();
				                continue;
				            }
							break;
						}
							
						// Counts every payload byte of the MP3 tags, so offsets recorded in the
						// next tag start after this one's data.
						_totalFrameLength += data.length;
						
						// Writes the bytes actually read, after the placeholder written for the
						// first frame.
						fos.write(data, 0, bytesread);
						
						// skip the previous tag size
						for (int i = 0; i < 4 && fis.read() != -1; i++) {}
						continue;
					}
					else if (audioType == 10 && type == DownloadVideoService.TYPE_AAC) {//AAC
						int actual = 1;
						int bytesread = 0;
						int len = dataSize-1;
						// An empty payload ends the conversion with a normal return, which keeps
						// the .tmp file.
						if (dataSize < 1) return;
						
						byte[] data = new byte[len];
						while (actual != -1) {
							 if ((len - bytesread) >= 0)
								actual = fis.read(data, bytesread, (len - bytesread));
							 if (actual > 0)
								 bytesread += actual;
							 else
								 actual = -1;
							 Thread.yield();
						}
						
						// A first byte of 0 marks the sequence header, which holds the object type
						// (5 bits), sample rate index (4) and channel configuration (4). Config
						// bytes 12 10 give type 2, index 4 and 2 channels, so the profile is 1.
						// bis.skip(1) goes through read(), so it skips the whole packet-type byte.
						if (data[0] == 0) {
							if (data.length < 3) return;
							if (DEBUG)Log.d(TAG, "chunk[0] = "+Integer.toHexString(data[0]));
							if (DEBUG)Log.d(TAG, "chunk[1] = "+Integer.toHexString(data[1]));
							if (DEBUG)Log.d(TAG, "chunk[2] = "+Integer.toHexString(data[2]));
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							BitInputStream bis = new BitInputStream(bais);
							bis.skip(1);
							aacProfile = bis.read(5)-1;
							sampleRateIndex = bis.read(4);
							channelConfig = bis.read(4);
							
							if (DEBUG)Log.d(TAG, "aacProfile ="+aacProfile);
							if (DEBUG)Log.d(TAG, "sampleRateIndex ="+sampleRateIndex);
							if (DEBUG)Log.d(TAG, "channelConfig ="+channelConfig);
							
							bis.close();
							bais.close();
							
							for (int i = 0; i < 4 && fis.read() != -1; i++) {}
							continue;
						}
						
						// ADTS header
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						BitOutputStream bos = new BitOutputStream(baos);
						
						// The 15 fields add up to 12+1+2+1+2+4+1+3+1+1+1+1+13+11+2 = 56 bits,
						// exactly 7 bytes, so close adds no padding byte.
						bos.write(12, 4095);
						bos.write(1, 0);
						bos.write(2, 0);
						bos.write(1, 1);
						bos.write(2, aacProfile);
						bos.write(4, sampleRateIndex);
						bos.write(1, 0);
						bos.write(3, channelConfig);
						bos.write(1, 0);
						bos.write(1, 0);
						bos.write(1, 0);//original/copy
						bos.write(1, 0);//home
						// Frame length counts the 7 header bytes plus the raw data after the
						// packet-type byte. A 301-byte payload gives len 300, 299 raw bytes and a
						// length of 306.
						bos.write(13, len+7-1);
						bos.write(11, 2047);
						bos.write(2, 0);
						
						byte[] headerData = baos.toByteArray();
						fos.write(headerData);
						// data[0], the packet-type byte, is left out of the written frame.
						fos.write(data, 1, data.length-1);
						
						bos.close();
						baos.close();
						
						for (int i = 0; i < 4 && fis.read() != -1; i++) {}
						if (DEBUG)Log.d(TAG, "aac3");
						continue;
					}
					// An audio tag of another sound format: the rest of its payload, past the byte
					// read above, and the previous tag size are skipped.
					fis.skip(dataSize - 1);
					for (int i = 0; i < 4 && fis.read() != -1; i++) {}
				}
				else {
					// Tags of any other type are skipped whole, together with the size field that
					// follows them.
					fis.skip(dataSize);
					for (int i = 0; i < 4 && fis.read() != -1; i++) {}
				}
			}
			
			fos.close();
			fis.close();
			
			if (type == DownloadVideoService.TYPE_MP3) {
				if (_writeVBRHeader) {
					// Write a Xing VBR header into the reserved first frame
					final int HeaderSize = 4;
	                // The Xing tag follows the 4-byte header and the side information, whose size
	                // depends on the version and on whether the channel mode is 3. For version 3
	                // with mode 0, the tag is at 32+4 = 36.
	                final int XingOffset = (_mpegVersion == 3 ? (_channelMode == 3 ? 17 : 32) : (_channelMode == 3 ? 9 : 17)) + HeaderSize;

					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					// Same size as the placeholder written before the first frame, so this write
					// fills exactly that space.
					int len = (_mpegVersion == 3 ? 144 : 72) * 64000 / _sampleRate;
					byte[] headerbuf = new byte[len];
					
					int frameHeader = _firstFrameHeader;
	                // clear bitrate and private bits, set the protection bit
	                frameHeader = frameHeader & ~0xF200 | 0x10000;
	                // bitrate index of 64 kbps
	                frameHeader |= (_mpegVersion == 3 ? 5 : 8) << 12;
					byte[] headBytes = int2ByteArray(frameHeader);
					System.arraycopy(headBytes, 0, headerbuf, 0, headBytes.length);
						
					headBytes = int2ByteArray(0x58696e67);		// "Xing"
					System.arraycopy(headBytes, 0, headerbuf, XingOffset, headBytes.length);
					headBytes = int2ByteArray(0x00000007);		// flags: frames + bytes + TOC
					System.arraycopy(headBytes, 0, headerbuf, XingOffset + 4, headBytes.length);
					// Frame count and byte count cover every frame the walk recorded, including
					// the placeholder frame's position at offset 0.
					headBytes = int2ByteArray(_frameOffsets.size());		// total frame count
					System.arraycopy(headBytes, 0, headerbuf, XingOffset + 8, headBytes.length);
					headBytes = int2ByteArray(_totalFrameLength);         // total byte count
					System.arraycopy(headBytes, 0, headerbuf, XingOffset + 12, headBytes.length);
					
					// TOC
	                for (int i = 0; i < 100; i++) {
	                	int frameIndex = (int) (i / 100.0 * _frameOffsets.size());
	                	headerbuf[XingOffset + 16 + i] = (byte) ((long) _frameOffsets.get(frameIndex) * 256 / _totalFrameLength);
	                }
					
					raf.seek(0);
					raf.write(headerbuf, 0, headerbuf.length);
					raf.close();
				}			
			}
			tmpFile.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		}
	}
	
	/**
	 * Reads bit fields starting with the most significant bit. The unread low bits of the current
	 * byte are kept in myBuffer and their count in myBitCount.
	 */
	public class BitInputStream extends InputStream {
		
		private static final int BITS_PER_BYTE = 8;
		
		/**
		 * bmask[n] has the low n bits set, used to drop bits that have already been returned.
		 */
		int bmask[] =
		  { 0, 0x0001, 0x0003, 0x0007, 0x000f, 0x001f, 0x003f,
		    0x007f, 0x00ff, 0x01ff, 0x03ff, 0x07ff, 0x0fff,
		    0x1fff, 0x3fff, 0x7fff, 0xffff, 0x1ffff, 0x3ffff,
		    0x7ffff, 0xfffff, 0x1fffff, 0x3fffff, 0x7fffff,
		    0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff,
		    0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff
		  };

		private InputStream myInput;
		private File myFile;
		private int myBuffer;
		private int myBitCount;
		
		/**
		 * reset opens the file here; if that fails, myInput stays null and read returns -1.
		 */
		public BitInputStream(File file) {
			myFile = file;
			try {
				reset();
			} catch (IOException ioe) {
			}
		}
		
		public BitInputStream(String filename) {
			this(new File(filename));
		}

		public BitInputStream(InputStream in) {
			myInput = in;
			myFile = null;
		}
		
		/**
		 * Only a file-backed stream can be reopened, so reset throws for a stream built from an
		 * InputStream.
		 */
		public boolean markSupported() {
			return myFile != null;
		}
		
		public void reset() throws IOException {
			if (!markSupported()) throw new IOException("not resettable");
			try {
				close();
				myInput = new BufferedInputStream(new FileInputStream(myFile));
			} catch (FileNotFoundException fnf) {
				System.err.println("error opening "+myFile.getName()+" "+fnf);
			}
			myBitCount = 0;
			myBuffer = 0;
		}
		
		public void close() {
			try {
				if (myInput != null) {
					myInput.close();
				}
			} catch (IOException ioe) {
				System.err.println("error closing bit stream "+ioe);
			}
		}
		
		/**
		 * Takes whole bytes while more bits are needed than remain, then the top bits of the
		 * current byte. With FF E3, read(11) returns 2047 and keeps 00011 for the next call. If
		 * the source ends mid-field, the call returns -1 and the bits gathered so far are lost.
		 */
		public int read(int howManyBits) throws IOException {
			int retval = 0;
			if (myInput == null) return -1;
			while (howManyBits > myBitCount) {
				retval |= myBuffer << (howManyBits - myBitCount);
				howManyBits -= myBitCount;
				try {
					myBuffer = myInput.read();
				} catch (IOException ioe) {
					throw new IOException("bitreading trouble "+ioe);
				}
				if (myBuffer == -1) {
					return -1;
				}
				myBitCount = BITS_PER_BYTE;
			}
			if (howManyBits > 0) {
				retval |= (myBuffer >> (myBitCount - howManyBits));
				myBuffer &= bmask[myBitCount - howManyBits];
				myBitCount -= howManyBits;
			}
			return retval;
		}

		/**
		 * One read() is eight bits, so InputStream.skip and read(byte[]) advance by bytes that
		 * start at the current bit position.
		 */
		public int read() throws IOException {
			return read(BITS_PER_BYTE);
		}
	}
		
	/**
	 * Packs bit fields into bytes starting with the most significant bit; myBitsToGo counts the
	 * free low bits of the byte being built.
	 */
	public class BitOutputStream extends OutputStream {
	    int bmask[] =
	    { 0, 0x0001, 0x0003, 0x0007, 0x000f, 0x001f, 0x003f,
	      0x007f, 0x00ff, 0x01ff, 0x03ff, 0x07ff, 0x0fff,
	      0x1fff, 0x3fff, 0x7fff, 0xffff, 0x1ffff, 0x3ffff,
	      0x7ffff, 0xfffff, 0x1fffff, 0x3fffff, 0x7fffff,
	      0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff,
	      0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff
	    };
		
		private static final int BITS_PER_BYTE = 8;

		private OutputStream myOutput;
		private int myBuffer;
		private int myBitsToGo;
		
		public BitOutputStream(OutputStream out) {
			myOutput = out;
			initialize();
		}

		public BitOutputStream(String filename) {
			try {
				myOutput = new BufferedOutputStream(new FileOutputStream(filename));
			} catch (FileNotFoundException fnf) {
				System.err.println("could not create "+filename+" "+fnf);
			} catch (SecurityException se) {
				System.err.println("security exception on write "+se);
			}
			initialize();
		}

		/**
		 * Passes one byte straight to the target stream; the bit writer calls it for each
		 * completed byte.
		 */
		public void write(int b) throws IOException {
			myOutput.write(b);
		}
		
		private void initialize() {
			myBuffer = 0;/* 0-bit buffer */
			myBitsToGo = BITS_PER_BYTE; /* Assume 8-bit bytes */
		}
		
		/**
		 * A partly filled byte is shifted to the top and written, with its low bits padded with
		 * zeros.
		 */
		public void flush() {
			if (myBitsToGo != BITS_PER_BYTE) {
				try {
					write(myBuffer << myBitsToGo);
				} catch (IOException ioe) {
					System.err.println("error writing bits on flush "+ioe);
				}
				myBuffer = 0;
				myBitsToGo = BITS_PER_BYTE;
			}
			try {
				myOutput.flush();
			} catch (IOException ioe) {
				System.err.println("error on flush "+ioe);
			}
		}
		
		public void close() {
			flush();
			try {
				myOutput.close();
			} catch (IOException ioe) {
				System.err.println("error closing BitOutputStream "+ioe);
			}
		}
		
		/**
		 * Masks value to howManyBits, fills the current byte from its top bits, writes each full
		 * byte and keeps the rest. write(12, 4095) writes FF and keeps 1111 in the top half of the
		 * next byte.
		 */
		public void write(int howManyBits, int value) {
			int i = value;
			i &= bmask[howManyBits];
			while (howManyBits >= myBitsToGo) {
				myBuffer = (myBuffer << myBitsToGo) |(i >> (howManyBits - myBitsToGo));
				try {
					write(myBuffer);
				} catch (IOException ioe) {
					System.err.println("error writing bits "+ioe);
				}
				i &= bmask[howManyBits - myBitsToGo];
				howManyBits -= myBitsToGo;
				myBitsToGo = BITS_PER_BYTE;
				myBuffer = 0;
			}
			if (howManyBits > 0) {
				myBuffer = (myBuffer << howManyBits) | i;
				myBitsToGo -= howManyBits;
			}
		}
	}

	/**
	 * Resets the entry and deletes the video, .mp3, .aac, .jpg and .tmp files named by this
	 * download's file name. Before a name is chosen nothing is deleted: the files that the stored
	 * database row names belong to an earlier, finished download of the same video.
	 */
	void removeMediaFiles() {
		entry.state = 0;
		entry.downloadedBytes = 0;
		
	    if (entry.fileName.length() > 0) {
	    	String fileName = entry.fileName;
	    	
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ fileName
			+ entry.videoExtensionName;
			File file1 = new File(filePath);
			if (file1.exists()) {
				file1.delete();
			}
			
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ fileName
			+ ".mp3";
			file1 = new File(filePath);
			if (file1.exists()) {
				file1.delete();
			}
			
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ fileName
			+ ".aac";
			file1 = new File(filePath);
			if (file1.exists()) {
				file1.delete();
			}
			
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ fileName
			+ ".jpg";
			file1 = new File(filePath);
			if (file1.exists()) {
				file1.delete();
			}
			
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ fileName
			+ ".tmp";
			file1 = new File(filePath);
			if (file1.exists()) {
				file1.delete();
			}
	    }
	}
	
	/**
	 * True when any network reported by ConnectivityManager is in the CONNECTED state. The resume
	 * rounds skip their request when it is false but still count the round.
	 */
	private boolean checkNetworkStatus() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {
			for (int i=0; i<info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Inserts or updates the app database row keyed by videoId, then registers the file with the
	 * media store. A video is always inserted; an audio file updates a media row with the same
	 * DATA path or inserts one, and the JPEG thumbnail becomes its album art.
	 */
	private void writeToDb(VideoEntry videoEntry) {
		// Uses the static adapter on YoutubeDownloaderActivity and creates and opens it here when
		// it is still null.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(context);
			YoutubeDownloaderActivity.dbAdapter.open();	
		}
	
		String filePath;
		
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ "/MicroMacro-Youtube/"
		+ videoEntry.fileName
		+ ".jpg";
		File imageFile = new File(filePath);
		ContentValues values = new ContentValues();
	    values.put("videoId", videoEntry.videoId);
	    values.put("title", videoEntry.title);
	    values.put("fileName", videoEntry.fileName);
	    values.put("description", videoEntry.description);
	    values.put("duration", videoEntry.duration);
	    values.put("timeSaved", videoEntry.downloadTimeMillis);
	    values.put("extension", videoEntry.videoExtensionName);
	    
	    File videoFile;
		if (DEBUG)Log.d(TAG, "writeToDb1");
		
	    Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoEntry.videoId);
	    // An existing row for the videoId is updated in place, so a repeated download does not add
	    // a second row.
	    if (!cursor.moveToFirst()) YoutubeDownloaderActivity.dbAdapter.insertVideoEntry(values);
	    else YoutubeDownloaderActivity.dbAdapter.updateVideoEntry(videoEntry.videoId, values);
		cursor.close();
		
		// for video
		if (type == DownloadVideoService.TYPE_VIDEO) {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/MicroMacro-Youtube/"
				+ videoEntry.fileName
				+ videoEntry.videoExtensionName;
			videoFile = new File(filePath);
			
			values = new ContentValues();
			values.put(Video.Media.DATA, videoFile.getAbsolutePath());
			values.put(Video.Media.TITLE, videoEntry.title);
    		values.put(Video.Media.DISPLAY_NAME, videoEntry.title);
    		values.put(Video.Media.MIME_TYPE, "video/mp4");
			values.put(Video.Media.TAGS, videoEntry.videoId);//store youtube video id

			context.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		// for audio
		else if (type == DownloadVideoService.TYPE_MP3) {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ videoEntry.fileName
			+ ".mp3";
			videoFile = new File(filePath);
			values = new ContentValues();
			values.put(Audio.Media.DATA, videoFile.getAbsolutePath());
			values.put(Audio.Media.TITLE, videoEntry.title);
    		values.put(Audio.Media.DISPLAY_NAME, videoEntry.title);
    		values.put(Audio.Media.MIME_TYPE, "audio/mp3");
    		values.put(Audio.Media.ALBUM, videoEntry.title);
    		values.put(Audio.Media.IS_RINGTONE, true);
    		values.put(Audio.Media.IS_NOTIFICATION, true);
    		values.put(Audio.Media.IS_ALARM, false);
    		values.put(Audio.Media.IS_MUSIC, true);
    		try {
    			ContentResolver resolver = context.getContentResolver();
    			Uri uri;
    			// Looking up by DATA path finds an entry left by an earlier file with the same
    			// name, which is then updated instead of inserted again.
    			Cursor c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null, Audio.Media.DATA + "=?", new String[] {videoFile.getAbsolutePath()}, null);
    			if (c.moveToFirst()) {
    				long id = c.getLong(c.getColumnIndex(Audio.Media._ID));		    			
    				uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id);
    				resolver.update(uri, values, null, null);
    			}
    			else {
    				uri = resolver.insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
    			}
    			
    			c.close();
    			// parseId reads the row id from the uri of either branch, so the album lookup
    			// works for both the updated and the inserted row.
    			long song_id = ContentUris.parseId(uri);
    			// get image
    			c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null, Audio.Media._ID + "=" + song_id, null, null);
    			if (c.moveToFirst()) {
    				long album_id = c.getLong(c.getColumnIndex(Audio.Media.ALBUM_ID));

    				// Album art rows are keyed by album id. An existing row gets the thumbnail
    				// path; otherwise a new row is inserted with it.
    				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    				Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);
    				Cursor c2 = resolver.query(albumArtUri, null, null, null, null);
    				if (c2.moveToFirst()) {
    					values = new ContentValues();
    		    		values.put("_data", imageFile.getAbsolutePath());
    		    		resolver.update(albumArtUri, values, Audio.Media.ALBUM_ID+ "=" + album_id, null);
    				}
    				else {
    					values = new ContentValues();
    					values.put(Audio.Media.ALBUM_ID, album_id);
    		    		values.put("_data", imageFile.getAbsolutePath());
    		    		resolver.insert(sArtworkUri, values);
    				}
    				c2.close();
    			}
    			
    			c.close();
    		} catch (Exception ex) {
    			// Media store errors are only logged, so the download is still reported as
    			// complete.
    			ex.printStackTrace();
    		}
		}
		else if (type == DownloadVideoService.TYPE_AAC) {
			// Handled like the MP3 case, with size, duration and the audio/aac MIME type also set.
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/MicroMacro-Youtube/"
			+ videoEntry.fileName
			+ ".aac";
			videoFile = new File(filePath);
			values = new ContentValues();
			values.put(Audio.Media.DATA, videoFile.getAbsolutePath());
			values.put(Audio.Media.TITLE, videoEntry.title);
    		values.put(Audio.Media.DISPLAY_NAME, videoEntry.title);
    		values.put(Audio.Media.MIME_TYPE, "audio/aac");
    		values.put(Audio.Media.SIZE, videoFile.length());
    		values.put(Audio.Media.DURATION, videoEntry.duration);
    		values.put(Audio.Media.ALBUM, videoEntry.title);
    		values.put(Audio.Media.IS_RINGTONE, true);
    		values.put(Audio.Media.IS_NOTIFICATION, true);
    		values.put(Audio.Media.IS_ALARM, true);
    		values.put(Audio.Media.IS_MUSIC, true);
    		try {
    			ContentResolver resolver = context.getContentResolver();
    			Uri uri;
    			Cursor c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null, Audio.Media.DATA + "=?", new String[] {videoFile.getAbsolutePath()}, null);
    			if (c.moveToFirst()) {
    				long id = c.getLong(c.getColumnIndex(Audio.Media._ID));		    			
    				uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id);
    				resolver.update(uri, values, null, null);
    			}
    			else {
    				uri = resolver.insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
    			}
    			c.close();
    						
    			long song_id = ContentUris.parseId(uri);
    			// get image
    			c = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null, Audio.Media._ID + "=" + song_id, null, null);
    			if (c.moveToFirst()) {
    				long album_id = c.getLong(c.getColumnIndex(Audio.Media.ALBUM_ID));

    				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    				Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);
    				Cursor c2 = resolver.query(albumArtUri, null, null, null, null);
    				if (c2.moveToFirst()) {
    					values = new ContentValues();
    		    		values.put("_data", imageFile.getAbsolutePath());
    		    		resolver.update(albumArtUri, values, Audio.Media.ALBUM_ID+ "=" + album_id, null);
    				}
    				else {
    					values = new ContentValues();
    					values.put(Audio.Media.ALBUM_ID, album_id);
    		    		values.put("_data", imageFile.getAbsolutePath());
    		    		resolver.insert(sArtworkUri, values);
    				}
    				c2.close();
    			} 
    			
    			c.close();
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}			
		}
		
		if (DEBUG)Log.d(TAG, "writeToDb2");
	}
	
	/**
	 * result is true only after the media file is complete, the thumbnail is saved and the entry
	 * is written to the database.
	 */
	public interface OnDownloadCompleteListener {
		public void downloadComplete(DownloadThread downloadThread, boolean result);
	}
	
	/**
	 * Big-endian: 0x01020304 becomes the bytes 01 02 03 04.
	 */
	byte[] int2ByteArray(int number) {
		byte[] byteArray = new byte[] {
				(byte)((number >> 24) & 0xFF),
				(byte)((number >> 16) & 0xFF),
				(byte)((number >> 8) & 0xFF),
				(byte)(number & 0xFF ) };
		return byteArray;
	}
	
	/**
	 * Reads the first 4 bytes of b as a big-endian int, the inverse of int2ByteArray; 01 02 03 04
	 * gives 0x01020304. The shifted bytes never overlap, so adding them gives the same result as
	 * OR.
	 */
	public int byteArrayToInt(byte[] b) 
	{
	    int value = 0;
	    for (int i = 0; i < 4; i++) {
	        int shift = (4 - 1 - i) * 8;
	        value += (b[i] & 0x000000FF) << shift;//往高位游  
	    }
	    return value;
	}
}
