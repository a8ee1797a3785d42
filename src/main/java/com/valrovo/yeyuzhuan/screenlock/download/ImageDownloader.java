/*
 * Downloads an image url into a directory on external storage on a worker thread and reports
 * success on the main thread. taskMap holds one thread per url, so a request for a url already in
 * the map is ignored. A failed download removes its entry on the main thread so the url can be
 * tried again. Successful entries stay, so later calls for that url return at once.
 */
package com.valrovo.yeyuzhuan.screenlock.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 壁纸下载：在子线程中把图片下载到SD卡目录，成功后在主线程回调onDownloadSucc(原始url)
 */
public class ImageDownloader {

	// 正在下载的任务，以url为键（在主线程中加入和移除）
	private Map<String, Thread> taskMap = new HashMap<String, Thread>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * synchronized with removeTaskFormMap, so the check and insert for a url don't interleave with
	 * a removal.
	 */
	public synchronized void imageDownload(final String url, String dir, Context context, final OnImageDownload download) {
		if (taskMap.containsKey(url)) {
			return;
		}
		// 与StartLockService保存的路径一致：SD卡 + dir + url最后一个"/"之后的部分
		final File file = new File(Environment.getExternalStorageDirectory() + dir
				+ url.substring(url.lastIndexOf("/"), url.length()));
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				if (downloadToFile(url, file)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The callback receives the original url, not the file path.
							download.onDownloadSucc(url);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeTaskFormMap(url);
						}
					});
				}
			}
		});
		taskMap.put(url, task);
		task.start();
	}

	public synchronized void removeTaskFormMap(String url) {
		taskMap.remove(url);
	}

	private boolean downloadToFile(String url, File file) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// A non-OK status returns false before any file is created, so nothing is left to
			// delete.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			is = conn.getInputStream();
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			// The finally block still closes the streams and disconnects after this return.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// 未下载完整的文件删除，否则下次会被当作已下载
			file.delete();
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
