/*
 * Checks how the launcher starts and how the screens link to each other. With mounted storage it
 * makes the folder, shows a toast, and starts and binds DownloadVideoService once. With storage
 * removed it shows an error and finishes. Each screen's options menu items start the expected
 * screens. Every test prepares the host and registers the service binder first, and closes its
 * screens afterwards.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Registered before any screen opens, so the launcher's bind reaches a service.
		Host.bindService();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	@Test
	public void theLauncherMakesTheFolderAndStartsAndBindsTheService() {
		// The folder is missing at first, which is the case in which the toast about a new root
		// folder is expected.
		assertFalse(Host.folder().exists());
		YoutubeDownloaderActivity activity = Host.open(YoutubeDownloaderActivity.class);
		assertTrue(Host.folder().isDirectory());
		assertEquals(activity.getString(R.string.createNewRootFolder), ShadowToast.getTextOfLatestToast());
		// getNextStartedService reads the started intents in order, so this is the first service
		// the launcher started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadVideoService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void withoutExternalStorageTheLauncherShowsAnErrorAndFinishes() {
		// Overrides the mounted state that prepare set, before the screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		YoutubeDownloaderActivity activity = Host.open(YoutubeDownloaderActivity.class);
		assertEquals(activity.getString(R.string.plsInsertMemoryCard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		// No folder is made when storage is missing.
		assertFalse(Host.folder().exists());
	}

	/** Picks each options menu item of the screen and checks the screen it opens. */
	static void menu(Class<? extends Activity> screen, Object... itemsAndTargets) {
		// The arguments come in pairs of item id and expected screen. A new screen is opened for
		// each pair because the click leaves the old one starting another screen.
		for (int i = 0; i < itemsAndTargets.length; i += 2) {
			Activity activity = Host.open(screen);
			// The casts require an Integer in each even slot and a Class in each odd slot.
			shadowOf(activity).clickMenuItem((Integer) itemsAndTargets[i]);
			// The message names the screen and the item id, so a failure shows which pair broke.
			assertEquals(screen.getSimpleName() + " item " + itemsAndTargets[i], ((Class<?>) itemsAndTargets[i + 1]).getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void everyOptionsMenuOpensTheOtherScreens() {
		// The ids differ from screen to screen. For example, 2 opens DownloadingVideoListActivity
		// from the launcher but HotVideoListActivity from the downloading list, and the downloaded
		// list's menu has no downloading item.
		menu(YoutubeDownloaderActivity.class, 0, HotVideoListActivity.class, 1, DownloadedVideoListActivity.class,
				2, DownloadingVideoListActivity.class, 6, ChannelVideoListActivity.class, 4, PlayListActivity.class,
				3, SettingsActivity.class);
		menu(HotVideoListActivity.class, 0, YoutubeDownloaderActivity.class, 1, DownloadedVideoListActivity.class,
				2, DownloadingVideoListActivity.class, 6, ChannelVideoListActivity.class, 4, PlayListActivity.class,
				3, SettingsActivity.class);
		menu(DownloadedVideoListActivity.class, 0, YoutubeDownloaderActivity.class, 1, HotVideoListActivity.class,
				2, ChannelVideoListActivity.class, 5, PlayListActivity.class, 4, SettingsActivity.class);
		menu(DownloadingVideoListActivity.class, 0, YoutubeDownloaderActivity.class, 2, HotVideoListActivity.class,
				1, DownloadedVideoListActivity.class, 6, ChannelVideoListActivity.class, 4, PlayListActivity.class,
				3, SettingsActivity.class);
		menu(PlayListActivity.class, 0, YoutubeDownloaderActivity.class, 1, HotVideoListActivity.class,
				2, DownloadedVideoListActivity.class, 3, DownloadingVideoListActivity.class,
				4, ChannelVideoListActivity.class, 5, SettingsActivity.class);
		menu(ChannelVideoListActivity.class, 0, YoutubeDownloaderActivity.class, 1, HotVideoListActivity.class,
				2, DownloadedVideoListActivity.class, 3, DownloadingVideoListActivity.class,
				4, PlayListActivity.class, 5, SettingsActivity.class);
	}
}
