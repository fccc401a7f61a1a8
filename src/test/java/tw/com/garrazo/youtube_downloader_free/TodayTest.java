/*
 * Tests the today screen's two tabs: the local tab, showing the most popular videos of the country
 * stored in preferences, and the all tab. Locale.setDefault affects the whole JVM, so the default
 * locale captured at construction is restored in tearDown. Each tab loads a page of at least ten
 * entries and then the rest up to 15 on scroll. A failed load is retried by tapping its footer,
 * and switching tabs must not reload a tab that is already loaded.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {
	/**
	 * Captured when the test instance is created, before any test changes it.
	 */
	Locale locale = Locale.getDefault();
	HotVideoListActivity today;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.bindService();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
		Locale.setDefault(locale);
	}

	static ArrayList<String> titles(ArrayList<VideoEntry> entries) {
		ArrayList<String> titles = new ArrayList<String>();
		for (VideoEntry entry : entries) {
			titles.add(entry.title);
		}
		return titles;
	}

	String storedCountry() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("current_local_hot_locale", null);
	}

	@Test
	public void theLocalTabShowsTheMostPopularOfTheDevicesCountry() {
		// Opening the screen takes the country from the default locale and stores it, so Taiwan
		// gives TW.
		Locale.setDefault(Locale.TAIWAN);
		today = Host.open(HotVideoListActivity.class);
		assertEquals("TW", storedCountry());
		Host.waitFor("the local videos", () -> today.localHotVideoEntries.size() == 4);
		assertEquals(Arrays.asList("Cat plays the piano", "Cat and dog friends", "Phone review", "Slow river timelapse"),
				titles(today.localHotVideoEntries));
		assertEquals(0, today.getTabHost().getCurrentTab());

		PreferenceManager.getDefaultSharedPreferences(today).edit().clear().commit();
		// After the preferences are cleared, a Belgian locale stores US.
		Locale.setDefault(new Locale("fr", "BE"));
		Host.open(HotVideoListActivity.class);
		assertEquals("US", storedCountry());
	}

	@Test
	public void aPageLoadingWhileTheTabIsSwitchedGoesToItsOwnTab() {
		Locale.setDefault(Locale.TAIWAN);
		// Only created, so the second tab can be selected before start and resume. The controller
		// joins Host.screens so tearDown closes it. The local load must still fill the local list,
		// not the tab on show.
		ActivityController<HotVideoListActivity> controller = Robolectric.buildActivity(HotVideoListActivity.class).create();
		Host.screens.add(controller);
		today = controller.get();
		today.getTabHost().setCurrentTab(1);
		controller.start().resume().visible();
		Host.waitFor("the local videos", () -> today.localHotVideoEntries.size() == 4);
		assertEquals(Arrays.asList("Cat plays the piano", "Cat and dog friends", "Phone review", "Slow river timelapse"),
				titles(today.localHotVideoEntries));
	}

	@Test
	public void eachTabPagesAndAFailedLoadIsRetriedOnTap() throws Exception {
		Host.offline(() -> {
			today = Host.open(HotVideoListActivity.class);
			TextView footer = (TextView) today.localMore.findViewById(R.id.loadMore);
			Host.waitFor("the failure", () -> footer.getText().toString().equals(today.getString(R.string.loadVideoFail)));
		});
		// The empty local list has its footer at position 0; tapping it retries the failed load.
		today.localHotVideoEntryList.performItemClick(null, 0, 0);
		Host.waitFor("the first local page", () -> today.localHotVideoEntries.size() >= 10);
		// 0 plus 11 visible reaches the total of 11 and loads the next page, bringing the list to
		// 15.
		shadowOf(today.localHotVideoEntryList).getOnScrollListener().onScroll(today.localHotVideoEntryList, 0, 11, 11);
		Host.waitFor("the last local page", () -> today.localHotVideoEntries.size() == 15);

		today.getTabHost().setCurrentTab(1);
		Host.waitFor("the first page of all", () -> today.allHotVideoEntries.size() >= 10);
		assertEquals("Cat plays the piano", today.allHotVideoEntries.get(0).title);
		shadowOf(today.allHotVideoEntryList).getOnScrollListener().onScroll(today.allHotVideoEntryList, 0, 11, 11);
		Host.waitFor("the last page of all", () -> today.allHotVideoEntries.size() == 15);
		// Switching away and back must not start another load: once no load thread remains, the
		// all tab still holds 15 entries.
		today.getTabHost().setCurrentTab(0);
		today.getTabHost().setCurrentTab(1);
		Host.waitFor("the lists to settle", () -> today.updateThread == null);
		assertEquals("loaded once", 15, today.allHotVideoEntries.size());
	}
}
