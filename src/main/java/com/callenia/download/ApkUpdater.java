/*
 * Downloads an APK to a cache folder on external storage and opens the system installer for it. If
 * a cached copy whose MD5 matches the expected hash already exists, it installs that copy and
 * skips the download. Building the object starts the whole flow. Otherwise a notification and a
 * progress dialog are shown and a DownloadThread is started. The thread writes the shared fields
 * totalSize and downloadedSize and posts numeric codes to a main-looper handler. The handler reads
 * those fields to update the dialog and notification, then checks the MD5 and installs.
 */
package com.callenia.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.callenia.jni.JniUtil;
import com.callenia.main.MainGameActivity;
import com.callenia.util.GameLog;
import com.callenia.util.Md5Util;
import com.zhifou.zzzfff.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkUpdater {

	/**
	 * Polled by the download loop after each chunk is written. When true, the part files are
	 * marked for deletion and the file is not renamed.
	 */
	private boolean cancelled = false;
	private String url;
	private String md5;
	/**
	 * Both sizes are written by the download thread and read on the main thread. totalSize is -1
	 * when the server sends no length, and then progress stays at 0.
	 */
	private double totalSize = 0;
	private double downloadedSize = 0;
	private Context context;


	private ProgressDialog progressDialog;
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private Intent intent = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Every APK path is this folder plus getFileName(url), and a download in progress uses the
	 * same path plus ".tmp".
	 */
	private String cacheDir = Environment.getExternalStorageDirectory()
			.getPath() + "/ba_cache";

	// urlAndMd5 has the form "url|md5"
	public ApkUpdater(Context context, String urlAndMd5) {
		// The split uses a literal pipe. Input without a '|' throws ArrayIndexOutOfBoundsException
		// at url_md5[1] before any work starts.
		this.context = context;
		cancelled = false;
		String [] url_md5 = urlAndMd5.split("\\|");
		this.url = url_md5[0];
		this.md5 = url_md5[1];
		startUpdate();
	}

	private void sendHandlerMessage(int index) {
		handler.obtainMessage(index).sendToTarget();
	}

	private void installApk(String apkPath) {

		File file = new File(apkPath);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public String getFileName(String url) {
		return url.substring(url.lastIndexOf("/"));
	}

	/**
	 * The dialog is built on JniUtil's current activity rather than on context. Its maximum is set
	 * to 100 only when message code 0 arrives.
	 */
	public void showProgressDialog() {
		progressDialog = new ProgressDialog(JniUtil.getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(context.getString(R.string.download_title));
		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.icon32);
		progressDialog.setMessage(context
				.getString(R.string.download_downloading));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.incrementProgressBy(1);
		progressDialog.show();
	}

	/**
	 * A cached file with a different hash is ignored and downloaded again under the same name.
	 */
	public void startUpdate() {
		
		String path = cacheDir + getFileName(url);
		
		File apkFile = new File(path);
		
		if ( apkFile.exists() ) {
			String apkFileMd5 = Md5Util.getFileMd5(apkFile);
			GameLog.log("file " + path + " md5 " + apkFileMd5 );
			if ( apkFileMd5.equals(md5) ) {
				installApk(path);
				return;
			}
		}
		
		// The notification and the dialog must exist before the thread starts, because the handler
		// dereferences progressDialog and notificationManager on the first message.
		showNotification();
		showProgressDialog();
		startDownload( url );
		
	}

	public void startDownload(String url) {
		DownloadThread down = new DownloadThread(url);
		down.start();
	}

	/**
	 * Posts a 0% notification that reopens MainGameActivity when tapped. Later posts use the same
	 * notificationId, so they replace it.
	 */
	public void showNotification() {
		intent = new Intent(context, MainGameActivity.class);
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new NotificationCompat.Builder(context)
				.setContentIntent(pendingIntent).setSmallIcon(R.drawable.icon32)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.icon)).setTicker(context.getText(R.string.download_notify))
						.setContentTitle(context.getText(R.string.app_name))
						.setContentText("0%")
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.build();
		notificationManager.notify(notificationId, notification);
	}

	static public int notificationId = 10000;

	// Message codes: -1 failed, 0 started, 1 progress, 2 completed
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper, so it may touch the dialog and notification. Codes arrive in
		// the order 0, then 1 repeatedly, then 2, or -1 at any point.
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
				{
					// For example, 3,145,728 of 10,485,760 bytes gives (int)(0.3*100) = 30. The
					// notification is rebuilt only when this integer changes, not on every chunk
					// message.
					int progress = totalSize > 0 ? (int) (downloadedSize / totalSize * 100) : 0;
					if (progress != progressDialog.getProgress()) {
						progressDialog.setProgress(progress);
						notification = new NotificationCompat.Builder(context)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.icon32)
								.setTicker(context.getText(R.string.app_name))
								.setContentTitle(
										context.getText(R.string.app_name)
												.toString()
												+ context.getText(R.string.download_notify))
								.setContentText(progress + "%").build();
						notificationManager.notify(notificationId, notification);
					}
				}
					break;

				case 0:
					// The cast applies before the division, so the division is integer. 5,000,000
					// bytes shows "4M", and an unknown length of -1 shows "0M".
					progressDialog.setMessage(context
							.getString(R.string.download_total)
							+ (int) totalSize / 1048576 + "M");
					progressDialog.setMax(100);
					break;

				case 2:
				{
					progressDialog
							.setMessage(context
									.getString(R.string.download_complete));
					progressDialog.setProgress(100);
					// The dismissal runs 200 ms later on a handler bound to the current main
					// thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					}, 200);
					
					
					String apkPath = cacheDir + getFileName(url);
					
					Uri uri = Uri.fromFile(new File(apkPath));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// From here on, the notification opens the installer for the downloaded file
					// instead of the game.
					pendingIntent = PendingIntent.getActivity(context, 0,
							intent, 0);
					notification = new NotificationCompat.Builder(context)
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.icon32)
							.setTicker(context.getText(R.string.app_name))
							.setContentTitle(context.getText(R.string.app_name))
									.setContentText(context.getString(R.string.download_install))
									.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
									.build();
					notificationManager.notify(notificationId, notification);

					
					// A hash mismatch shows the failure message and skips installApk, and the
					// install notification posted above stays.
					File apkFile = new File(apkPath);
					String apkFileMd5 = Md5Util.getFileMd5(apkFile);
					if ( !apkFileMd5.equals(md5) ) {
						JniUtil.sendShowMessage(context.getString(R.string.download_install_failed));
						break;
					}					
					
					installApk(cacheDir + getFileName(url));


					break;
				}
				// Sent for any exception in the thread. The dialog is dismissed, and the
				// notification keeps its last percentage.
				case -1:
				{
					String errorMsg = context.getString(R.string.download_failed);
					progressDialog.setMessage( errorMsg );
					JniUtil.sendShowMessage(errorMsg);
					progressDialog.dismiss();
				}
					break;
				default:
					break;

				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Streams the response into the .tmp file and renames it to the final name only when the loop
	 * was not cancelled. As a result, startUpdate's cache check only sees files whose download
	 * loop ended.
	 */
	class DownloadThread extends Thread {
		private String url;

		public DownloadThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				URL downloadUrl = new URL(url);
				FileOutputStream fos = null;
				HttpURLConnection conn;

				conn = (HttpURLConnection) downloadUrl.openConnection();
				conn.connect();
				InputStream in = conn.getInputStream();
				totalSize = conn.getContentLength();

				File dirs = new File(cacheDir);

				if (!dirs.exists()) {
					GameLog.log("is create folder success: " + dirs.mkdirs());
				}

				String realPath = cacheDir + getFileName(url);
				String tempPath = realPath + ".tmp";
				new File(tempPath).deleteOnExit();
				File tempFile = new File(tempPath);

				fos = new FileOutputStream(tempFile);

				byte[] buffer = new byte[5 * 1024];
				int length = 0;
				downloadedSize = 0;
				// Sent after totalSize is known, so the handler can show the size.
				sendHandlerMessage(0);
				while ((length = in.read(buffer)) > 0) {
					downloadedSize += length;
					// Sends one message per read of up to 5 KB, before the chunk is written.
					sendHandlerMessage(1);
					fos.write(buffer, 0, length);
					if (cancelled) {
						break;
					}
				}
				fos.close();
				in.close();

				if (cancelled) {
					tempFile.deleteOnExit();
					new File(realPath).deleteOnExit();
				} else {
					// Code 2 follows the rename, so the handler's MD5 check and install read the
					// final path.
					tempFile.renameTo(new File(realPath));
					sendHandlerMessage(2);
				}
			} catch (Exception e) {
				// Network and file errors both end here as code -1.
				sendHandlerMessage(-1);
			}

		}
	}
}
