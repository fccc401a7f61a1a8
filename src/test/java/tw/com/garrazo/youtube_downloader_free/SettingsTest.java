/*
 * Checks the settings screen: the locale list's summary follows its value, every preference has
 * its default, and the backup preference copies the app database into the download folder and
 * back. Backup and restore report their result in a dialog that appears later, so the tests wait
 * for it. Restore first asks for confirmation, which the test accepts with Host.press.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	@Test
	public void theLocaleSummaryFollowsTheChoiceAndEveryPreferenceHasItsDefault() {
		// Stored before the screen opens, so the summary starts from the saved value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("current_local_hot_locale", "TW").commit();
		SettingsActivity settings = Host.open(SettingsActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListPreference locale = (ListPreference) screen.findPreference("current_local_hot_locale");
		assertEquals("Most popular videos of Taiwan", locale.getSummary().toString());
		// Setting the value updates the summary without reopening the screen.
		locale.setValue("JP");
		assertEquals("Most popular videos of Japan", locale.getSummary().toString());

		assertEquals("all_time", ((ListPreference) screen.findPreference("search_time")).getValue());
		assertTrue(((CheckBoxPreference) screen.findPreference("is_redownload_enabled")).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("is_notification_enabled")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("is_default_player_enabled")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("is_check_format")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("debug_mode")).isChecked());
	}

	/**
	 * Finds the backup preference by type among the screen's top-level preferences, and fails the
	 * test if there is none.
	 */
	static BackupDialogPreference backup(SettingsActivity settings) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i) instanceof BackupDialogPreference) {
				return (BackupDialogPreference) screen.getPreference(i);
			}
		}
		throw new AssertionError("no backup preference");
	}

	static void waitForDialog(String message) {
		// String.valueOf turns a null message into "null" instead of throwing while the dialog is
		// still being built.
		Host.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void backupCopiesTheDatabaseOutAndRestoreCopiesItBack() throws Exception {
		Host.save("cAt00000001", "Cat plays the piano", 95, 1000);
		SettingsActivity settings = Host.open(SettingsActivity.class);
		File database = settings.getDatabasePath(DbAdapter.DATABASE_NAME);
		File copy = new File(Host.folder(), "youtube_download.db");

		// The positive button backs up; the result message names the copy written to the download
		// folder.
		backup(settings).onClick(null, DialogInterface.BUTTON_POSITIVE);
		waitForDialog(settings.getString(R.string.backupTo) + "youtube_download.db");
		byte[] saved = Files.readAllBytes(database.toPath());
		assertArrayEquals(saved, Files.readAllBytes(copy.toPath()));

		// Overwrites the database, so the restore is shown to bring back the saved bytes.
		Files.write(database.toPath(), new byte[] { 1, 2, 3 });
		// The negative button restores, and first asks whether to continue.
		backup(settings).onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(settings.getString(R.string.continueRestore),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(settings.getString(R.string.restoreCompleted));
		assertArrayEquals(saved, Files.readAllBytes(database.toPath()));

		// With the copy deleted, the restore ends in a dialog titled with the error string.
		copy.delete();
		backup(settings).onClick(null, DialogInterface.BUTTON_NEGATIVE);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the error", () -> settings.getString(R.string.error).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}
}
