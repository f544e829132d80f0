/*
 * Stand-in replacement for the "LazyList" ImageLoader (com.fedorvlasov.lazylist), written for this
 * project because the original library is not served by any package registry these machines reach.
 *
 * What it does: DisplayImage(url, context, imageView) loads the image over HTTP(S) with
 * HttpURLConnection on a small background thread pool, keeps the decoded Bitmap in an in-memory
 * cache keyed by url, and sets it on the ImageView on the main thread. When a view is reused (list
 * rows) only the most recently requested url for that view is ever set on it.
 * What it does not do: no disk cache, no placeholder or error image; a null, empty or failing url
 * leaves the view as it is.
 */
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int THREADS = 3;
	private static final int TIMEOUT_MS = 15000;
	/** Decoded images are scaled down by powers of two until neither side exceeds this. */
	private static final int MAX_SIDE = 1024;

	private final LruCache<String, Bitmap> memoryCache;
	/** The url each view was last asked to show; a finished load only lands if it still matches. */
	private final Map<ImageView, String> requestedUrls =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The context is unused here; LazyList's ImageLoader uses it to set up its file cache.
	 */
	public ImageLoader(Context context) {
		int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount());
			}
		};
		executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			private int count;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader-" + (++count));
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void DisplayImage(String url, Context context, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (url == null || url.trim().length() == 0) {
			// Forget any earlier request so a late load cannot land on a reused view.
			requestedUrls.remove(imageView);
			return;
		}
		final String key = url.trim();
		requestedUrls.put(imageView, key);

		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!key.equals(requestedUrls.get(imageView))) {
					return;
				}
				final Bitmap bitmap = download(key);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(requestedUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.w(TAG, "HTTP " + code + " for " + url);
				return null;
			}
			byte[] data;
			InputStream in = connection.getInputStream();
			try {
				data = readAll(in);
			} finally {
				in.close();
			}
			return decode(data);
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Could not load " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Bitmap decode(byte[] data) {
		if (data.length == 0) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int sample = 1;
		while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
