package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@After
	public void tearDown() {
		Host.closeScreens();
	}

	static void playable(String path) {
		// MediaInfo(60000, 0) gives a duration of 60 seconds and no delay before the player is
		// prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(60000, 0));
	}

	static String file(String name) {
		return new File(Host.folder(), name).getAbsolutePath();
	}

	/** Opens the player and creates its surface, as the window does. */
	static PlayerActivity play(String mode, String path, String playlistName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("mode", mode).putExtra("path", path).putExtra("playlistName", playlistName);
		PlayerActivity player = Host.open(PlayerActivity.class, intent);
		// Robolectric creates no surface, so the test calls the callback the window would call, on
		// the holder the screen keeps.
		player.surfaceCreated(player.holder);
		return player;
	}

	static void waitForPlaying(PlayerActivity player, String path) {
		// Requires both the STARTED state and this data source, so a player still on the previous
		// track does not count.
		Host.waitFor("playing " + path, () -> player.mediaPlayer != null
				&& shadowOf(player.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(player.mediaPlayer).getDataSource().equals(DataSource.toDataSource(path)));
	}

	static void waitForError(PlayerActivity player, String message) {
		// Waits for any dialog, then checks by its message that it is the expected error. NEUTRAL
		// dismisses it, and the screen must then be finishing.
		Host.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(player.isFinishing());
	}

	@Test
	public void normalPlaysAFileFromItsStartOrSaysItCannot() throws Exception {
		Host.save("cAt00000001", "Cat plays the piano", 95, 0, ".mp4");
		playable(file("Cat plays the piano.mp4"));
		PlayerActivity player = play("Normal", file("Cat plays the piano.mp4"), null);
		waitForPlaying(player, file("Cat plays the piano.mp4"));
		// A position under one second shows that playback began at the start.
		assertTrue("from its start", player.mediaPlayer.getCurrentPosition() < 1000);

		// Missing.mp4 was never saved or registered.
		PlayerActivity broken = play("Normal", file("Missing.mp4"), null);
		waitForError(broken, broken.getString(R.string.canNotPlayVideo));
	}

	@Test
	public void hqPlaysTheWatchPagesStreamOrSaysItCannot() {
		String stream = "http://r1.c.youtube.com/videoplayback?id=cAt00000002&itag=18";
		playable(stream);
		// The player fetches this watch page through the proxy, and the test expects it to arrive
		// at the stream URL registered above.
		PlayerActivity player = play("HQ", "http://www.youtube.com/watch?v=cAt00000002&feature=youtube_gdata_player", null);
		// Shown right after the screen opens, while the page is still being fetched.
		assertEquals(View.VISIBLE, player.progressBar.getVisibility());
		waitForPlaying(player, stream);

		// For this id, the expected result is the error that adds the hint about connection
		// quality.
		PlayerActivity missing = play("HQ", "http://www.youtube.com/watch?v=nOtAVideo00&feature=youtube_gdata_player", null);
		waitForError(missing, missing.getString(R.string.canNotPlayVideo) + ", "
				+ missing.getString(R.string.plsCheckConnectionQuality));
	}

	static void addToPlayList(String videoId, int order) {
		ContentValues member = new ContentValues();
		member.put("name", "Mix");
		member.put("videoId", videoId);
		member.put("vorder", order);
		YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(member);
	}

	static String text(PlayerActivity player, int id) {
		return ((TextView) player.audioPanel.findViewById(id)).getText().toString();
	}

	@Test
	public void playListsPlayTheirRowsInOrderAndWrap() throws Exception {
		// The piano video is an .mp4 file and the cucumber an .mp3 file, each with a thumbnail,
		// though both rows say .mp4.
		Host.save("cAt00000001", "Cat plays the piano", 95, 0, ".mp4", ".jpg");
		Host.save("cAt00000002", "Cat meets a cucumber", 62, 0, ".mp3", ".jpg");
		// The cucumber has vorder 1 and the piano 2. Play starts on the piano, moves to the
		// cucumber, and wraps back to the piano.
		addToPlayList("cAt00000001", 2);
		addToPlayList("cAt00000002", 1);
		playable(file("Cat plays the piano.mp4"));
		playable(file("Cat meets a cucumber.mp3"));

		PlayerActivity player = play("PlaylistAll", null, "Mix");
		waitForPlaying(player, file("Cat plays the piano.mp4"));
		// The audio panel stays hidden for a video file. For the .mp3 it shows the title, duration
		// and thumbnail.
		assertEquals(View.GONE, player.audioPanel.getVisibility());
		// Ending the track by hand moves the player on to the next row.
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		waitForPlaying(player, file("Cat meets a cucumber.mp3"));
		Host.waitFor("the audio panel", () -> player.audioPanel.getVisibility() == View.VISIBLE);
		assertEquals("Cat meets a cucumber", text(player, R.id.audioTitle));
		// The cucumber's 62 seconds show as 1:02.
		assertEquals("1:02", text(player, R.id.audioDuration));
		assertTrue(((ImageView) player.audioPanel.findViewById(R.id.audioImage)).getDrawable() != null);
		shadowOf(player.mediaPlayer).invokeCompletionListener();
		waitForPlaying(player, file("Cat plays the piano.mp4"));

		PlayerActivity audio = play("PlaylistAudio", null, "Mix");
		waitForPlaying(audio, file("Cat plays the piano.mp4"));
		Host.waitFor("the audio panel", () -> audio.audioPanel.getVisibility() == View.VISIBLE);
		assertEquals("Cat plays the piano", text(audio, R.id.audioTitle));
		// the screen goes away while the sound plays on, and its surface is made again on return
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		audio.surfaceCreated(audio.holder);
		Host.pass(300);
		// A position of at least 5000 ms shows that making the surface again did not restart the
		// track.
		assertTrue("the track goes on", audio.mediaPlayer.getCurrentPosition() >= 5000);

		// the next video is deleted while the list plays: the playing ends there
		YoutubeDownloaderActivity.dbAdapter.removeVideoEntry("cAt00000002");
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Kept so that the finally block can restore it, and the collecting handler does not
		// outlive the test.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from worker threads, which the test would not otherwise
		// see.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			shadowOf(audio.mediaPlayer).invokeCompletionListener();
			Host.pass(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing against an empty list prints any crash in the failure message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void aPlayerClosedWhileItsPageIsFetchedMakesNoPlayer() {
		playable("http://r1.c.youtube.com/videoplayback?id=cAt00000002&itag=18");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("mode", "HQ")
				.putExtra("path", "http://www.youtube.com/watch?v=cAt00000002&feature=youtube_gdata_player");
		// Built directly, not through Host.open, so that it stays out of Host.screens and the test
		// can destroy it itself.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		PlayerActivity player = controller.get();
		player.surfaceCreated(player.holder);
		// Destroyed right after the surface is made, before the test turns the looper for the
		// fetch.
		controller.pause().stop().destroy();
		// Half a second of turning the looper gives the fetch time to answer and post back.
		Host.pass(500);
		// An answer that arrives after destroy must not create a MediaPlayer.
		assertNull(player.mediaPlayer);
	}
}
