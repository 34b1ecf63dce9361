/*
 * Downloads an APK from an http(s) URI on a background thread into the app's external cache, shows
 * its progress in a notification, then asks the system to open the file as a package archive.
 * installApk first requires mounted external storage, a true result from the HttpUtils network
 * check and a network URL. getApkFile then posts a zero-progress notification and starts the
 * worker thread. getDataSource sends each new tenth of progress to handler, which redraws the
 * shared notification by the same id, and at the end cancels it and starts the viewer. handler
 * binds to the constructing thread's Looper, so the instance must be built on a thread that has
 * one.
 */
package com.velrania.novellist;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownInstallApk extends Activity {
	private Context context;

	private String tag;
	/**
	 * Prefix "velrania" plus id, handed to File.createTempFile as the name stem of each downloaded
	 * APK.
	 */
	private String fileName;

	/**
	 * Last URI a download was started for; nothing here clears it, so one instance fetches a given
	 * URI at most once.
	 */
	private String currentApkUri;
	private String currentTempFilePath;
	NotificationManager nm;
	Notification notification;
	/**
	 * One id is used for every notify and for the final cancel, so each post replaces the previous
	 * bar instead of adding a new one.
	 */
	int notification_id = 19182536;
	int count = 0;

	/**
	 * Runs on the Looper of the thread that constructed this object and receives the progress
	 * messages sent from the download thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int pCount = msg.getData().getInt("percent");
			// Zero is skipped, so the first value that arrives is 10, followed by 20, 30 and so on
			// up to 100.
			if (pCount != 0) {
				notification.contentView.setProgressBar(R.id.pb, 100,
						pCount, false);
				showNotification();
			}
		}
	};

	public DownInstallApk(Context context, String id) {
		this.context = context;
		tag = context.getString(R.string.tag);
		fileName = "velrania" + id;
	}

	/**
	 * toastStr is shown as soon as the download thread starts, not when it ends; if the storage or
	 * network check fails, nothing is shown or logged.
	 */
	public void installApk(String apkUri, String toastStr) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)
					&& HttpUtils.getInstance(context).isNetConn()) {
				// The empty check comes first, but "".equals(null) is false, so a null URI still
				// reaches the null test and is logged.
				if (!"".equals(apkUri) && apkUri != null) {
					if (URLUtil.isNetworkUrl(apkUri)) {
						getApkFile(apkUri);
						toast(toastStr);
					} else {
						Log.d(tag, "apkFilePath error[" + apkUri + "]");
					}
				} else {
					Log.d(tag, "apkUri is null Error");
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}

	private void getApkFile(String apkUri) {
		// This runs before the duplicate check, so even a repeated URI reposts a fresh bar at
		// zero.
		progressBarInit();
		try {
			if (apkUri.equals(currentApkUri)) {
				return;
			}
			currentApkUri = apkUri;

			// Network and file I/O run off the caller's thread; any exception there is only
			// logged.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						getDataSource(apkUri);
					} catch (Exception e) {
						Log.e(tag, e.getMessage());
					}
				}

			};
			new Thread(r).start();
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}

	}

	private void progressBarInit() {
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText = context.getString(R.string.downloading);

		notification = new Notification(android.R.drawable.stat_sys_download,
				tickerText, System.currentTimeMillis());
		// Custom layout whose bar R.id.pb has a maximum of 100, so the handler's percent values
		// map directly onto it.
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.progressbar);
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		// Tapping the notification opens NovelList as a launcher entry; FLAG_ACTIVITY_NEW_TASK is
		// required because context need not be an Activity.
		Intent notificationIntent = initNotifyIntent(context);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		showNotification();
	}

	private Intent initNotifyIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(context, NovelList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	private void showNotification() {
		nm.notify(notification_id, notification);
	}

	private void getDataSource(final String apkUri) {
		try {
			URL myURL = new URL(apkUri);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream downStream = conn.getInputStream();
			long fileSize = 0;
			long downloadedSize = 0;

			if (downStream == null) {
				Log.d(tag, "download stream is null");
			}

			// getContentLength returns -1 when the length is unknown; percent is then negative on
			// every read, so no progress message is ever sent.
			fileSize = conn.getContentLength();
			// createTempFile inserts generated characters between the prefix and ".apk", so each
			// download writes a new file in the external cache.
			File cacheFile = File.createTempFile(fileName, ".apk", context.getExternalCacheDir());
			currentTempFilePath = cacheFile.getAbsolutePath();

			FileOutputStream fos = new FileOutputStream(cacheFile);
			int numread = 0;
			byte buf[] = new byte[128];
			int percent = 0;
			int lastNum = 0;
			while ((numread = downStream.read(buf)) > 0) {
				downloadedSize += numread;
				// progress is reported in steps of 10 percent
				percent = (int) (downloadedSize * 10 / fileSize);
				if (percent > lastNum) {
					lastNum = percent;
					percent = percent * 10;
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("percent", percent);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				fos.write(buf, 0, numread);
			}
			downStream.close();
			fos.close();
			// Waits one second, then removes the progress notification before the installer opens.
			Thread.sleep(1000);
			nm.cancel(notification_id);
			openFile(cacheFile);
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}

	}

	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	private String getMIMEType(File file) {
		String type = "";
		try {
			String tempName = file.getName();
			// With no dot, lastIndexOf gives -1, so the "extension" is the whole lowercased name.
			String end = tempName.substring(tempName.lastIndexOf(".") + 1,
					tempName.length()).toLowerCase();
			// Audio, video and image get a bare top-level type with no subtype; any unmatched
			// extension gets "*".
			if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
					|| end.equals("xmf") || end.equals("ogg")
					|| end.equals("wav")) {
				type = "audio";
			} else if (end.equals("3gp") || end.equals("mp4")) {
				type = "video";
			} else if (end.equals("jpg") || end.equals("gif")
					|| end.equals("png") || end.equals("jpeg")
					|| end.equals("bmp")) {
				type = "image";
			} else if (end.equals("apk")) {
				type = "application/vnd.android.package-archive";
			} else {
				type = "*";
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
		return type;
	}

	private void toast(String txt) {
		Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
	}
}
