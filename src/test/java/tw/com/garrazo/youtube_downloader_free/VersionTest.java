/*
 * Robolectric tests of the update check that YoutubeDownloaderActivity runs when it starts. A
 * newer version brings up a dialog whose positive button opens the download link, while an equal
 * version or a failed fetch shows no dialog. Each test resets the static isVersionChecked flag,
 * because it keeps its value across activities in the process. After one check, a second activity
 * neither fetches nor shows a new dialog.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.bindService();
		YoutubeDownloaderActivity.isVersionChecked = false;
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	static YoutubeDownloaderActivity start() {
		return Host.open(YoutubeDownloaderActivity.class);
	}

	static boolean isVersionDialog(AlertDialog dialog) {
		return dialog != null && RuntimeEnvironment.getApplication().getString(R.string.versionUpdate)
				.equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	@Test
	public void aNewerVersionIsOfferedOnceAProcess() {
		YoutubeDownloaderActivity activity = start();
		// The dialog does not appear at once, so the test waits until the newest dialog carries
		// the version-update title.
		Host.waitFor("the version dialog", () -> isVersionDialog(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("Current version: 1.0\nNew version: 1.1\nDescription: Faster downloads & sharing from every list.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://apps.example/listing/clip-saver/youtube_downloader_free-1.1.apk", update.getDataString());

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		YoutubeDownloaderActivity again = start();
		Host.pass(500);
		assertNull("not fetched again", again.newVersionInfo);
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anEqualVersionOrAFailedCheckShowsNothing() {
		// Raises the installed versionCode to 2, the code the check reports for the offered
		// version (asserted below), so the two versions are equal.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		YoutubeDownloaderActivity activity = start();
		Host.waitFor("the check", () -> activity.newVersionInfo != null);
		assertEquals(2, activity.newVersionInfo.versionCode);
		Host.pass(300);
		assertNotEquals(true, isVersionDialog(ShadowAlertDialog.getLatestAlertDialog()));

		YoutubeDownloaderActivity.isVersionChecked = false;
		ActivityController<YoutubeDownloaderActivity> failing = Robolectric.buildActivity(YoutubeDownloaderActivity.class);
		// Set before setup(), so the URL is in place before the activity's lifecycle callbacks
		// run; this file is not served, so the check fails.
		failing.get().versionUrl = "http://apps.example/listing/clip-saver/missing.xml";
		failing.setup();
		Host.screens.add(failing);
		// A failed check leaves no value to wait for, so the test waits a fixed time instead.
		Host.pass(500);
		assertNull(failing.get().newVersionInfo);
		assertNotEquals(true, isVersionDialog(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
