/*
 * Tests the search screen: submitting a keyword, the contents of a result row, paging through a
 * load-more footer, failure and retry, a new search replacing one still loading, and the keyword
 * dropdown fed by history and suggestions. Each test binds the download service and opens a fresh
 * YoutubeDownloaderActivity. A load runs on activity.updateThread, which is null once the load
 * ends, so tests wait on that field or on the entry count. Inside Host.offline the load fails, as
 * the footer's failure text shows.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	YoutubeDownloaderActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.bindService();
		activity = Host.open(YoutubeDownloaderActivity.class);
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	/**
	 * Only sets the text and clicks, without waiting, so each caller chooses what to wait for.
	 */
	void search(String keyword) {
		activity.keywordInput.setText(keyword);
		activity.searchBtn.performClick();
	}

	@Test
	public void searchListsResultsAndStoresTheKeyword() {
		search("cat");
		Host.waitFor("the first page", () -> activity.videoEntries.size() >= 10);

		View row = activity.adapter.getView(0, null, activity.videoEntryList);
		assertEquals("Cat plays the piano", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The duration is shown as m:ss, so 95 seconds reads 1:35.
		assertEquals("1:35", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		// published two hours ago, in the feed's UTC
		java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// The second duration field holds the publish date as yyyy-MM-dd in UTC. Within two hours
		// after UTC midnight, the expected date is the previous day.
		assertEquals(utc.format(System.currentTimeMillis() - 2 * 3600 * 1000L),
				((TextView) row.findViewById(R.id.duration2)).getText().toString());
		// 4.5 on a bar of five whole stars
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0.01f);

		// A fresh KeywordDbAdapter reads the history; its first row is the keyword just searched.
		Cursor history = new KeywordDbAdapter(activity).getAllKeywordEntries();
		assertTrue(history.moveToFirst());
		assertEquals("cat", history.getString(history.getColumnIndex("keyword")));
		history.close();

		// Waits for the first load to end, so the second search here does not also test taking
		// over a running load.
		Host.waitFor("the page load to end", () -> activity.updateThread == null);
		search("quokka");
		Host.waitFor("the result", () -> activity.videoEntries.size() == 1);
		row = activity.adapter.getView(0, null, activity.videoEntryList);
		assertEquals("Quokka & Yak parade", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Quokka & Co", activity.videoEntries.get(0).author);
		// Title, author and description keep the ampersands and quotes from the feed as plain
		// characters.
		assertEquals("A quokka & a yak, \"side by side\".", activity.videoEntries.get(0).description);
	}

	@Test
	public void aNewSearchTakesOverALoadStillRunningOrFailed() throws Exception {
		Host.slowly(1000, () -> {
			// The request counter is read before searching, so the wait below ends as soon as the
			// cat request has started, while it is still pending.
			int requests = Host.slowRequests.get();
			search("cat");
			Host.waitFor("the request", () -> Host.slowRequests.get() > requests);
			// Searches again before the first load ends. The wait needs exactly one result and no
			// load thread.
			search("quokka");
			Host.waitFor("the result", () -> activity.videoEntries.size() == 1 && activity.updateThread == null);
		});
		// After more time passes, the late cat response must neither add to nor replace the quokka
		// list.
		Host.pass(300);
		assertEquals(1, activity.videoEntries.size());
		assertEquals("Quokka & Yak parade", activity.videoEntries.get(0).title);

		Host.offline(() -> {
			search("dog");
			TextView footer = (TextView) activity.more.findViewById(R.id.loadMore);
			Host.waitFor("the failure", () -> footer.getText().toString().equals(activity.getString(R.string.loadVideoFail)));
		});
		// A search after a failure reuses the single footer instead of adding another, and loads
		// the three dog results.
		search("dog");
		assertEquals(1, activity.videoEntryList.getFooterViewsCount());
		Host.waitFor("the results", () -> activity.videoEntries.size() == 3);
	}

	@Test
	public void anIndentedFeedKeepsItsCountAndTexts() throws Exception {
		// The whitespace between indented elements must not change the count or be added to the
		// texts.
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>\n"
				+ "  <openSearch:totalResults>1</openSearch:totalResults>\n"
				+ "  <entry>\n    <title>Cat yoga</title>\n    <media:group>\n      <yt:duration seconds='600'/>\n"
				+ "      <yt:videoid>cAt00000011</yt:videoid>\n    </media:group>\n  </entry>\n</feed>\n";
		// namespace-aware, as the app's readers are set
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		VideoFeedHandler handler = new VideoFeedHandler();
		factory.newSAXParser().parse(new InputSource(new StringReader(feed)), handler);
		assertEquals(1, handler.totalResults);
		assertEquals("Cat yoga", handler.getVideoEntries().get(0).title);
		assertEquals("cAt00000011", handler.getVideoEntries().get(0).videoId);
	}

	@Test
	public void anEmptyKeywordShowsAnError() {
		search("");
		assertEquals(activity.getString(R.string.inputKeyword),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void scrollingLoadsTheNextPageAndAFailedLoadIsRetriedOnTap() throws Exception {
		Host.offline(() -> {
			search("cat");
			TextView footer = (TextView) activity.more.findViewById(R.id.loadMore);
			Host.waitFor("the failure", () -> footer.getText().toString().equals(activity.getString(R.string.loadVideoFail)));
		});
		// With no entries, the footer sits at position 0; tapping it retries the failed load.
		activity.videoEntryList.performItemClick(null, 0, 0);
		Host.waitFor("the first page", () -> activity.videoEntries.size() >= 10);

		android.widget.AbsListView.OnScrollListener scroll = shadowOf(activity.videoEntryList).getOnScrollListener();
		// First visible 0 plus 11 visible reaches the total of 11, which counts as the end and
		// loads the next page: 10 entries plus 3 gives 13.
		scroll.onScroll(activity.videoEntryList, 0, 11, 11);
		Host.waitFor("the last page", () -> activity.videoEntries.size() == 13);
		// numOfEntries holds the size of the last page loaded, 3 here.
		assertEquals("the last page holds what is left", 3, activity.numOfEntries);
		assertEquals("Cat documentary", activity.videoEntries.get(12).title);
	}

	@Test
	public void theDropdownListsTheHistoryThenSuggestions() {
		search("cat");
		search("dog");
		// An empty keyword with focus shows the history, newest first, so dog comes before cat.
		activity.keywordInput.setText("");
		activity.keywordInput.getOnFocusChangeListener().onFocusChange(activity.keywordInput, true);
		android.widget.ListAdapter dropdown = activity.keywordInput.getAdapter();
		assertEquals(2, dropdown.getCount());
		assertEquals("dog", ((TextView) dropdown.getView(0, null, null).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(activity.keywordInput.isPopupShowing());

		activity.keywordInput.setText("ca");
		// Typing runs a search script in the web view. Its reply comes back through
		// getYouTubeSuggestionResult as titles joined by @.
		assertEquals("javascript:doBasicSearch(\"ca\")", shadowOf(activity.wv).getLastLoadedUrl());
		activity.getYouTubeSuggestionResult("Cat plays the piano@Cat meets a cucumber");
		Host.waitFor("the suggestions", () -> activity.keywordInput.getAdapter().getCount() == 2
				&& activity.keywordInput.getAdapter().getItem(1).equals("Cat meets a cucumber"));
		assertTrue(activity.keywordInput.isPopupShowing());

		// An empty reply closes the dropdown.
		activity.getYouTubeSuggestionResult("");
		Host.waitFor("the dropdown to close", () -> !activity.keywordInput.isPopupShowing());
	}
}
