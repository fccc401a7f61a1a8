/*
 * Plays a single video or a play list of downloaded files full screen, using a MediaPlayer drawn
 * on a SurfaceView and driven by a MediaController. onCreate reads mode, path and videoId from the
 * intent and, for play lists, opens a cursor over the list's entries. surfaceCreated then starts a
 * worker thread that picks the source for the mode: the given path, a stream URL pulled from a
 * page by getVideoPath, or the file of the cursor's current entry. It then calls playVideo, which
 * is synchronized with onDestroy and builds or resets the one shared player. Worker threads reach
 * the UI only through handler messages, whose arg1 selects an error dialog, the progress bar or
 * the audio panel.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlayerActivity extends Activity implements Callback{
	
	static final boolean DEBUG = false;
	Intent intent;
	/**
	 * One of "Normal", "HQ", "PlaylistAll" or "PlaylistAudio"; the intent must carry it, because
	 * it is compared with equals without a null check.
	 */
	String mode = "";
	String path;	
	SurfaceHolder holder;
	SurfaceView playerArea;
	MediaPlayer mediaPlayer;
	ProgressBar progressBar;
	String videoId = "";
	/**
	 * Last buffering percent reported by the player, handed to the MediaController through
	 * getBufferPercentage.
	 */
	int percent = 1;
	String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5";	
	/**
	 * In the play list modes, the cursor's position is the entry now playing; the completion
	 * listener advances it.
	 */
	Cursor cursor;
	boolean isPrepared = false;
	/**
	 * True only between onResume and onPause; the error dialog and the progress bar from worker
	 * messages are shown only while it holds.
	 */
	boolean isFg = false;
	/** Set in onDestroy: no player is made or used after it. */
	boolean isReleased = false;
	Button interactiveLink;
	LinearLayout audioPanel;
	/**
	 * Written by worker threads just before message 40 is posted, then read on the UI thread to
	 * choose between the audio panel and the video surface.
	 */
	boolean isAudioOnly = false;
	String audioTitle;
	String audioImgPath;	
	int audioDuration;
	String playlistName;
	
	MediaController mediaController;
	
	Handler handler ;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.media_player);
		
		intent = this.getIntent();
		path = intent.getStringExtra("path");
		mode = intent.getStringExtra("mode");
		videoId = intent.getStringExtra("videoId");
		mediaController = new MediaController (PlayerActivity.this);
		
		
		// Opens the shared static adapter if it is not yet set, so the play list queries below
		// have a database to read.
		if(YoutubeDownloaderActivity.dbAdapter == null){
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(PlayerActivity.this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		
		// The play list must hold at least one entry, because surfaceCreated reads the first row
		// without checking.
		if(mode.equals("PlaylistAll")){
			playlistName = intent.getStringExtra("playlistName");
			cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries(playlistName);
			cursor.moveToFirst();
		}else if(mode.equals("PlaylistAudio")) {
			playlistName = intent.getStringExtra("playlistName");
			cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries(playlistName);
			cursor.moveToFirst();
		}
		
		playerArea = (SurfaceView) this.findViewById(R.id.playerArea);
		audioPanel = (LinearLayout) this.findViewById(R.id.audioPanel);	
		
		mediaController.setMediaPlayer(playerInterface);
		mediaController.setEnabled(true);
		mediaController.setAnchorView(this.findViewById(R.id.playerRoot));
		
		// Touches toggle the controller only once playback has moved past position 0. The listener
		// returns true in every case, so the surface consumes all touch events.
		playerArea.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(mediaPlayer!=null ){
					if(mediaPlayer.getCurrentPosition()>0){
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN) {				
							if(mediaController.isShowing()){
								mediaController.hide();
							}else{
								// Shows the controller for 3000 ms, after which it hides itself.
								mediaController.show(3000);
							}
						}
					}
				}
				return true;	
			}});

		holder = playerArea.getHolder();
		holder.addCallback(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

        
        // Push buffers are required on older Android versions for a surface fed by a MediaPlayer;
        // newer versions ignore the setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Created on the main thread, so handleMessage runs on the UI thread. Code 20 shows an
        // error dialog that ends the activity, 30 shows the progress bar, and 40 shows or hides
        // the audio panel.
        handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if(msg.arg1 == 20 && isFg==true){				
					AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
					builder.setTitle(getResources().getText(R.string.error));
					// HQ adds a hint about connection quality, Normal gets the plain message, and
					// the play list modes get a dialog with a title but no message.
					if(mode.equals("HQ")){
						builder.setMessage(getResources().getText(R.string.canNotPlayVideo) + ", " + getResources().getText(R.string.plsCheckConnectionQuality));	
					}else if(mode.equals("Normal")){
						builder.setMessage(getResources().getText(R.string.canNotPlayVideo));	
					}
					
					builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {						
										PlayerActivity.this.finish();
									}
								});
							
					builder.create().show();					
				
				}else if(msg.arg1 == 30 && isFg==true){
					progressBar.setVisibility(View.VISIBLE);	
				}else if(msg.arg1 == 40){
					// For a video file the panel is hidden so the surface shows through. For audio
					// it shows the .jpg cover, the title, and the duration formatted from seconds.
					if(isAudioOnly==false){
						audioPanel.setVisibility(View.GONE);
					}else{
						// A missing image leaves the title and duration to be shown all the same.
						try {
							ImageView audioImage = (ImageView)audioPanel.findViewById(R.id.audioImage);
							FileInputStream in = new FileInputStream(audioImgPath);
							audioImage.setImageBitmap(BitmapFactory.decodeStream(in));
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						TextView audioTitle = (TextView)audioPanel.findViewById(R.id.audioTitle);
						audioTitle.setText(PlayerActivity.this.audioTitle);
						audioTitle.setTextColor(Color.WHITE);
						audioTitle.setTextAppearance(PlayerActivity.this, android.R.style.TextAppearance_Medium);
						TextView audioDuration = (TextView)audioPanel.findViewById(R.id.audioDuration);
						audioDuration.setText(Utility.secondsToTime(PlayerActivity.this.audioDuration));
						audioDuration.setTextColor(Color.WHITE);
						audioDuration.setTextAppearance(PlayerActivity.this, android.R.style.TextAppearance_Medium);
						audioPanel.setVisibility(View.VISIBLE);
					}
				}
			}
        };		

        progressBar = (ProgressBar) this.findViewById(R.id.streamingProgress);	
        
        // The spinner shows from the start only for streamed sources: an rtsp path in Normal mode
        // (path must be at least four characters long) or any HQ source.
        if((mode.endsWith("Normal") && path.substring(0, 4).equalsIgnoreCase("rtsp")) || mode.endsWith("HQ")){
			progressBar.setVisibility(View.VISIBLE);
        }	
	}


	
	public void onPause(){
		super.onPause();
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()==true){
				// A PlaylistAudio list keeps sounding in the background; every other mode pauses.
				if(!mode.equals("PlaylistAudio")) mediaPlayer.pause();
			}
		}
		isFg = false;
	}
	
	public void onResume(){
		super.onResume();
		if(mediaPlayer!=null){
			if(mediaPlayer.isPlaying()==false){
				// Resumes any player left stopped by onPause, again leaving PlaylistAudio alone,
				// since it was never paused.
				if(!mode.equals("PlaylistAudio")) mediaPlayer.start();
			}
		}		
		if(YoutubeDownloaderActivity.dbAdapter == null){
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(PlayerActivity.this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		
		isFg = true;
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Under the lock of playVideo, so a worker thread never prepares a released player or
		// makes a new one after this.
		synchronized (this) {
			if(mediaPlayer!=null){
				mediaPlayer.release();
				mediaPlayer = null;
			}
			isReleased = true;
		}
		// Cleared after the lock is released, so the handler shows no more dialogs for this
		// activity.
		isFg = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
    		
		// Runs off the UI thread because prepare() blocks and HQ mode first fetches a page over
		// the network.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
					
					if(mode.equals("Normal")){
						// A recreated surface in Normal mode resumes from the old position. For
						// example, a player at 42000 ms is reset and playVideo seeks back to
						// 42000.
						if(mediaPlayer!=null){
							int pos = mediaPlayer.getCurrentPosition();
							mediaPlayer.reset();			        		
							playVideo(holder, pos);
						}else{
							playVideo(holder, 0);	
						}
					}else if(mode.equals("HQ")){		
						if(mediaPlayer!=null){
							int pos = mediaPlayer.getCurrentPosition();
					
			        		// Code 30 puts the spinner back while the stream rebuffers at the
			        		// saved position.
			        		Message msg = new Message();
			        		msg.arg1 = 30;			        			        		
			        		handler.sendMessage(msg);
						
							try{
								playVideo(holder, pos);
							}catch(Exception ex){
								
							}
							
						}else{
							try{
								// On the first surface, the page URL is swapped for the extracted
								// stream URL before playing. Failures are swallowed here, so no
								// dialog comes from this branch.
								String newPath = getVideoPath(PlayerActivity.this.path);
				        		PlayerActivity.this.path = newPath;								
								playVideo(holder, 0);
								
							}catch(Exception ex){
				                }
						}
						
					}else if(mode.equals("PlaylistAll")){
						// Looks up the current list entry's video record; if no record matches,
						// nothing is played and the cursor is simply closed.
						videoId = cursor.getString(cursor.getColumnIndex("videoId"));
						Cursor c = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
						if(c.moveToFirst()){
							String extension = c.getString(c.getColumnIndex("extension"));
							String fileName = c.getString(c.getColumnIndex("fileName"));
							// Tries fileName plus the stored extension first, then .mp3, then
							// .aac. For example, "clip" with ".mp4" checks clip.mp4, then
							// clip.mp3, and falls back to clip.aac without checking that it
							// exists.
							path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + extension;
							File mediaFile = new File(path);
							if(mediaFile.exists()==false){
								path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".mp3";					
								File mediaFile2 = new File(path);
								if(mediaFile2.exists()==false){
									path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".aac";
								}
								audioImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".jpg";
								audioTitle = c.getString(c.getColumnIndex("title"));
								audioDuration = c.getInt(c.getColumnIndex("duration"));
								// Only an entry whose video file is missing is treated as audio,
								// so only then are the cover, title and duration loaded for the
								// panel.
								isAudioOnly = true;
							}else{
								isAudioOnly = false;
							}		
							
			        		// Posted before playVideo so that the panel's state matches the source
			        		// about to be prepared.
			        		Message msg = new Message();
			        		msg.arg1 = 40;		
			        		handler.sendMessage(msg);
							
							playVideo(holder, 0);	
						}
						c.close();
					}else if(mode.equals("PlaylistAudio") && mediaPlayer == null){
						// An audio play list that went on playing while the screen was away keeps
						// its track when the surface comes back.
						videoId = cursor.getString(cursor.getColumnIndex("videoId"));
						Cursor c = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
						if(c.moveToFirst()){
							String extension = c.getString(c.getColumnIndex("extension"));
							String fileName = c.getString(c.getColumnIndex("fileName"));
							// Unlike PlaylistAll, every entry here is treated as audio, whichever
							// file is found.
							path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + extension;
							File mediaFile = new File(path);
							if(mediaFile.exists()==false){
								path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".mp3";					
								File mediaFile2 = new File(path);
								if(mediaFile2.exists()==false){
									path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".aac";
								}
							}		
							audioImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".jpg";
							audioTitle = c.getString(c.getColumnIndex("title"));
							audioDuration = c.getInt(c.getColumnIndex("duration"));
							
							isAudioOnly = true;
							
    		        		Message msg = new Message();
    		        		msg.arg1 = 40;		
    		        		handler.sendMessage(msg);
			        		
							playVideo(holder, 0);
						}
						c.close();
					}
				}
				
				
		});
		thread.start();
		
	}
	
	// Fetches the page and returns the decoded stream URL for itag 18, or null.
	String getVideoPath(String contentUrl){
		HttpURLConnection httpUrlConnection = null;
        try {
            // The flag is joined with "&", so contentUrl is expected to carry a query string
            // already.
            URL url = new URL(contentUrl+"&nomobile=1");

            httpUrlConnection = (HttpURLConnection) url.openConnection();
            InputStream is = httpUrlConnection.getInputStream();
            // reads at most 256 KB of the response
            int len = DownloadThread.MAX_PAGE_SIZE;
            byte[] data = new byte[len];
            int bytesread = 0;
            int actual = 0;
            // Loops until the buffer is full or the stream ends, since a single read may return
            // fewer bytes than asked for; a larger page is cut at the buffer size.
            while(bytesread < len && actual != -1){
            	try{
            		actual = is.read(data, bytesread, len - bytesread);
            		if(actual != -1){
            			bytesread += actual;
            		}
            	}catch(IOException e){
            		e.printStackTrace();
            		httpUrlConnection.disconnect();
            		return null;
            	}
            }
            is.close();
            httpUrlConnection.disconnect();
			
			// Only the bytes actually read are decoded, so the unused tail of the buffer adds
			// nothing.
			String xml = new String(data, 0, bytesread, "UTF-8");
			int index = xml.indexOf(DownloadThread.formatMapKey); 
			
			if(index != -1){

				// Everything after the key is taken, quotes are stripped, and the rest is split on
				// commas. Each piece is one format entry, which must contain "itag="; a piece
				// without it throws, and the outer catch turns that into null.
				String fmtUrlMap = xml.substring(index+DownloadThread.formatMapKey.length());
				fmtUrlMap = fmtUrlMap.replace("\"", "");
				String[] params = fmtUrlMap.split(",");		
				for(String param : params){
					
					String[] paramParts = param.split("itag=");
					// The name is all the text after the first "itag=", so it matches only when
					// "18" ends the piece.
					String name = paramParts[1];
					// Removes every "url=" from the piece, leaving the encoded URL followed by its
					// other parameters.
					String url2 = param.replace("url=", "");
					if(name.equals("18")){
						url2 = url2.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%22", "\"");					
						url2 = url2.replace("%3B", ";").replace("%2B", "+").replace("%2C", ",").replace("\\u0026", ",").replace("%252C", ",");
						
						int index2 = url2.indexOf(",quality=");
						if(index2 != -1){
							url2 = url2.substring(0, index2);
						}
						return url2;
					}
				}

			}
			return null;
        } catch (Exception ex) {
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
            return null;
        }			
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	OnBufferingUpdateListener onBufferingUpdate = new OnBufferingUpdateListener()
	{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			// A value of 0 brings the spinner back; it is hidden once the player is playing or
			// fully buffered.
			PlayerActivity.this.percent = percent;
			if (percent == 0){
				progressBar.setVisibility(View.VISIBLE);
			}
			else if (mp.isPlaying() || percent == 100)
			{
				progressBar.setVisibility(View.GONE);
			}
		}
	};
	
	private OnPreparedListener onPrepared = new OnPreparedListener(){
		@Override
		public void onPrepared(MediaPlayer mp) {
			isPrepared = true;
		}
		
	};
	
	/**
	 * The dialog is shown even when the activity is in the background. Returning false makes the
	 * player report completion as well, so the completion listener runs after it.
	 */
	private OnErrorListener onError = new OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {        	
			AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
			builder.setTitle(null);
			builder.setMessage(getResources().getText(R.string.canNotPlayVideo));
			builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {						
								PlayerActivity.this.finish();
							}
						});
					
			builder.create().show();
			
        	return false;
        }
    };
	
    /**
     * Prepares synchronously on the caller's thread; failures are only logged. The completion
     * listener is set after playback has started and ends the activity.
     */
    private void playAudio(int position){
    	if(mediaPlayer == null){
    		mediaPlayer = new MediaPlayer();
	        }else{
	        	mediaPlayer.reset();
	        }
    
    	try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			
            
		} catch (IllegalArgumentException e) {
 			e.printStackTrace();
		} catch (IllegalStateException e) {
 			e.printStackTrace();
		} catch (IOException e) {
 			e.printStackTrace();
		}
	   
	   mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	                    public void onCompletion(MediaPlayer mp) {
	                    	PlayerActivity.this.finish();
	                    }
	   });
    	
    }
    
	/**
	 * Synchronized with onDestroy. A player is created once and reused through reset(), which
	 * returns it to the idle state that setDataSource requires.
	 */
	private synchronized void playVideo(SurfaceHolder newHolder, int position){

            if(isReleased) return;
            if(mediaPlayer == null){
    		mediaPlayer = new MediaPlayer();
	        }else{
	        	mediaPlayer.reset();
	        }
            
	        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	                    public void onCompletion(MediaPlayer mp) {
	                    	// In the play list modes the cursor wraps around. In a three-entry
	                    	// list, moveToNext fails after the third entry, so the first entry
	                    	// plays again and the list loops without end.
	                    	mediaPlayer.stop();
							if(mode.equals("PlaylistAll") || mode.equals("PlaylistAudio")){
								if(cursor.moveToNext()==false){
									cursor.moveToFirst();
								}
								
								// A new thread is used because playVideo blocks in prepare() and
								// takes this object's lock.
								final Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {	
									
										if(mode.equals("PlaylistAll")){
											videoId = cursor.getString(cursor.getColumnIndex("videoId"));
											Cursor c = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
											// A video deleted since the list was read ends the playing.
											if(c.moveToFirst()==false){
												c.close();
												return;
											}
											String extension = c.getString(c.getColumnIndex("extension"));
											String fileName = c.getString(c.getColumnIndex("fileName"));
											path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + extension;				
											File mediaFile = new File(path);
											if(mediaFile.exists()==false){				
												path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".mp3";					
												File mediaFile2 = new File(path);
												if(mediaFile2.exists()==false){
													path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".aac";
												}
												isAudioOnly = true;
												audioImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".jpg";
												audioTitle = c.getString(c.getColumnIndex("title"));
												audioDuration = c.getInt(c.getColumnIndex("duration"));
												
											}else{
												isAudioOnly = false;
											}
												
											
					   		        		Message msg = new Message();
					   		        		msg.arg1 = 40;		
					   		        		handler.sendMessage(msg);												
											
											c.close();											
												
											// Uses the holder field set in onCreate, since no
											// surface holder is passed to the listener.
											playVideo(holder, 0);
										}else if(mode.equals("PlaylistAudio")){
											videoId = cursor.getString(cursor.getColumnIndex("videoId"));
											Cursor c = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
											// A video deleted since the list was read ends the playing.
											if(c.moveToFirst()==false){
												c.close();
												return;
											}
											String extension = c.getString(c.getColumnIndex("extension"));
											String fileName = c.getString(c.getColumnIndex("fileName"));
											path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + extension;				
											File mediaFile = new File(path);
											if(mediaFile.exists()==false){				
												path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".mp3";					
												File mediaFile2 = new File(path);
												if(mediaFile2.exists()==false){
													path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".aac";
												}
											}	
											
											// As in surfaceCreated, PlaylistAudio treats every
											// entry as audio, even when the video file exists.
											isAudioOnly = true;
											audioImgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube" +  "/" + fileName + ".jpg";
											audioTitle = c.getString(c.getColumnIndex("title"));
											audioDuration = c.getInt(c.getColumnIndex("duration"));
											
					   		        		Message msg = new Message();
					   		        		msg.arg1 = 40;		
					   		        		handler.sendMessage(msg);												
											
											c.close();											
												
											playVideo(holder, 0);
										}
									}
								});
								thread.start();
								
								
								
							}else{
								PlayerActivity.this.finish();
							}
	                    }
	        });

		 
		 // Listeners are set on each call because reset() clears the ones set earlier.
		 mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdate); 
		 mediaPlayer.setOnPreparedListener(onPrepared);
		 mediaPlayer.setOnErrorListener(onError);
		  
		 try {
					mediaPlayer.setDataSource(path);
					
					// Audio-only sources get no display, so the surface stays behind the audio
					// panel.
					if(isAudioOnly==false)
						mediaPlayer.setDisplay(newHolder);		
					
					mediaPlayer.prepare();
					// A seek happens only on a resume; a position of 0 starts from the beginning
					// without one.
					if(position!=0){
						mediaPlayer.seekTo(position);
					}
					mediaPlayer.start();
		    } 
		
		    catch (Exception ex) {
				ex.printStackTrace();
		    	Looper.prepare();
				Message msg = new Message();
				msg.arg1 = 20;
				handler.sendMessage(msg);
		    }
	}

	/**
	 * Bridges the MediaController to the shared player. Each call checks for null, so the
	 * controller sees 0 or false before the first playVideo and after onDestroy.
	 */
	private MediaPlayerControl playerInterface = new MediaPlayerControl() {	
		@Override
		public boolean canPause() {
			return true;
		}
		@Override
		public boolean canSeekBackward() {
			return true;
		}
		@Override
		public boolean canSeekForward() {
			return true;
		}
		@Override
		public int getBufferPercentage() {
			// Returns the value last stored by onBufferingUpdate, which is 1 until the first
			// report arrives.
			return percent;
		}
		@Override
		public int getCurrentPosition() {
			return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition(): 0;
		}
		@Override
		public int getDuration() {
			return (mediaPlayer != null) ? mediaPlayer.getDuration(): 0;
		}
		@Override
		public boolean isPlaying() {
			return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
		}
		@Override
		public void pause() {
			if(mediaPlayer != null){
				mediaPlayer.pause();
			}
			
		}
		@Override
		public void seekTo(int pos) {
			if(mediaPlayer != null){
				mediaPlayer.seekTo(pos);
			}			
		}
		@Override
		public void start() {
			if(mediaPlayer != null){
				mediaPlayer.start();
			}			
		}
		@Override
		public int getAudioSessionId() {
			return (mediaPlayer != null) ? mediaPlayer.getAudioSessionId() : 0;
		}
		public void onControllerHide() {
			
		}
		public void onControllerShow() {

		}	
		
	};
}
