/*
 * Opens the search activity through its full Robolectric lifecycle with the download service
 * bound, then prints the app name and the download folder. When the "keyword" system property is
 * empty, it stops there. Otherwise it runs one search, waits for the load, and prints the total
 * count and each row's title, duration and date text.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app as its launcher does, in Robolectric, against the YouTube stand-in, and prints
 * its search screen; with -Dkeyword=... it searches first. Run by ./start, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.prepare();
		Host.bindService();
		YoutubeDownloaderActivity activity = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		System.out.println("Started " + activity.getString(R.string.appName) + "; downloads go to " + Host.folder());
		String keyword = System.getProperty("keyword", "");
		if (keyword.isEmpty()) {
			System.out.println("No keyword given: the search screen waits for one.");
			return;
		}
		activity.keywordInput.setText(keyword);
		activity.searchBtn.performClick();
		// The thread is captured before waiting because the activity sets updateThread back to
		// null when a load ends. Idling the main looper afterwards applies the results posted to
		// it before the rows are printed.
		Thread load = activity.updateThread;
		Host.waitFor("the results", () -> !load.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Search \"" + keyword + "\": " + activity.totalResults + " results");
		for (int i = 0; i < activity.videoEntries.size(); i++) {
			View row = activity.adapter.getView(i, null, activity.videoEntryList);
			System.out.println("  " + text(row, R.id.title) + "  " + text(row, R.id.duration) + "  " + text(row, R.id.duration2));
		}
	}

	/**
	 * Assumes the id names a TextView in the row.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
