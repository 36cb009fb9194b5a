/*
 * Runs file downloads on a cached thread pool and reports each result to the native side through
 * JniUtil callback codes. download() queues a DownloadTask, which streams the url's last path
 * segment into a ".tmp" file and renames it in the target directory. On success the task sends
 * 111129 with the url. Any exception instead sends 171129 with the url, 2 seconds later on the
 * activity's handler.
 */
package com.callenia.download;

import android.os.Handler;

import com.callenia.jni.JniUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
	private static DownloadManager instance = null;
	protected ExecutorService executor = null;
	protected Set<String> downloadingUrls = new HashSet<String>();

	protected DownloadManager() {
		executor = Executors.newCachedThreadPool();
	}

	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Posted through the activity's handler, so the failure callback runs on that handler's thread
	 * 2000 ms later. Success is sent directly from the pool thread.
	 */
	private void reportDownloadFailure(final String url) {
		Handler handler = JniUtil.getActivity().handler;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				JniUtil.sendCallbackMessage(171129, url);
			}
		}, 2000);
	}

	public String getFileName(String url) {
		return url.substring(url.lastIndexOf("/"));
	}

	/**
	 * Returns at once. The same url can be queued again, and each task runs on its own.
	 */
	public void download(String url, String path) {
		DownloadTask downloadTask = new DownloadTask(url, path);
		executor.submit(downloadTask);
	}

	private class DownloadTask implements Runnable {

		private String url;
		private String path;

		public DownloadTask(String url, String path) {
			this.url = url;
			this.path = path;
		}

		@Override
		public void run() {
			try {

				HttpURLConnection conn;
				URL dowmloadUrl = new URL(url);
				conn = (HttpURLConnection) dowmloadUrl.openConnection();

				conn.connect();
				InputStream in = conn.getInputStream();

				// Relative paths are resolved against the app's files directory
				String dir = path;
				// For example, "res/x" becomes the files directory plus "/res/x", and the file
				// then lands at that directory plus the name segment.
				if (!dir.startsWith("/")) {
					dir = JniUtil.getActivity().getFilesDir()
							.getAbsolutePath()
							+ "/" + dir;
				}

				File dirs = new File(dir);
				if (!dirs.exists()) {
					dirs.mkdirs();
				}

				String realPath = dir + getFileName(url);
				String tempPath = realPath + ".tmp";
				new File(tempPath).deleteOnExit();
				File tempFile = new File(tempPath);

				FileOutputStream fos = new FileOutputStream(tempFile);

				byte[] buffer = new byte[1024];
				int length = 0;

				while ((length = in.read(buffer)) > 0) {
					fos.write(buffer, 0, length);
				}
				fos.close();
				in.close();
				tempFile.renameTo(new File(realPath));
				JniUtil.sendCallbackMessage(111129, url);
			} catch (Exception e) {
				e.printStackTrace();
				reportDownloadFailure(url);
			}
		}
	}
}
