/*
 * Sets up and drives the test host for the app's screens and service. prepare points the JVM's
 * HTTP proxy at one shared YouTubeStandIn and resets the app's static state before each test. open
 * records every screen it builds so that closeScreens can end them all after the test. viaProxy,
 * offline and slowly swap the proxy port only while a Runnable runs. waitFor and pass keep turning
 * the main looper so that what worker threads post runs on the test thread, and save and fetch
 * write the rows and files a finished download leaves.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import youtube.YouTubeStandIn;

/**
 * The host's part that a device does and Robolectric leaves to the caller: mounted storage, the
 * bound service, the main looper turned while worker threads post, and the YouTube stand-in
 * behind the JVM's HTTP proxy.
 */
class Host {
	/**
	 * Shared by every test in the JVM, because prepare creates it only while it is still null.
	 */
	static YouTubeStandIn standIn;
	/**
	 * Every controller that open has built, so that closeScreens can take each one down. It is
	 * cleared after each test.
	 */
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Before each test: the stand-in, mounted storage and no state left by an earlier test. */
	static void prepare() throws IOException {
		if (standIn == null) {
			standIn = new YouTubeStandIn(0, Paths.get("stubs/youtube"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(standIn.getPort()));
		}
		// Reset before every test because a test such as LaunchTest's may have set it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so that save, or the app, opens a new adapter instead of keeping the one from an
		// earlier test.
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
		// Registered anew for each test, and its onCreate builds empty tables in a new in-memory
		// database.
		LegacyMediaProvider.register();
	}

	/** Runs with the app's HTTP traffic sent to the given local port in place of the stand-in. */
	static void viaProxy(int port, Runnable during) {
		String proxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			during.run();
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	/** Runs with the network down: the proxy points at a port where nothing listens. */
	static void offline(Runnable during) throws IOException {
		// Binding to port 0 and closing at once yields a port that nothing listens on, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viaProxy(closed.getLocalPort(), during);
	}

	/** Requests that have reached the slow network so far. */
	static final AtomicInteger slowRequests = new AtomicInteger();

	/** Runs with a slow network: each request waits the given time before it goes on to the stand-in. */
	static void slowly(long millis, Runnable during) throws IOException {
		// The accept loop below runs on its own thread while during runs on the test thread, both
		// using this socket's port.
		ServerSocket slow = new ServerSocket(0);
		// Each accepted connection is relayed on a thread of its own, so one request that is held
		// back does not hold up the next accept.
		new Thread(() -> {
			try {
				while (true) {
					Socket client = slow.accept();
					// Counted when the connection is accepted and before the wait, so a test can
					// see that a request arrived while it is still held back.
					slowRequests.incrementAndGet();
					new Thread(() -> relay(client, millis)).start();
				}
			} catch (IOException closed) {
				// the network is fast again
			}
		}).start();
		try {
			viaProxy(slow.getLocalPort(), during);
		} finally {
			// Closing the socket makes the pending accept throw, which ends the loop thread.
			// Relays that have already started run on to their end.
			slow.close();
		}
	}

	/** Hands one request on to the stand-in after the wait, and its answer back. */
	static void relay(Socket client, long millis) {
		try (Socket server = new Socket("127.0.0.1", standIn.getPort())) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads the request head one byte at a time until the blank line that ends it. Only
			// the head is passed on.
			while (!head.toString().endsWith("\r\n\r\n")) {
				head.write(in.read());
			}
			Thread.sleep(millis);
			server.getOutputStream().write(head.toString().replace("Connection: keep-alive", "Connection: close").getBytes());
			server.getInputStream().transferTo(client.getOutputStream());
			// Closing the client's socket ends the answer it receives, because this connection
			// carries just this one answer.
			client.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Opens a screen as the app starts one, up to resumed and visible. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the screen through create, start, postCreate, resume and visible, in that
		// order.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * For screens that need no extras, this passes no intent of its own.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null);
	}

	/**
	 * After each test: closes the screens it opened, which ends their refresh threads, so that
	 * nothing of theirs reaches the main looper of the next test.
	 */
	static void closeScreens() {
		// Each recorded screen is taken through pause, stop and destroy, in the order the screens
		// were opened.
		for (ActivityController<?> controller : screens) {
			try {
				// One screen that fails here must not keep the screens after it from being closed.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		screens.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A DownloadVideoService whose binder every bindService of the app receives. */
	static DownloadVideoService bindService() {
		// The binder is registered for this component, so every bindService call the app makes
		// gets this same service instance, which the test also holds.
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate before the binder is taken from
		// it.
		DownloadVideoService service = Robolectric.setupService(DownloadVideoService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadVideoService.class), service.onBind(null));
		return service;
	}

	/** Turns the main looper until the condition holds, or fails after the timeout. */
	static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		// The deadline is checked only after the looper has turned and the condition has been
		// tested, so a condition that already holds passes even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Turning the looper first runs what worker threads have posted since the last check,
			// and the condition may depend on that.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which is what ends the loop on a timeout.
				fail("timed out waiting for " + what);
			}
			try {
				// The 20 ms sleep gives worker threads time to run and post before the next turn.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being lost.
				throw new AssertionError(e);
			}
		}
	}

	/** Turns the main looper while the time passes, for what must not happen. */
	static void pass(long millis) {
		// With millis of 0 or less the loop never runs, and the looper is not turned at all.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 10000, condition);
	}

	/**
	 * The app's download folder on external storage. LaunchTest expects the launcher to create it,
	 * and save writes its files here.
	 */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "MicroMacro-Youtube");
	}

	/** What the stand-in answers for a URL, read past the app. */
	static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The item of a list row's context menu with the given title, as a long press builds it, or
	 * null when the menu does not offer it.
	 */
	static MenuItem contextItem(Activity activity, View list, int position, int title) {
		// Builds the menu by calling onCreateContextMenu directly, so no view has to be
		// long-pressed.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The targetView is null. The position and the id both carry the row index.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// Set before the items are added, so each item carries this info and onContextItemSelected
		// can read the row from it.
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by the resolved text of the title resource, not by item id.
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks a list row's context menu item; fails when the menu does not offer it. */
	static void longPress(Activity activity, View list, int position, int title) {
		MenuItem item = contextItem(activity, list, position, title);
		// fail throws, so onContextItemSelected is never called with null.
		if (item == null) {
			fail("the menu of row " + position + " offers no " + activity.getString(title));
		}
		activity.onContextItemSelected(item);
	}

	/**
	 * A saved video as a finished download leaves it: its row, and a file named by its title for
	 * each extension given (.jpg the stand-in's thumbnail).
	 */
	static void save(String videoId, String title, int duration, long timeSaved, String... extensions) throws IOException {
		// The adapter is created and opened lazily, because prepare cleared it. Screens opened
		// later find this adapter in the static field.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication());
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("title", title);
		// fileName is the title, which matches the names of the files written below.
		values.put("fileName", title);
		values.put("description", "About " + title);
		values.put("duration", duration);
		values.put("timeSaved", timeSaved);
		// The row always says .mp4, whatever extensions are given for the files.
		values.put("extension", ".mp4");
		YoutubeDownloaderActivity.dbAdapter.insertVideoEntry(values);
		// The folder is made even when no extensions are given.
		folder().mkdirs();
		for (String extension : extensions) {
			FileOutputStream out = new FileOutputStream(new File(folder(), title + extension));
			out.write(extension.equals(".jpg") ? fetch("http://i.ytimg.com/vi/" + videoId + "/0.jpg") : title.getBytes());
			out.close();
		}
	}

	/** Presses a button of the dialog on screen, as a finger does, and lets it act. */
	static void press(int button) {
		// Acts on the dialog shown most recently, so the dialog to press must be the last one
		// opened.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Turning the looper runs what the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
