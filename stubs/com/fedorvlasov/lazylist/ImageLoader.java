/*
 * Small working replacement for LazyList's ImageLoader, which no registry serves. It keeps only
 * the members the app calls: an image is fetched over HTTP on a worker thread, decoded, kept in a
 * memory cache by its URL and set on its ImageView on the UI thread.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The URL each view waits for; a recycled list row shows only its latest one. */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * The context is ignored, so images are kept only in memory; LazyList's loader uses the
	 * context for a file cache on storage.
	 */
	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		views.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);
		// Sets no image while loading, where LazyList's loader shows a placeholder image.
		imageView.setImageBitmap(bitmap);
		if (bitmap != null || url == null) {
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap fetched = getBitmapFromCache(url) != null ? getBitmapFromCache(url) : fetch(url);
				if (fetched == null) {
					return;
				}
				cache.put(url, fetched);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(fetched);
						}
					}
				});
			}
		});
	}

	public Bitmap getBitmapFromCache(String url) {
		return url == null ? null : cache.get(url);
	}

	public void clearCache() {
		cache.clear();
	}

	private Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream is = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
