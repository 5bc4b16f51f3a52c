/*
 * Fetches bitmaps by URL on a shared pool of daemon workers and hands each to the
 * ImageLoaderHandler that asked for it. initialize must run before start, because it builds the
 * executor and the LruCache that every loader shares. It also hooks the application context's
 * memory callbacks so that the cache is emptied under pressure. start wraps a request in an
 * ImageLoader, and its compareTo orders waiting requests by handler priority. run serves the
 * bitmap from the cache or downloads it, stores the result, then posts it to the handler.
 */
package com.dalrolio.android.webimageview;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images by HTTP GET on a small worker pool (higher handler priority first), keeps them in
 * a memory cache and hands each to its ImageLoaderHandler as "droidfu:extra_bitmap" in a what=0 message.
 */
public class ImageLoader implements Runnable, Comparable<ImageLoader> {

	private static final String TAG = "ImageLoader";
	/**
	 * Built once by initialize. While fewer than the core count of threads run, a task goes
	 * straight to a new thread, so priority order only applies to tasks that wait in the queue.
	 */
	private static ThreadPoolExecutor executor;
	private static LruCache<String, Bitmap> cache;
	private static ComponentCallbacks2 memoryWatcher;
	private static Context appContext;

	private final String imageUrl;
	private final ImageLoaderHandler<?> handler;
	private final boolean followCrossRedirects;

	private ImageLoader(String imageUrl, ImageLoaderHandler<?> handler, boolean followCrossRedirects) {
		this.imageUrl = imageUrl;
		this.handler = handler;
		this.followCrossRedirects = followCrossRedirects;
	}

	/** Safe to call again; numThreads null means 3. */
	public static synchronized void initialize(Context context, Integer numThreads) {
		if (executor == null) {
			int n = numThreads != null && numThreads > 0 ? numThreads : 3;
			executor = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});
			// Idle workers, core ones included, end after ten seconds, so an unused pool holds no
			// threads.
			executor.allowCoreThreadTimeOut(true);
			// Capacity is in bytes, since sizeOf returns getByteCount: an eighth of the maximum
			// heap, so a 256 MB heap gives a 32 MB cache. The min keeps the long within int range.
			cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}
		if (memoryWatcher == null && context != null) {
			// drops the cache when the system runs short of memory
			memoryWatcher = new ComponentCallbacks2() {
				@Override
				public void onTrimMemory(int level) {
					// Covers RUNNING_LOW and every higher trim level, including those sent when
					// the UI is hidden or the app is in the background.
					if (level >= TRIM_MEMORY_RUNNING_LOW) {
						cache.evictAll();
					}
				}

				@Override
				public void onLowMemory() {
					cache.evictAll();
				}

				@Override
				public void onConfigurationChanged(Configuration newConfig) {
				}
			};
			// Registering on the application context ties the callback to the process rather than
			// to the Activity that passed the context.
			appContext = context.getApplicationContext();
			appContext.registerComponentCallbacks(memoryWatcher);
		}
	}

	/**
	 * Detaches the memory callback from the stored application context; a later initialize with a
	 * context registers a new one.
	 */
	public static synchronized void unregisterReceivers(Context context) {
		if (memoryWatcher != null) {
			appContext.unregisterComponentCallbacks(memoryWatcher);
			memoryWatcher = null;
		}
	}

	static Bitmap cachedImage(String imageUrl) {
		return cache == null || imageUrl == null ? null : cache.get(imageUrl);
	}

	/**
	 * Requires initialize to have run, because executor is null until then.
	 */
	static void start(String imageUrl, ImageLoaderHandler<?> handler, boolean followCrossRedirects) {
		executor.execute(new ImageLoader(imageUrl, handler, followCrossRedirects));
	}

	@Override
	public int compareTo(ImageLoader other) {
		// The arguments are swapped so that a higher priority sorts first: with priorities 5 and
		// 1, the 5 request compares as smaller and the queue hands it out first.
		return Long.compare(other.handler.priority, handler.priority);
	}

	@Override
	public void run() {
		// Checked again on the worker, because an earlier request for the same URL may have filled
		// the cache while this one waited.
		Bitmap bitmap = cachedImage(imageUrl);
		if (bitmap == null) {
			bitmap = download();
			if (bitmap == null) {
				// A failed download sends no message, so the handler is never called for this
				// request.
				return;
			}
			cache.put(imageUrl, bitmap);
		}
		Bundle data = new Bundle();
		data.putParcelable("droidfu:extra_bitmap", bitmap);
		Message msg = handler.obtainMessage(0);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private Bitmap download() {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(imageUrl);
			// HttpURLConnection follows redirects within one protocol; http <-> https is done here
			for (int i = 0; i < 5; i++) {
				conn = (HttpURLConnection) url.openConnection();
				int status = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				// Stops on any non-3xx status (302 / 100 is 3, so it continues), on a missing
				// Location, or when cross-protocol following is off. At most five connections are
				// opened.
				if (!followCrossRedirects || status / 100 != 3 || location == null) {
					break;
				}
				conn.disconnect();
				// Resolves a relative Location against the current URL.
				url = new URL(url, location);
			}
			// Any final status other than 200, including an unfollowed 3xx, yields no bitmap.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error loading " + imageUrl, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
