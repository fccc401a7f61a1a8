/*
 * Static helpers: duration and date formatting for list rows, a label for format codes, and saving
 * and restoring a Facebook session in private shared preferences under FACEBOOK_SESSION, keyed by
 * TOKEN and EXPIRES.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatting helpers for the lists, and the saved Facebook session used by sharing.
 */
public class Utility {

	/** What posting a link to the user's wall needs. */
	static final String[] PERMISSIONS = { "publish_stream" };

	/**
	 * Preference file and key names; saveCredentials writes and restoreCredentials reads the same
	 * names, so they must agree.
	 */
	static final String FACEBOOK_SESSION = "facebook-session";
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";

	/**
	 * A duration in seconds as m:ss, or h:mm:ss from one hour on: 95 gives 1:35 and 3725 gives
	 * 1:02:05.
	 */
	public static String secondsToTime(int seconds) {
		int hours = seconds / 3600;
		// Minutes come from what is left after whole hours, so they stay below 60 when hours are
		// shown; below one hour they are the total minutes.
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}

	/**
	 * The date of a time in milliseconds, as yyyy-MM-dd in the device's time zone.
	 */
	public static String millisecondsToDate(long milliseconds) {
		// A new formatter is built on each call, since a SimpleDateFormat keeps mutable state and
		// must not be shared across threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(milliseconds));
	}

	/**
	 * The label of a downloadable format code (itag).
	 */
	public static String fmt2String(int fmt) {
		switch (fmt) {
		case 18:
			return "MP4 360p";
		case 22:
			return "MP4 720p (HD)";
		case 37:
			return "MP4 1080p (HD)";
		default:
			// Any other code falls back to its number, so 5 gives "Format 5".
			return "Format " + fmt;
		}
	}

	public static boolean saveCredentials(Context context, Facebook facebook) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FACEBOOK_SESSION,
				Context.MODE_PRIVATE).edit();
		// Token and expiry are written together and committed at once; commit reports whether the
		// write succeeded.
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Puts the saved token and expiry, if any, back into facebook, and tells whether that session
	 * is still valid.
	 */
	public static boolean restoreCredentials(Context context, Facebook facebook) {
		SharedPreferences session = context.getSharedPreferences(FACEBOOK_SESSION,
				Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry 0, and isSessionValid decides from
		// those.
		facebook.setAccessToken(session.getString(TOKEN, null));
		facebook.setAccessExpires(session.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}
}
