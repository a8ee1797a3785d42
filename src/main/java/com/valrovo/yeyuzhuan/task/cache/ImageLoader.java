/*
 * Loads images from URLs into ImageViews on a three-thread pool and keeps each decoded bitmap in a
 * static map; all loaders share both the pool and the map. Each call records which URL the view
 * now wants. When a download finishes, the bitmap is cached and posted to the main thread, where
 * it is set only if the view still wants that URL, so a recycled list row does not show a late
 * image.
 */
package com.valrovo.yeyuzhuan.task.cache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 在后台线程加载网络图片到ImageView，并缓存在内存中
 */
public class ImageLoader {
	private static final Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Holds the last URL requested for each view. It belongs to this instance, and the main thread
	 * checks it to drop late results.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new HashMap<ImageView, String>());
	// 所有ImageLoader共用，列表每次刷新都新建ImageLoader，各建线程池会留下不结束的线程
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/** isLoadOnlyFromCache为true时只从缓存中取 */
	public void DisplayImage(final String url, final ImageView imageView,
			boolean isLoadOnlyFromCache) {
		imageViews.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (!isLoadOnlyFromCache) {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = download(url);
					// A failed download is not cached, so the next call for the same URL tries
					// again.
					if (bmp == null) {
						return;
					}
					cache.put(url, bmp);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(imageViews.get(imageView))) {
								imageView.setImageBitmap(bmp);
							}
						}
					});
				}
			});
		}
	}

	private Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void clearCache() {
		cache.clear();
	}
}
