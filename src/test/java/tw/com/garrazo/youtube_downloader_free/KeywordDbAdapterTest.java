/*
 * Checks KeywordDbAdapter on Robolectric's database. It checks that a keyword inserted again moves
 * back to the top instead of adding a row, that a prefix lookup finds only keywords starting with
 * it, and that the list is capped.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the keyword history: newest first, no repeats, at most 100. */
@RunWith(RobolectricTestRunner.class)
public class KeywordDbAdapterTest {

	/**
	 * Reads the keyword column of every row in the cursor's order and closes the cursor, so the
	 * assertions see the adapter's order.
	 */
	static List<String> keywords(Cursor cursor) {
		List<String> keywords = new ArrayList<String>();
		while (cursor.moveToNext()) {
			keywords.add(cursor.getString(cursor.getColumnIndex("keyword")));
		}
		cursor.close();
		return keywords;
	}

	@Test
	public void aRepeatedKeywordMovesToTheTopAndTheOldestGoesPastAHundred() {
		KeywordDbAdapter history = new KeywordDbAdapter(RuntimeEnvironment.getApplication());
		// The apostrophe in cat's also checks that quoting works in both insert and prefix lookup.
		history.insertKeywordEntry("cat's");
		history.insertKeywordEntry("dog");
		history.insertKeywordEntry("cat's");
		assertEquals(List.of("cat's", "dog"), keywords(history.getAllKeywordEntries()));
		assertEquals(List.of("cat's"), keywords(history.getAllPrefixKeywordEntries("ca")));

		// With cat's and dog already there, 99 more make 101 distinct keywords. The cap keeps 100
		// and drops dog, the oldest, so k98 is first and cat's is last.
		for (int i = 0; i < 99; i++) {
			history.insertKeywordEntry("k" + i);
		}
		List<String> kept = keywords(history.getAllKeywordEntries());
		assertEquals(100, kept.size());
		assertEquals("k98", kept.get(0));
		assertEquals("cat's", kept.get(99));
	}
}
