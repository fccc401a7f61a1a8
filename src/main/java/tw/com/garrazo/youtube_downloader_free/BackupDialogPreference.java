/*
 * Backs up and restores the app's SQLite database file from a preference dialog. The positive
 * button copies the database to a fixed file on external storage. The negative button asks for
 * confirmation, then copies that file back over the database. Each copy runs on a new thread and
 * reports progress through StatusHandler as arg1 codes: 10 started, 20 backup done, 30 restore
 * done, 40 failed with the exception text in obj. The handler runs on the main looper, dismisses
 * progressDialog if one is set, and shows an alert for the result.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class BackupDialogPreference extends DialogPreference {
	
	String TAG = "BackupDialogPreference";
	/**
	 * Kept from the constructor. The worker threads use it for the database path, and
	 * StatusHandler uses it for resources and for building alerts.
	 */
	Context context;
	/**
	 * StatusHandler dismisses this before each result alert only when it is not null, so results
	 * still show when no progress dialog exists.
	 */
	ProgressDialog progressDialog;

	public BackupDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button starts a backup and the negative button starts a restore, so the
		// dialog's button labels must match this mapping.
		if(which == DialogInterface.BUTTON_POSITIVE){
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					// Bound to the main looper, so handleMessage runs on the UI thread even though
					// the messages are sent from this worker thread.
					StatusHandler mHandler = new StatusHandler(Looper.getMainLooper());
					Message m;
					// obtainMessage(what, arg1, arg2, obj): the status code goes in arg1, and
					// StatusHandler switches on arg1, not on what.
					m = mHandler.obtainMessage(0, 10, 0, null);
					mHandler.sendMessage(m);
					
					File dbSrc = context.getDatabasePath(DbAdapter.DATABASE_NAME);
					// A fixed path whose file name equals DATABASE_NAME, so each backup overwrites
					// the previous one. If the parent folder does not exist, createNewFile throws
					// an IOException, which ends in code 40.
					File dbDes = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+"youtube_download.db");
					
					try {
						if(!dbDes.exists()){
							dbDes.createNewFile();
						}
						
						FileInputStream fin = new FileInputStream(dbSrc);
	    				FileOutputStream fos = new FileOutputStream(dbDes);
	    				int actual = 0;
	    				byte[] buffer = new byte[4096];
	    				// read returns up to 4096 bytes, or -1 at end of file, and only that count
	    				// is written. For a 10000-byte file the reads are 4096, 4096 and 1808,
	    				// then -1.
	    				while(actual != -1){
	    					actual = fin.read(buffer, 0, buffer.length);
	    					if(actual != -1){
		    					fos.write(buffer, 0, actual);
		    				}
	    				}
	    				fin.close();
	    				fos.close();
	    				
	    				m = mHandler.obtainMessage(0, 20, 0, null);
						mHandler.sendMessage(m);
					} catch (Exception e) {
						e.printStackTrace();
						m = mHandler.obtainMessage(0, 40, 0, e.toString());
						mHandler.sendMessage(m);
					}
				}
			}).start();
		} else if(which == DialogInterface.BUTTON_NEGATIVE){
			// A restore overwrites the live database, so it runs only after Yes. The No button has
			// a null listener and only closes the alert.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getText(R.string.warning));
			builder.setMessage(context.getResources().getText(R.string.continueRestore));
			builder.setPositiveButton(context.getResources().getText(R.string.yes), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {
								public void run() {
									Looper.prepare();
									StatusHandler mHandler = new StatusHandler(Looper.getMainLooper());
									Message m;
									m = mHandler.obtainMessage(0, 10, 0, null);
									mHandler.sendMessage(m);
								
									// Source and destination are swapped compared with the backup.
									// A missing backup file makes FileInputStream throw
									// FileNotFoundException, which is reported as code 40.
									File dbSrc = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+"youtube_download.db");
									File dbDes = context.getDatabasePath(DbAdapter.DATABASE_NAME);
									
									try {
										if(!dbDes.exists()){
											dbDes.createNewFile();
										}
										
										FileInputStream fin = new FileInputStream(dbSrc);
					    				FileOutputStream fos = new FileOutputStream(dbDes);
					    				int actual = 0;
					    				byte[] buffer = new byte[4096];
					    				while(actual != -1){
					    					actual = fin.read(buffer, 0, buffer.length);
					    					if(actual != -1){
						    					fos.write(buffer, 0, actual);
						    				}
					    				}
					    				fin.close();
					    				fos.close();
					    				
					    				// Code 30, rather than 20, makes the handler show the
					    				// restore-complete text instead of the backup text.
					    				m = mHandler.obtainMessage(0, 30, 0, null);
										mHandler.sendMessage(m);
									} catch (Exception e) {
										e.printStackTrace();
										m = mHandler.obtainMessage(0, 40, 0, e.toString());
										mHandler.sendMessage(m);
									}
								}
							}).start();
						}
					});
			builder.setNegativeButton(context.getResources().getText(R.string.no), null);
			builder.create().show();
		}
	}
	
	/**
	 * An inner class, so it reads the outer instance's context and progressDialog.
	 */
	class StatusHandler extends Handler{
		
		public StatusHandler(Looper looper) {
			super(looper);
		}
		
		public void handleMessage(Message msg){
			if(msg.arg1 == 10){
				// copy started: nothing to show
			} else if(msg.arg1 == 20){
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getText(R.string.info));
				// The alert shows only the file name appended to the backupTo text, not the full
				// path.
				builder.setMessage(context.getResources().getText(R.string.backupTo)+"youtube_download.db");
				builder.setNeutralButton(context.getResources().getText(R.string.ok), null);
				builder.create().show();
			} else if(msg.arg1 == 30){
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getText(R.string.info));
				builder.setMessage(context.getResources().getText(R.string.restoreCompleted));		
				builder.setNeutralButton(context.getResources().getText(R.string.ok), null);
				builder.create().show();
			} else if(msg.arg1 == 40){
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getResources().getText(R.string.error));
				// Only code 40 messages carry an obj, and it is always the String from
				// e.toString().
				builder.setMessage((String)msg.obj);
				builder.setNeutralButton(context.getResources().getText(R.string.ok), null);
				builder.create().show();
			}
		}
	}
	
	/**
	 * Copies the whole file in one transferTo call, from position 0 for src's size. The finally
	 * block closes both channels even when the transfer throws.
	 */
	void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try
	    {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	        {
	            inChannel.close();
	        }
	        if (outChannel != null)
	        {
	            outChannel.close();
	        }
	    }
	}
}
