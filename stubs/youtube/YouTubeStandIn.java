/*
 * Stand-in for the YouTube services the app calls, which can't be had here: the GData v2 feeds
 * (search, one video, most popular, categories, channels, uploads), the watch pages with their
 * format maps, the video streams, the thumbnails and the search suggestions, plus the version-check
 * file of the app's listing. Every answer is computed from the request and the catalogue beside
 * this file (catalogue.tsv; version.xml).
 *
 * The app keeps the real host names: run the JVM with http.proxyHost and http.proxyPort pointing
 * here, and this server answers the absolute-URI requests by their path.
 *
 *   java stubs/youtube/YouTubeStandIn.java <port> [folder of catalogue.tsv]
 */
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class YouTubeStandIn implements HttpHandler {

	static final String FEED_NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:gd='http://schemas.google.com/g/2005'"
			+ " xmlns:yt='http://gdata.youtube.com/schemas/2007'";
	static final long HOUR = 3600 * 1000L;

	/** One row of the catalogue. */
	static class Video {
		String id, title, author, category, description;
		long published;
		int duration, views;
		float rating;
		Set<String> regions = new HashSet<String>();
		Set<String> flags = new HashSet<String>();
		List<Integer> itags = new ArrayList<Integer>();

		boolean isIn(String region) {
			return regions.contains("*") || regions.contains(region);
		}
	}

	final List<Video> videos = new ArrayList<Video>();
	final Path folder;
	final HttpServer server;
	final Map<String, byte[]> streams = new ConcurrentHashMap<String, byte[]>();
	/** Streams of "drop" videos whose first whole response has already been cut. */
	final Set<String> dropped = ConcurrentHashMap.newKeySet();

	public YouTubeStandIn(int port, Path folder) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.folder = folder;
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(folder.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			Video v = new Video();
			v.id = f[0];
			v.title = f[1];
			v.author = f[2];
			v.category = f[3];
			// Each publish time is the catalogue's hours counted back from this server's start, so
			// a value of 48 dates a video two days before start; unlike YouTube's fixed dates,
			// they shift with every run.
			v.published = now - (long) (Double.parseDouble(f[4]) * HOUR);
			v.duration = Integer.parseInt(f[5]);
			v.rating = Float.parseFloat(f[6]);
			v.views = Integer.parseInt(f[7]);
			v.regions.addAll(Arrays.asList(f[8].split(",")));
			for (String itag : f[9].split(",")) {
				v.itags.add(Integer.valueOf(itag));
			}
			if (!f[10].equals("-")) {
				v.flags.addAll(Arrays.asList(f[10].split(",")));
			}
			v.description = f[11];
			videos.add(v);
		}
		// Only the loopback address is bound, so unlike the public services, only clients on this
		// machine get answers.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		YouTubeStandIn standIn = new YouTubeStandIn(Integer.parseInt(args[0]),
				Paths.get(args.length > 1 ? args[1] : "stubs/youtube"));
		System.out.println("YouTube stand-in on port " + standIn.getPort() + ", "
				+ standIn.videos.size() + " videos");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String[] parts = path.substring(1).split("/");
			if (path.equals("/feeds/mobile/videos")) {
				List<Video> found = new ArrayList<Video>();
				for (Video v : within(query.get("time"))) {
					if (matches(v, query.get("q"))) {
						found.add(v);
					}
				}
				sendFeed(exchange, found, query);
			} else if (path.startsWith("/feeds/mobile/videos/")) {
				Video v = find(parts[3]);
				if (v == null) {
					send(exchange, 404, "text/plain", "Video not found".getBytes());
				} else {
					send(exchange, 200, "application/atom+xml",
							("<?xml version='1.0' encoding='UTF-8'?>" + entry(v, FEED_NAMESPACES)).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/feeds/api/standardfeeds/")) {
				String feed = parts[parts.length - 1];
				String region = parts.length == 5 ? parts[3] : null;
				List<Video> found = new ArrayList<Video>();
				for (Video v : within(query.get("time"))) {
					if ((region == null || v.isIn(region))
							&& (feed.equals("most_popular") || feed.equals("most_popular_" + v.category))) {
						found.add(v);
					}
				}
				found.sort(Comparator.comparingInt((Video v) -> v.views).reversed());
				sendFeed(exchange, found, query);
			} else if (path.equals("/feeds/api/channelstandardfeeds/most_subscribed")) {
				sendChannels(exchange, query);
			} else if (path.startsWith("/feeds/api/users/") && path.endsWith("/uploads")) {
				List<Video> found = new ArrayList<Video>();
				for (Video v : videos) {
					if (v.author.equals(parts[3])) {
						found.add(v);
					}
				}
				found.sort(Comparator.comparingLong((Video v) -> v.published).reversed());
				sendFeed(exchange, found, query);
			} else if (path.equals("/watch")) {
				Video v = find(query.get("v"));
				if (v == null) {
					send(exchange, 404, "text/html", "<html><title>Not found</title></html>".getBytes());
				} else {
					send(exchange, 200, "text/html", watchPage(v).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/videoplayback")) {
				sendStream(exchange, find(query.get("id")), Integer.parseInt(query.get("itag")));
			} else if (path.startsWith("/vi/")) {
				Video v = find(parts[1]);
				if (v == null) {
					send(exchange, 404, "text/plain", "No thumbnail".getBytes());
				} else {
					send(exchange, 200, "image/jpeg", thumbnail(v));
				}
			} else if (path.equals("/complete/search")) {
				sendSuggestions(exchange, query);
			} else if (path.equals("/listing/clip-saver/version.xml")) {
				send(exchange, 200, "text/xml", Files.readAllBytes(folder.resolve("version.xml")));
			} else {
				send(exchange, 404, "text/plain", ("Not found: " + path).getBytes());
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", e.toString().getBytes());
		} finally {
			exchange.close();
		}
	}

	Video find(String id) {
		for (Video v : videos) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}

	/** The videos published within a time window: today, this_week, this_month or all_time. */
	List<Video> within(String time) {
		long days = "today".equals(time) ? 1 : "this_week".equals(time) ? 7
				: "this_month".equals(time) ? 30 : Long.MAX_VALUE / (24 * HOUR);
		long since = System.currentTimeMillis() - days * 24 * HOUR;
		List<Video> found = new ArrayList<Video>();
		for (Video v : videos) {
			if (v.published >= since) {
				found.add(v);
			}
		}
		return found;
	}

	/** Every word of the keyword is in the title, the description or the author's name. */
	static boolean matches(Video v, String keyword) {
		if (keyword == null || keyword.trim().isEmpty()) {
			return false;
		}
		String text = (v.title + " " + v.description + " " + v.author).toLowerCase();
		// Words match as plain substrings, so "cat" also matches "category", and hits keep
		// catalogue order; YouTube's search ranks its results by relevance.
		for (String word : keyword.toLowerCase().trim().split("\\s+")) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** One page of a feed, chosen by start-index (from 1) and max-results (25 when absent). */
	void sendFeed(HttpExchange exchange, List<Video> found, Map<String, String> query) throws IOException {
		int start = Integer.parseInt(query.getOrDefault("start-index", "1"));
		int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + FEED_NAMESPACES + ">");
		xml.append("<title>YouTube Videos</title>");
		xml.append("<openSearch:totalResults>").append(found.size()).append("</openSearch:totalResults>");
		xml.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>");
		xml.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
		for (int i = start - 1; i < found.size() && i < start - 1 + max; i++) {
			xml.append(entry(found.get(i), ""));
		}
		xml.append("</feed>");
		send(exchange, 200, "application/atom+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A video entry with the elements VideoFeedHandler reads, and no white space between them. */
	static String entry(Video v, String namespaces) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		// numRaters is derived as views / 10, so 5000 views give 500 raters, where YouTube reports
		// the raters it counted.
		return "<entry" + namespaces + ">"
				+ "<id>tag:youtube.com,2008:video:" + v.id + "</id>"
				+ "<published>" + iso.format(v.published) + "</published>"
				+ "<title>" + escape(v.title) + "</title>"
				+ "<author><name>" + escape(v.author) + "</name></author>"
				+ "<media:group>"
				+ "<media:category scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>" + v.category + "</media:category>"
				+ "<media:content url='rtsp://v1.cache.youtube.com/" + v.id + "/0/0/0/video.3gp' type='video/3gpp' yt:format='6'/>"
				+ "<media:description type='plain'>" + escape(v.description) + "</media:description>"
				+ "<media:player url='http://www.youtube.com/watch?v=" + v.id + "&amp;feature=youtube_gdata_player'/>"
				+ "<media:thumbnail url='http://i.ytimg.com/vi/" + v.id + "/0.jpg' height='90' width='120'/>"
				+ "<yt:duration seconds='" + v.duration + "'/>"
				+ "<yt:videoid>" + v.id + "</yt:videoid>"
				+ "</media:group>"
				+ "<gd:rating average='" + v.rating + "' max='5' min='1' numRaters='" + (v.views / 10) + "'/>"
				+ "<yt:statistics viewCount='" + v.views + "'/>"
				+ "</entry>";
	}

	/** The catalogue's authors as channels, the most watched first. */
	void sendChannels(HttpExchange exchange, Map<String, String> query) throws IOException {
		Map<String, Integer> views = new LinkedHashMap<String, Integer>();
		for (Video v : videos) {
			views.merge(v.author, v.views, Integer::sum);
		}
		List<String> authors = new ArrayList<String>(views.keySet());
		// Channels exist only as catalogue authors, ordered by summed views, and subscriberCount
		// is that sum / 100 (25000 views give 250), not a count of subscribers as on YouTube.
		authors.sort(Comparator.comparing((String a) -> views.get(a)).reversed());
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + FEED_NAMESPACES + ">");
		xml.append("<title>Most subscribed</title>");
		xml.append("<openSearch:totalResults>").append(authors.size()).append("</openSearch:totalResults>");
		for (String author : authors) {
			xml.append("<entry><id>tag:youtube.com,2008:channel:").append(escape(author)).append("</id>")
					.append("<title>").append(escape(author)).append("</title>")
					.append("<author><name>").append(escape(author)).append("</name></author>")
					.append("<yt:channelStatistics subscriberCount='").append(views.get(author) / 100)
					.append("' viewCount='").append(views.get(author)).append("'/></entry>");
		}
		xml.append("</feed>");
		send(exchange, 200, "application/atom+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The watch page: its title and the url_encoded_fmt_stream_map of the video's formats. Each
	 * entry is url=&lt;percent-encoded stream URL&gt;\u0026quality=...\u0026itag=N, itag last.
	 */
	static String watchPage(Video v) {
		StringBuilder map = new StringBuilder();
		for (int itag : v.itags) {
			if (map.length() > 0) {
				map.append(',');
			}
			String url = "http://r1.c.youtube.com/videoplayback?id=" + v.id + "&itag=" + itag;
			map.append("url=").append(url.replace(":", "%3A").replace("/", "%2F").replace("?", "%3F")
					.replace("=", "%3D").replace("&", "%26"));
			map.append("\\u0026quality=").append(itag == 37 ? "hd1080" : itag == 22 ? "hd720" : itag == 18 ? "medium" : "small");
			map.append("\\u0026type=").append(itag == 5 || itag == 34 ? "video%2Fx-flv" : "video%2Fmp4");
			map.append("\\u0026itag=").append(itag);
		}
		return "<!DOCTYPE html><html><head><title>" + escape(v.title) + "</title></head><body>"
				+ "<div id='player'></div><script>var swfConfig = {\"args\": {\"video_id\": \"" + v.id
				+ "\", \"url_encoded_fmt_stream_map\": \"" + map + "\", \"length_seconds\": \"" + v.duration
				+ "\"}};</script></body></html>";
	}

	/**
	 * A stream with its length; a Range request gets 206 and the rest. A "drop" video's first whole
	 * response stops half-way; a "slow" one is sent at about 16 KB a second.
	 */
	void sendStream(HttpExchange exchange, Video v, int itag) throws IOException {
		if (v == null || !v.itags.contains(itag)) {
			send(exchange, 404, "text/plain", "No such stream".getBytes());
			return;
		}
		byte[] data = stream(v, itag);
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = data.length;
		if (range != null && range.startsWith("bytes=")) {
			// Only the start of a range is read: "bytes=1000-1999" still gets everything from byte
			// 1000 to the end, whereas HTTP servers that honour ranges send just the bytes asked
			// for.
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		} else if (v.flags.contains("drop") && dropped.add(v.id + "/" + itag)) {
			to = data.length / 2;
		}
		exchange.getResponseHeaders().set("Content-Type", itag == 5 || itag == 34 ? "video/x-flv" : "video/mp4");
		exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
		OutputStream out = exchange.getResponseBody();
		int chunk = 4096;
		for (int i = from; i < to; i += chunk) {
			out.write(data, i, Math.min(chunk, to - i));
			out.flush();
			if (v.flags.contains("slow")) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		// closing short of the length fails the exchange, and the server drops the connection
		out.close();
	}

	byte[] stream(Video v, int itag) {
		return streams.computeIfAbsent(v.id + "/" + itag, key -> {
			Random random = new Random(key.hashCode());
			// The bytes are random but seeded by the key's String hash, so a given video and itag
			// gives identical bytes on every run; YouTube serves recorded audio and video instead.
			return itag == 5 ? mp3Flv(random) : itag == 34 ? aacFlv(random) : mp4(random, itag);
		});
	}

	/** An MP4 file: an ftyp box and an mdat box; larger for the higher formats. */
	static byte[] mp4(Random random, int itag) {
		int size = (itag == 37 ? 360 : itag == 22 ? 240 : 120) * 1024 + random.nextInt(1024);
		byte[] data = new byte[size];
		random.nextBytes(data);
		byte[] ftyp = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
		System.arraycopy(ftyp, 0, data, 0, ftyp.length);
		putInt(data, 24, size - 24);
		data[28] = 'm';
		data[29] = 'd';
		data[30] = 'a';
		data[31] = 't';
		return data;
	}

	/**
	 * An FLV whose audio tags each carry one MPEG-1 Layer III frame (128 kbps, 44100 Hz, 417
	 * bytes), with a video tag after every second audio tag.
	 */
	static byte[] mp3Flv(Random random) {
		ByteArrayOutputStream flv = flvHeader();
		for (int i = 0; i < 80; i++) {
			byte[] frame = new byte[1 + 417];
			frame[0] = 0x2F;
			for (int j = 5; j < frame.length; j++) {
				frame[j] = (byte) random.nextInt(0x80);
			}
			frame[1] = (byte) 0xFF;
			frame[2] = (byte) 0xFB;
			frame[3] = (byte) 0x90;
			frame[4] = (byte) 0x44;
			flvTag(flv, 8, i * 26, frame);
			if (i % 2 == 1) {
				flvTag(flv, 9, i * 26, videoPayload(random));
			}
		}
		return flv.toByteArray();
	}

	/**
	 * An FLV whose first audio tag is the AAC sequence header (AAC LC, 44100 Hz, stereo) and the
	 * rest raw AAC frames, with a video tag after every second audio tag.
	 */
	static byte[] aacFlv(Random random) {
		ByteArrayOutputStream flv = flvHeader();
		flvTag(flv, 8, 0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 });
		for (int i = 0; i < 80; i++) {
			byte[] frame = new byte[2 + 150 + random.nextInt(200)];
			random.nextBytes(frame);
			frame[0] = (byte) 0xAF;
			frame[1] = 1;
			flvTag(flv, 8, i * 23, frame);
			if (i % 2 == 1) {
				flvTag(flv, 9, i * 23, videoPayload(random));
			}
		}
		return flv.toByteArray();
	}

	static ByteArrayOutputStream flvHeader() {
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		flv.writeBytes(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
		return flv;
	}

	static byte[] videoPayload(Random random) {
		byte[] payload = new byte[300 + random.nextInt(300)];
		random.nextBytes(payload);
		payload[0] = 0x27;
		return payload;
	}

	/** A tag: type, 3-byte size, 4-byte timestamp, 3-byte stream id, data, previous tag size. */
	static void flvTag(ByteArrayOutputStream flv, int type, int timestamp, byte[] data) {
		byte[] header = new byte[11];
		putInt(header, 0, data.length);
		header[0] = (byte) type;
		putInt(header, 4, timestamp << 8);
		flv.writeBytes(header);
		flv.writeBytes(data);
		byte[] size = new byte[4];
		putInt(size, 0, 11 + data.length);
		flv.writeBytes(size);
	}

	static void putInt(byte[] b, int at, int value) {
		b[at] = (byte) (value >> 24);
		b[at + 1] = (byte) (value >> 16);
		b[at + 2] = (byte) (value >> 8);
		b[at + 3] = (byte) value;
	}

	/** A 120 x 90 JPEG in a colour of the video's own. */
	static byte[] thumbnail(Video v) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(v.id.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 120, 90);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** The titles that start with the typed text, as a call of the page's callback. */
	void sendSuggestions(HttpExchange exchange, Map<String, String> query) throws IOException {
		String typed = query.getOrDefault("q", "").toLowerCase();
		Set<String> titles = new LinkedHashSet<String>();
		for (Video v : videos) {
			if (!typed.isEmpty() && v.title.toLowerCase().startsWith(typed) && titles.size() < 10) {
				titles.add(v.title);
			}
		}
		StringBuilder js = new StringBuilder(query.getOrDefault("callback", "callback"));
		js.append("([\"").append(jsString(query.getOrDefault("q", ""))).append("\",[");
		int i = 0;
		for (String title : titles) {
			js.append(i++ > 0 ? "," : "").append('"').append(jsString(title)).append('"');
		}
		js.append("]])");
		send(exchange, 200, "text/javascript", js.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String jsString(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
