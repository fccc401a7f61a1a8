/*
 * Unit tests of DownloadThread without the service or the screens. The extract helper writes a
 * hand-built FLV file as clip.tmp and runs the thread's audio extraction for a download type (2
 * gives .mp3 and 3 gives .aac). The tests check the MP3 output with its Xing header and table of
 * contents, ADTS framing of AAC, and failure when the output cannot be written. Other tests run
 * whole downloads against the test server or a local socket to check failure reporting and file
 * naming.
 */
package tw.com.garrazo.youtube_downloader_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the downloads rest on: audio taken out of FLV streams, and the saved file's name. */
@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.folder().mkdirs();
	}

	/**
	 * Appends one FLV tag: an 11-byte header whose size field is filled in only in its two low
	 * bytes, then the data, then the previous-tag size, which is the data size plus 11. For
	 * example, 418 bytes of data (one marker byte plus a 417-byte frame) give size bytes 0x01,
	 * 0xA2 and a trailing 429, so data must stay below 65536 bytes.
	 */
	static void tag(ByteArrayOutputStream flv, int type, byte[] data) {
		int size = data.length;
		flv.writeBytes(new byte[] { (byte) type, 0, (byte) (size >> 8), (byte) size, 0, 0, 0, 0, 0, 0, 0 });
		flv.writeBytes(data);
		flv.writeBytes(new byte[] { 0, 0, (byte) ((size + 11) >> 8), (byte) (size + 11) });
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			joined.writeBytes(part);
		}
		return joined.toByteArray();
	}

	/** Writes the FLV as <name>.tmp and converts it as a download of the given type would. */
	static byte[] extract(ByteArrayOutputStream flv, int type, String extension) throws Exception {
		FileOutputStream tmp = new FileOutputStream(new File(Host.folder(), "clip.tmp"));
		// Puts the FLV file header in front of the tags the test built.
		tmp.write(join(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 }, flv.toByteArray()));
		tmp.close();
		VideoEntry entry = new VideoEntry();
		entry.fileName = "clip";
		DownloadThread thread = new DownloadThread(RuntimeEnvironment.getApplication(), entry, type, 0, null);
		// as run() leaves it while the download goes on
		thread.isStopped = false;
		thread.extractAudio(entry, type);
		// The conversion must delete the .tmp once it has written the audio file.
		assertFalse(new File(Host.folder(), "clip.tmp").exists());
		return Files.readAllBytes(new File(Host.folder(), "clip" + extension).toPath());
	}

	@Test
	public void mp3FramesAreTakenOutBehindAXingHeader() throws Exception {
		// MPEG-1 Layer III, 128 kbps, 44100 Hz, joint stereo: 417 bytes a frame
		byte[] frame1 = new byte[417];
		// The second frame is filled after its 4 header bytes, so the two frames differ and their
		// order in the output can be checked.
		byte[] frame2 = new byte[417];
		Arrays.fill(frame2, 4, 417, (byte) 0x11);
		for (byte[] frame : new byte[][] { frame1, frame2 }) {
			System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44 }, 0, frame, 0, 4);
		}
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// Only the type 8 tags carry audio; the type 9 tag between them must be skipped.
		tag(flv, 8, join(new byte[] { 0x2F }, frame1));
		tag(flv, 9, new byte[] { 0x17, 1, 2, 3, 4 });
		tag(flv, 8, join(new byte[] { 0x2F }, frame2));

		byte[] mp3 = extract(flv, 2, ".mp3");
		// one 64 kbps frame (144 * 64000 / 44100 = 208 bytes) holds the Xing header
		assertEquals(208 + 2 * 417, mp3.length);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFB, 0x50, 0x44 }, Arrays.copyOfRange(mp3, 0, 4));
		assertArrayEquals(join("Xing".getBytes(), new byte[] { 0, 0, 0, 7, 0, 0, 0, 2, 0, 0, 3, 0x42 }),
				Arrays.copyOfRange(mp3, 36, 52));
		// Everything behind the Xing frame is the audio frames unchanged and in stream order.
		assertArrayEquals(join(frame1, frame2), Arrays.copyOfRange(mp3, 208, mp3.length));
	}

	@Test
	public void everyFrameOfALongMp3StreamIsCountedAndPlacedInTheToc() throws Exception {
		// tags of two frames each, over 8 MB in all, and an AAC tag among them
		byte[] frame = new byte[417];
		Arrays.fill(frame, (byte) 0x11);
		System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44 }, 0, frame, 0, 4);
		int tags = 12000;
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		for (int i = 0; i < tags; i++) {
			tag(flv, 8, join(new byte[] { 0x2F }, frame, frame));
			if (i == 0) {
				// This AAC-marked tag appears among MP3 tags and must add nothing, as the exact
				// length check below shows.
				tag(flv, 8, new byte[] { (byte) 0xAF, 1, 0x21, 0x10, 0x04 });
			}
		}

		// With 12000 tags of 11 + 835 + 4 bytes, the stream is about 10.2 MB.
		byte[] mp3 = extract(flv, 2, ".mp3");
		int frames = 2 * tags;
		assertEquals(208 + frames * 417, mp3.length);
		// The window starts after "Xing" at offset 40 and covers the flags, frame count and byte
		// count, 12 bytes, plus the 100 TOC bytes.
		ByteBuffer xing = ByteBuffer.wrap(mp3, 40, 112);
		assertEquals(7, xing.getInt());
		assertEquals(frames, xing.getInt());
		assertEquals(frames * 417, xing.getInt());
		for (int i = 0; i < 100; i++) {
			// the place of the frame at i percent, scaled to 0..255 of all the bytes
			int frameIndex = (int) (i / 100.0 * frames);
			// All frames are the same size, so the byte place is proportional to the frame index.
			// For example, with 24000 frames, i = 50 gives frame 12000 and an expected entry of
			// 12000 * 256 / 24000 = 128.
			assertEquals("TOC " + i, frameIndex * 256 / frames, xing.get() & 0xFF);
		}
	}

	@Test
	public void aConversionThatCannotWriteItsFileFails() throws Exception {
		// A folder where clip.mp3 should go makes opening the output fail, so the conversion has
		// to throw IOException.
		new File(Host.folder(), "clip.mp3").mkdir();
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// One 417-byte frame, its 4 header bytes followed by 413 zero bytes.
		tag(flv, 8, join(new byte[] { 0x2F, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44 }, new byte[413]));
		assertThrows(IOException.class, () -> extract(flv, 2, ".mp3"));
	}

	/** The 7-byte ADTS header of an AAC LC, 44100 Hz, stereo frame of the given length. */
	static byte[] adts(int length) {
		// The 13-bit length, header included, is split over three bytes: its top 2 bits in byte 3,
		// the next 8 in byte 4 and the low 3 in the top of byte 5. For example, adts(17) gives
		// 0x80, 2, 0x3F.
		return new byte[] { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | length >> 11), (byte) (length >> 3),
				(byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC };
	}

	@Test
	public void aacFramesGetTheAdtsHeaderOfTheSequenceHeader() throws Exception {
		byte[] raw1 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		byte[] raw2 = new byte[300];
		Arrays.fill(raw2, (byte) 0x5A);
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		// AudioSpecificConfig: object type 2 (LC), sampling index 4 (44100), 2 channels
		tag(flv, 8, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 });
		tag(flv, 9, new byte[] { 0x17, 1, 2, 3, 4 });
		tag(flv, 8, join(new byte[] { (byte) 0xAF, 1 }, raw1));
		tag(flv, 8, join(new byte[] { (byte) 0xAF, 1 }, raw2));

		// Each raw frame gets its own header whose length counts the 7 header bytes, and the
		// sequence-header tag and the video tag add no output.
		assertArrayEquals(join(adts(7 + 10), raw1, adts(7 + 300), raw2), extract(flv, 3, ".aac"));
	}

	/**
	 * Runs a whole video download of one video under the given title on the test's own thread,
	 * asserts that the listener reports success, and returns the name the thread chose for the
	 * file.
	 */
	String download(String title) {
		VideoEntry entry = new VideoEntry();
		entry.videoId = "cAt00000007";
		entry.title = title;
		entry.thumbnail = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		DownloadThread thread = new DownloadThread(RuntimeEnvironment.getApplication(), entry, 1, 18,
				"http://r1.c.youtube.com/videoplayback?id=cAt00000007&itag=18");
		thread.setOnDownloadCompleteListener((downloadThread, result) -> assertTrue(result));
		thread.run();
		assertTrue(new File(Host.folder(), entry.fileName + ".mp4").exists());
		return entry.fileName;
	}

	@Test
	public void aStreamThatIsNeverServedFailsAndKeepsTheSavedFiles() throws Exception {
		Host.save("cAt00000013", "Cat documentary", 3725, 0, ".mp4", ".jpg");
		VideoEntry entry = new VideoEntry();
		entry.videoId = "cAt00000013";
		entry.title = "Cat documentary";
		// the video has no itag 5, so every try is answered 404
		DownloadThread thread = new DownloadThread(RuntimeEnvironment.getApplication(), entry, 2, 5,
				"http://r1.c.youtube.com/videoplayback?id=cAt00000013&itag=5");
		// The result starts as true, so a false afterwards proves the listener was called with
		// failure.
		boolean[] results = { true, false };
		thread.setOnDownloadCompleteListener((downloadThread, result) -> results[0] = result);
		// Allows a single retry, so the thread gives up after a second 404.
		thread.redownloadCount = 1;
		thread.start();
		// cuts the 10 seconds between tries short
		thread.interrupt();
		Host.waitFor("the download to end", () -> !thread.isAlive());
		assertFalse(results[0]);
		assertEquals(0, entry.state);
		// The files saved earlier under the same title are left in place by the failed download.
		assertTrue(new File(Host.folder(), "Cat documentary.mp4").exists());
		assertTrue(new File(Host.folder(), "Cat documentary.jpg").exists());
	}

	@Test
	public void aPageThatBreaksOffFailsTheDownload() throws Exception {
		// Port 0 gets any free port; the server reads the request headers up to the blank line,
		// announces a 256-byte (0x100) chunk, sends only a few bytes and closes the socket.
		ServerSocket proxy = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = proxy.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (!request.readLine().isEmpty()) {
				}
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<title>Cat".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		VideoEntry entry = new VideoEntry();
		entry.videoId = "cAt00000001";
		entry.contentUrl = "http://www.youtube.com/watch?v=cAt00000001&feature=youtube_gdata_player";
		DownloadThread thread = new DownloadThread(RuntimeEnvironment.getApplication(), entry, 1, 18, null);
		// The second flag shows that the listener ran, and the first starts as true so that a
		// reported failure is visible.
		boolean[] results = { true, false };
		thread.setOnDownloadCompleteListener((downloadThread, result) -> {
			results[0] = result;
			results[1] = true;
		});
		try {
			// The thread runs on the test thread with its HTTP traffic sent to the local socket,
			// and the socket is closed even if the run throws.
			Host.viaProxy(proxy.getLocalPort(), () -> thread.run());
		} finally {
			proxy.close();
		}
		assertTrue("the failure is told", results[1]);
		assertFalse(results[0]);
		assertEquals(0, entry.state);
	}

	@Test
	public void theFileNameDropsReservedCharactersAndIsNumberedWhenTaken() throws Exception {
		new File(Host.folder(), "Talking cat.mp4").createNewFile();
		// The pre-made "Talking cat.mp4" takes the plain name. The characters | \ ? * < " : > + [
		// ] / ' are dropped from the title, leaving "Talking cat", which is then numbered (1).
		assertEquals("Talking cat(1)", download("Talking| \\c?a*t<\":>+[]/'"));
		// Both "Talking cat" and "Talking cat(1)" are now taken, so the next number is used.
		assertEquals("Talking cat(2)", download("Talking cat"));
	}
}
