/*
 * Shares one video each from the downloaded list, the search list and the today list through the
 * row's share item. The first share signs in and saves an access token in the session preferences.
 * The later shares must reuse that same token. Each share reports success by a toast, so the toast
 * counts 0, 1 and 2 passed in mark which toast belongs to which share.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.bindService();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	/**
	 * Waits for a toast beyond the earlier count and checks that it reports success. It then waits
	 * until no thread has a frame in a method whose name contains showToast, so the request thread
	 * has ended before the next share or tearDown.
	 */
	static void waitForSuccess(Activity activity, int toastsBefore) {
		Host.waitFor("the post", () -> ShadowToast.shownToastCount() > toastsBefore);
		assertEquals(activity.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		// the request's thread hands the toast on and ends
		Host.waitFor("the request to end", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().contains("showToast"))));
	}

	@Test
	public void sharingSignsInOnceThenPostsFromEveryList() throws Exception {
		// Saved with an .mp4 file, so the downloaded list has a row to share.
		Host.save("cAt00000001", "Cat plays the piano", 95, 0, ".mp4");
		DownloadedVideoListActivity downloaded = Host.open(DownloadedVideoListActivity.class);
		Host.longPress(downloaded, downloaded.videoEntrySavedList, 0, R.string.share);
		waitForSuccess(downloaded, 0);
		SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		String token = session.getString("access_token", null);
		assertNotNull("the session is saved", token);

		YoutubeDownloaderActivity search = Host.open(YoutubeDownloaderActivity.class);
		search.keywordInput.setText("cucumber");
		search.searchBtn.performClick();
		Host.waitFor("the results", () -> search.videoEntries.size() == 1);
		Host.longPress(search, search.videoEntryList, 0, R.string.share);
		waitForSuccess(search, 1);

		HotVideoListActivity today = Host.open(HotVideoListActivity.class);
		Host.waitFor("the local videos", () -> today.localHotVideoEntries.size() > 0);
		Host.longPress(today, today.localHotVideoEntryList, 0, R.string.share);
		waitForSuccess(today, 2);
		// The token is unchanged after three shares, so no new sign-in happened.
		assertEquals("the saved session is used", token, session.getString("access_token", null));
	}
}
