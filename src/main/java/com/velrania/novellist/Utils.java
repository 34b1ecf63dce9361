/*
 * Gathers the app's device helpers behind one lazily built singleton, which keeps the first
 * Context it is given plus the database, file and HTTP helpers fetched in its constructor. The
 * record methods each pick a broadcast action, interval and request code and pass them to
 * setAlarmRepeat. It staggers start times through a saved LastAlarmTime property, then hands off
 * to processAlarm, which schedules the repeating alarm and stores its next due time in the
 * database. The remind methods build a target Intent and a notification id and funnel into
 * setNotification, which posts the notification and may vibrate and ring. Other methods cover
 * launcher shortcuts, version comparison, custom-scheme URL parsing, XML to JSON conversion,
 * environment checks, wake locks and share or feedback intents.
 */
package com.velrania.novellist;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {
	/**
	 * 单例模式
	 */
	private static Utils util = null;
	/**
	 * Context captured by the first getInstance call; every system service, resource string,
	 * broadcast and dialog in this class goes through it.
	 */
	private Context context;

	/**
	 * 普通常量
	 */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Extra key sent with false on each shortcut broadcast, asking the launcher not to add a
	 * second copy of the same shortcut.
	 */
	private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
	/**
	 * Package looked up by checkEnv through isInstallFP; fpMarket builds the market URI opened
	 * when the user agrees to install it.
	 */
	private static final String fpPackName = "com.adobe.flashplayer";
	private static final String fpMarket = "market://details?id="
			+ fpPackName;
	/**
	 * Compared against Build.VERSION.SDK_INT in checkEnv; being a double, the int is widened for
	 * the comparison.
	 */
	private static final double minSdk = 8;
	
	/**
	 * 全局对象
	 */
	private FileUtils fileUtil;
	/**
	 * Used by notifyAd to fetch the notification icon bitmap.
	 */
	private HttpUtils httpUtil;
	/**
	 * Holds per-action alarm due times and per-type notification times, read and written by
	 * setAlarmRepeat, processAlarm and isRingTime.
	 */
	private DbOperator db;
	private String SDCardRoot;
	private String configFileName;
	private String tag;

	/**
	 * 提醒
	 */
	private long notifyInterval = 3000000;

	/**
	 * 通知
	 */
	private long delayTime = 23328L * 100000;

	/**
	 * 全局参数
	 */
	public boolean envParam = false;
	/**
	 * Created unheld in the constructor; turnOnLight replaces it with a fresh lock before
	 * acquiring, and turnOffLight releases it and sets it to null.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Property key under which the start time of the most recently scheduled alarm is kept, so
	 * later alarms can be spaced after it.
	 */
	private String LASTALARMTIME = "LastAlarmTime";

	/**
	 * When true, setAlarmRepeat and processAlarm log their steps, the repeat interval becomes 30 s
	 * and the random start offset is dropped.
	 */
	private boolean notificationTest = false;

	private Utils(Context context) {
		this.context = context;
		// Trimmed tag reused as the log tag and as the wake lock name.
		tag = context.getString(R.string.tag).trim();
		db = DbOperator.getInstance(context);
		fileUtil = FileUtils.getInstance(context);
		httpUtil = HttpUtils.getInstance(context);
		configFileName = context.getString(R.string.ad_file_name).trim();
		// External storage root with a trailing separator, so file names can be appended directly.
		SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		PowerManager powerMgr = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
	}

	/**
	 * Builds the instance on the first call only; later calls return that same object and ignore
	 * the context they pass.
	 */
	public static Utils getInstance(Context context) {
		if (util == null) {
			util = new Utils(context);
		}
		return util;
	}

	/**
	 * 桌面快捷方式
	 */

	public void createApkshortcut(String packageName, String classname) {
		try {
			// Explicit component intent for packageName/classname; the launcher starts it when the
			// shortcut is tapped.
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, classname));
			// Install-shortcut broadcast carrying the app name, icon resource, the no-duplicate
			// flag and the target intent; failures are only printed.
			Intent novelsSC = new Intent(ACTION_INSTALL_SHORTCUT);
			novelsSC.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
			novelsSC.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
			novelsSC.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			novelsSC.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			context.sendBroadcast(novelsSC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same broadcast shape as createApkshortcut, but the shortcut opens the url_audiolist resource
	 * URL with ACTION_VIEW instead of launching a component.
	 */
	public void createAudioBM() {
		try {
			Uri uri = Uri.parse(context.getString(R.string.url_audiolist));
			Intent urlIntent = new Intent();
			urlIntent.setAction(Intent.ACTION_VIEW);
			urlIntent.setData(uri);
			Intent installer = new Intent(ACTION_INSTALL_SHORTCUT);
			installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.audio_list));
			installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					context, R.drawable.android_shortcut_video));
			installer.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, urlIntent);
			context.sendBroadcast(installer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a shortcut that views the url_novelslist resource URL, labelled with app_list and the
	 * book icon.
	 */
	public void createNovelsListBM() {
		try {
			Uri uri = Uri.parse(context.getString(R.string.url_novelslist));
			Intent urlIntent = new Intent();
			urlIntent.setAction(Intent.ACTION_VIEW);
			urlIntent.setData(uri);
			Intent installer = new Intent(ACTION_INSTALL_SHORTCUT);
			installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_list));
			installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					context, R.drawable.android_shortcut_book));
			installer.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, urlIntent);
			context.sendBroadcast(installer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a shortcut with a fixed label that views a fixed game-centre URL.
	 */
	public void createGameShortcut() {
		try {
			String url = "http://apk.novellist.example/yx";
			String shortName = "游戏中心";
			Uri uri = Uri.parse(url);
			Intent urlIntent = new Intent();
			urlIntent.setAction(Intent.ACTION_VIEW);
			urlIntent.setData(uri);
			Intent installer = new Intent(ACTION_INSTALL_SHORTCUT);
			installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
			installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					context, R.drawable.android_shortcut_game));
			installer.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
			installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, urlIntent);
			context.sendBroadcast(installer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAlarmRepeat(String action, long interval, int requestCode) {
		try {
			// The action is prefixed with the subject id, or with only its first comma-separated
			// part, so each subject gets its own broadcast action and its own saved due time.
			String subject_id = context.getString(R.string.subject_id).trim();
			if (subject_id.contains(",")) {
				String broad = subject_id.split(",")[0];
				action = broad + action;
			} else {
				action = subject_id + action;
			}
			Intent senderIntent = new Intent(action);
			// Each record method passes its own request code, 0 to 5, giving one PendingIntent per
			// alarm kind.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					requestCode, senderIntent, 0);
			long alarmInterval = 20000;
			long now = System.currentTimeMillis();
			// Next due time saved by processAlarm for this action; a new alarm is only scheduled
			// once that time has passed, so repeated calls while an alarm is pending do nothing.
			long lastAlarmSetting = db.getAlarmSetting(action);
			if (isNotificationTest()) {
				Log.i("Notification", action + " " + subject_id
						+ " lastAlarmSetting: "
						+ db.sdf.format(lastAlarmSetting));
				interval = 30000;
				// In test mode a due time more than 10 minutes ahead is reset to 0 so the alarm is
				// rescheduled at once.
				if (lastAlarmSetting > (10 * 60 * 1000 + now))
					lastAlarmSetting = 0;
			}
			Random random = new Random();
			// Random offset of 0 to 297,000 ms in 3,000 ms steps, spreading alarms over nearly
			// five minutes.
			int randomNumber = random.nextInt(100) * 3000;
			if (isNotificationTest())
				randomNumber = 0;
			if (lastAlarmSetting < now) {
				// 与上一次闹钟错开，避免多个闹钟同时触发
				long lastAlarmTime = getLastAlarmTime();
				// Starts fresh at now + 20 s + offset when the last start is over 20 s in the
				// past, or more than an hour ahead. Otherwise the new start chains after it: last
				// = now + 5 s gives diff = 25 s and a start of now + 45 s + offset.
				if (((lastAlarmTime + alarmInterval) < now)
						|| (lastAlarmTime > (60 * 60 * 1000 + now))) {
					lastAlarmTime = now + alarmInterval + randomNumber;
				} else {
					long diff = lastAlarmTime + alarmInterval - now;
					if (diff > 60 * 60 * 1000)
						diff = 0;
					lastAlarmTime = now + diff + alarmInterval + randomNumber;
				}
				// Saved before scheduling so that the next record call, even in the same burst,
				// chains behind this start time.
				setLastAlarmTime(lastAlarmTime);
				if (isNotificationTest()) {
					Log.i("Notification", action + " " + subject_id
							+ " lastAlarmTime: "
							+ db.sdf.format(lastAlarmTime));
				}
				processAlarm(action, lastAlarmTime, interval, pendingIntent);
			} else if (isNotificationTest()) {
				Log.i("Notification", action + " " + subject_id
						+ " lastAlarmSetting: "
						+ db.sdf.format(lastAlarmSetting));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processAlarm(String action, long lastAlarmTime, long interval,
			PendingIntent pendingIntent) {
		// Repeating wall-clock alarm that wakes the device, first firing at lastAlarmTime and then
		// every interval ms. The stored value lastAlarmTime + interval is what setAlarmRepeat
		// compares with now: a start of now + 45 s with a 3,600,000 ms interval blocks
		// rescheduling for about an hour.
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (isNotificationTest())
			Log.i("Notification", "interval: " + interval);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, lastAlarmTime, interval,
				pendingIntent);
		db.setAlarmSetting(action, (lastAlarmTime + interval));
		if (isNotificationTest())
			Log.i("Notification",
					action + " lastAlarmSetting save to db: "
							+ db.sdf.format((lastAlarmTime + interval)));
	}

	private long getLastAlarmTime() {
		// Returns 0 when the property is missing or empty; non-numeric text makes parseLong throw,
		// which the caller's catch absorbs.
		long lastAlarmTime = 0;
		String alarmTimeStr = fileUtil.getPropertyVal(LASTALARMTIME);
		if (alarmTimeStr != null && alarmTimeStr.length() >= 1)
			lastAlarmTime = Long.parseLong(alarmTimeStr);
		return lastAlarmTime;
	}

	private void setLastAlarmTime(long lastAlarmTime) {
		String alarmTimeStr = lastAlarmTime + "";
		fileUtil.saveOrUpdateProperty(LASTALARMTIME, alarmTimeStr);
	}

	/**
	 * 闹钟提醒
	 */
	public void recordChapterUpdated() {
		// Each record method reads its action and interval from string resources; the interval is
		// parsed as milliseconds and the order of calls across methods sets the staggering in
		// setAlarmRepeat.
		String action = context.getString(R.string.broad_loopChapter);
		long interval = Long.parseLong(context.getString(R.string.interval_60_min));
		int requestCode = 0;
		setAlarmRepeat(action, interval, requestCode);
	}

	public void recordVersionUpdate() {
		String action = context.getString(R.string.broad_loopVersion);
		long interval = Long.parseLong(context.getString(
				R.string.interval_12_hours));
		int requestCode = 1;
		setAlarmRepeat(action, interval, requestCode);
	}

	public void recordSystemNotify() {
		String action = context.getString(R.string.broad_loopSystemNotify);
		long interval = Long.parseLong(context.getString(R.string.interval_12_hours));
		int requestCode = 2;
		setAlarmRepeat(action, interval, requestCode);
	}

	public void recordInstallApk() {
		String action = context.getString(R.string.broad_loopNewApk);
		long interval = Long.parseLong(context.getString(
				R.string.interval_12_hours));
		int requestCode = 3;
		setAlarmRepeat(action, interval, requestCode);
	}

	public void recordPingSubjectId() {
		String action = context.getString(R.string.broad_loopPing);
		long interval = Long.parseLong(context.getString(R.string.interval_60_min));
		int requestCode = 4;
		setAlarmRepeat(action, interval, requestCode);
	}

	public void recordPingUpdatePics() {
		String action = context.getString(R.string.broad_loopUpdatePics);
		long interval = Long.parseLong(context.getString(
				R.string.interval_12_hours));
		int requestCode = 5;
		setAlarmRepeat(action, interval, requestCode);
	}

	/**
	 * 状态栏通知
	 */
	public void setNotification(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent, int notifyId,
			Intent intent) {
		try {
			NotificationManager notifiMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling first means a notification with the same id is replaced, not stacked;
			// remind methods that share an id overwrite one another.
			notifiMgr.cancel(notifyId);

			// When the remind caller left the intent null because openUrl held neither "market"
			// nor "http", this call throws and the catch below prints it, so nothing is posted
			// after the cancel.
			intent.putExtra("openUrl", openUrl);
			intent.putExtra("notifyId", notifyId);
			// Request code 0 with FLAG_CANCEL_CURRENT drops any earlier pending intent that
			// matches this one, so the new extras take effect.
			PendingIntent notiPend = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (intent.getBooleanExtra("isAd", false)) {
				String adUrl = intent.getStringExtra("adUrl");
				adUrl = null;
				if (adUrl == null) {
					// Ad notifications get the platform sync icon; all others get the app's
					// notifier_bar icon. Both close on tap.
					Notification notification = new Notification(
							android.R.drawable.stat_notify_sync, notifyScroll,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.setLatestEventInfo(context, notifyTitle,
							notifyContent, notiPend);
					notifiMgr.notify(notifyId, notification);
				} else {

					notifyAd(notifyScroll, notifyTitle, notifyContent, adUrl,
							notiPend, notifyId);
				}
			} else {
				Notification notification = new Notification(
						R.drawable.notifier_bar, notifyScroll,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, notifyTitle,
						notifyContent, notiPend);
				notifiMgr.notify(notifyId, notification);
			}

			// The notification id, as text, is the throttle key: isRingTime lets each id vibrate
			// at most once per 50 minutes, and sound also needs a ring volume above 0.
			String notifyType = String.valueOf(notifyId);
			if (isRingTime(notifyType)) {
				shock();
				if (isRing()) {
					notifyDefault();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isNotificationTest() {
		return notificationTest;
	}

	public void setNotificationTest(boolean notificationTest) {
		this.notificationTest = notificationTest;
	}

	/**
	 * Posts a notification with the custom adbar layout filling icon, title and content; if the
	 * bitmap download returns null the layout keeps its own image.
	 */
	private void notifyAd(String notifyScroll, String notifyTitle,
			String notifyContent, String iconUrl, PendingIntent notiPend,
			int notifyId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 使用第一种Notification的构造方法
		Notification notification = new Notification(R.drawable.notify_ad,
				notifyScroll, System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.adbar);
		// 点击通知栏之后消失
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Bitmap bitmap = httpUtil.getBmp(iconUrl);
		if (bitmap != null)
			notification.contentView.setImageViewBitmap(R.id.adicon, bitmap);
		notification.contentView.setTextViewText(R.id.title, notifyTitle);
		notification.contentView.setTextViewText(R.id.content, notifyContent);
		notification.contentIntent = notiPend;
		nm.notify(notifyId, notification);
	}

	public void remindVersion(String newVersionCode, String openUrl,
			String notifyScroll, String notifyTitle, String notifyContent) {
		// Resource ids double as notification ids; a one-character version code switches to a
		// fixed numeric id instead.
		int notifyId = R.string.broad_loopChapter;
		if (newVersionCode.length() == 1)
			notifyId = 2131034235;

		String subject_id = context.getString(R.string.subject_id).trim();
		Intent intent = null;
		// A "market" URL opens directly in a viewer; an "http" URL goes to ApkEntry with the
		// address and subject id; any other value leaves the intent null.
		if (openUrl.contains("market")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl.trim()));
		} else if (openUrl.contains("http")) {
			intent = new Intent(context, ApkEntry.class);
			Bundle bundle = new Bundle();
			bundle.putString("address", openUrl.trim());
			intent.putExtras(bundle);
			intent.putExtra("subjectId", subject_id);
		}
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	/**
	 * Shares its notification id with remindChapterInfo, so either one replaces the other's
	 * notification and they share one sound throttle.
	 */
	public void remindChapter(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent) {
		int notifyId = R.string.broad_loopSystemNotify;
		Intent intent = new Intent(context, OpenChapter.class);
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	public void remindChapterInfo(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent) {
		int notifyId = R.string.broad_loopSystemNotify;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Explicit IntentOperator target with REORDER_TO_FRONT, so an existing instance is brought
		// forward instead of a new one stacking.
		intent.setClass(context, IntentOperator.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	public void remindAd(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent) {
		int notifyId = R.string.broad_loopVersion;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	/**
	 * For "http" URLs, InstallApp receives the address, the given apk id and the scroll text; it
	 * shares its notification id with remindInstallApk.
	 */
	public void remindNewApk(String newApkId, String openUrl,
			String notifyScroll, String notifyTitle, String notifyContent) {
		int notifyId = R.string.broad_installApk;

		Intent intent = null;
		if (openUrl.contains("market")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl.trim()));
		} else if (openUrl.contains("http")) {
			intent = new Intent(context, InstallApp.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putString("address", openUrl.trim());
			bundle.putString("subject_id", newApkId);
			bundle.putString("info", notifyScroll);
			intent.putExtras(bundle);
		}
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);

	}

	public void remindInstallApk(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent, String adUrl) {
		int notifyId = R.string.broad_installApk;
		Intent intent = null;
		if (openUrl.contains("market")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl.trim()));
		} else if (openUrl.contains("http")) {
			intent = new Intent(context, InstallApp.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Only the http path marks the intent as an ad, so only it reaches the ad branch of
			// setNotification; a market URL gives a plain notification.
			intent.putExtra("isAd", true);
			intent.putExtra("adUrl", adUrl);
			Bundle bundle = new Bundle();
			bundle.putString("address", openUrl.trim());
			// Fixed "noid" marker in place of a real subject id for install prompts.
			bundle.putString("subject_id", "noid");
			bundle.putString("info", notifyScroll);
			intent.putExtras(bundle);
		}
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	/**
	 * Ad-flagged view intent on openUrl, sharing the notification id of remindAd.
	 */
	public void remindApkAd(String openUrl, String notifyScroll,
			String notifyTitle, String notifyContent, String adUrl) {
		int notifyId = R.string.broad_loopVersion;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
		intent.putExtra("isAd", true);
		intent.putExtra("adUrl", adUrl);
		setNotification(openUrl, notifyScroll, notifyTitle, notifyContent,
				notifyId, intent);
	}

	/**
	 * @category 系统提示振动、声音工具类
	 * 
	 */

	/*
	 * 振动
	 */
	public void shock() {
		try {
			// Vibration length in ms read from the shock_time resource; only a bad number is
			// caught, so other failures reach the caller.
			int shock_time = Integer.parseInt(context.getString(R.string.shock_time));
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(shock_time);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 声音
	 */
	@SuppressWarnings("unused")
	private void notifyMp3() {
		// Plays notify.mp3 from assets and blocks the calling thread for ring_time ms before
		// stopping it.
		MediaPlayer mediaPlayer = new MediaPlayer();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
		}
		mediaPlayer.setLooping(false);
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(
					"notify.mp3");
			mediaPlayer.setDataSource(afd.getFileDescriptor());
			mediaPlayer.prepare();
			mediaPlayer.start();
			Thread.sleep(Integer.parseInt(context.getString(R.string.ring_time)));
			mediaPlayer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyDefault() {
		// Default notification sound; getRingtone can return null, in which case nothing plays.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/**
	 * @category 取得当前铃声系统的状态。
	 * 
	 */
	public boolean isRing() {
		AudioManager audioMgr = null;
		int currentVolume = 0;
		// Any failure leaves the volume at 0, so the method then reports false and no sound is
		// played.
		try {
			audioMgr = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentVolume > 0;
	}

	/*
	 * imei
	 */
	public String getImei() {
		String imei = null;
		try {
			TelephonyManager teleMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns null on any failure, including a null device id, since trim then throws and
			// the catch only logs.
			imei = teleMgr.getDeviceId().trim();
		} catch (Exception e) {
			Log.d(tag, e.toString());
		}
		return imei;
	}

	/**
	 * @category 比较版本号的方法：1.0.1 与 1.0。2
	 * 
	 */
	public boolean compareVersion(String currentVersion, String hostVersion) {
		// True only when the host version is strictly higher; any parse failure returns false.
		// "1.0.1" gives 10001 and "1.0.2" gives 10002, so that pair returns true.
		boolean isUpdate = false;
		try {
			int current = getVersionNumber(currentVersion);
			int host = getVersionNumber(hostVersion);
			if (host > current)
				isUpdate = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdate;
	}

	/**
	 * @category 返回版本号数字
	 */
	private int getVersionNumber(String versionStr) {
		// Three parts give a*10000 + b*100 + c; any other count uses only the first two parts. A
		// single part throws, which compareVersion turns into false. Order holds only while later
		// parts stay under 100: "1.100" and "2.0" both give 20000.
		String[] versionArray = versionStr.split("\\.");
		int parseInt = 0;
		if (versionArray.length == 3) {
			parseInt = Integer.parseInt(versionArray[0]) * 10000
					+ Integer.parseInt(versionArray[1]) * 100
					+ Integer.parseInt(versionArray[2]);
		} else {
			parseInt = Integer.parseInt(versionArray[0]) * 10000
					+ Integer.parseInt(versionArray[1]) * 100;
		}
		return parseInt;
	}

	/**
	 * @category 为当前的类型的通知记录通知时间
	 */
	public boolean isRingTime(String notifyType) {
		boolean isFreetime = false;
		Date date = new Date(System.currentTimeMillis());
		// Before 08:00 local time it always returns false. After that it returns true when this
		// type was never recorded or was last recorded over 3,000,000 ms (50 minutes) ago, and a
		// true result stamps the current time. Last at 09:00: a call at 09:40 is false, one at
		// 09:51 is true.
		if (date.getHours() >= 8) {
			DbOperator db = DbOperator.getInstance(context);
			Long notifyTime = db.getNotifyTime(notifyType);
			if (notifyTime == null
					|| (notifyTime < System.currentTimeMillis() - notifyInterval)) {
				db.setNotifyTime(notifyType, System.currentTimeMillis());
				isFreetime = true;
			}
		}
		return isFreetime;
	}

	/**
	 * @category 检测指定的目录是否存在
	 */
	public boolean isDirExists(String dirName) {
		File file;
		boolean flag;
		file = new File(dirName);
		// Creates the directory when missing; false only when mkdirs fails, for example when the
		// path names an existing file.
		if (file.exists() && file.isDirectory()) {
			flag = true;
		} else {
			flag = file.mkdirs();
		}
		return flag;
	}

	public void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @category 处理音量键
	 */
	public static boolean onKeyVolume(int keyCode, KeyEvent event, WebView webView) {
		// Returns true when the key was handled, false so the caller applies the default. Back
		// navigates the WebView history and scrolls up a page; with no history it is left to the
		// caller.
		boolean e = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			webView.pageDown(false);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			webView.pageUp(false);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();// 返回前一个页面
				webView.pageUp(false);
			} else {
				e = false;
			}
		} else {
			e = false;
		}
		return e;
	}

	/**
	 * @category 关闭本身进程
	 */
	public void killSelf() {
		// Ends the current process at once; checkEnv calls it from its dialogs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public String getLanguage() {
		String lan = Locale.getDefault().getLanguage();
		return lan;
	}

	public boolean checkEnglish() {
		boolean b = false;
		// True for every language other than "zh", not only English.
		if (!getLanguage().equals("zh"))
			b = true;
		return b;
	}

	public boolean hasSubjectId(String urlstr) {
		boolean flag = false;
		try {
			// java.net.URL rejects unknown schemes, so every "velrania" in the string becomes
			// "http" before parsing. Returns true when any path segment is exactly 24 characters
			// long; the query, part of getFile, is split too.
			URL url = new URL(urlstr.replace("velrania", "http"));
			String s = url.getFile();
			if (s.contains("/")) {
				String[] sa = s.split("/");
				for (String str : sa) {
					if (str.length() == 24) {
						flag = true;
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public JSONObject readXml(String xml) {
		JSONObject playlistJson = new JSONObject();
		JSONArray episodeArray = new JSONArray();
		StringReader read = null;
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			read = new StringReader(xml);
			// 创建一个新的输入源SAX 解析器将使用
			// InputSource 对象来确定如何读取 XML 输入
			InputSource source = new InputSource(read);
			Element root = docBuilder.parse(source).getDocumentElement();
			// Title and thumbnail are taken from each video element; with several videos the last
			// one's values win.
			NodeList nodeList = root.getElementsByTagName("video");
			for (int i = 0; i < nodeList.getLength(); i++) {
				NamedNodeMap map = nodeList.item(i).getAttributes();
				int attrSize = map.getLength();
				for (int j = 0; j < attrSize; j++) {
					Node Attrnode = map.item(j);
					String name = Attrnode.getNodeName();
					String value = Attrnode.getNodeValue();
					if (name.equals("title")) {
						playlistJson.put(name, value);
					}
					if (name.equals("thumbnail")) {
						playlistJson.put(name, value);
					}
				}
			}

			NodeList episodeList = root.getElementsByTagName("episode");
			// Each episode element becomes one object holding only its title, thumbnail and id, in
			// document order. The result looks like {"title":..,"thumbnail":..,"episodes":[..]}.
			for (int i = 0; i < episodeList.getLength(); i++) {
				NamedNodeMap map = episodeList.item(i).getAttributes();
				int attrSize = map.getLength();
				JSONObject episodeJson = new JSONObject();
				for (int j = 0; j < attrSize; j++) {
					Node Attrnode = map.item(j);
					String name = Attrnode.getNodeName();
					String value = Attrnode.getNodeValue();
					if (name.equals("title")) {
						episodeJson.put(name, value);
					}
					if (name.equals("thumbnail")) {
						episodeJson.put(name, value);
					}
					if (name.equals("id")) {
						episodeJson.put(name, value);
					}
				}
				episodeArray.put(episodeJson);
			}
			playlistJson.put("episodes", episodeArray);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {

		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		}
		// On parse or I/O failure the object is returned as built so far, with no "episodes" key.
		return playlistJson;
	}

	public boolean isInstallFP(String packageName) {
		boolean isExist = false;
		PackageManager manager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Substring search over the string form of the installed-package list, so any package
		// whose text contains packageName also counts.
		List<PackageInfo> appList = manager.getInstalledPackages(0);
		String appListStr = appList.toString();
		isExist = appListStr.contains(packageName);
		return isExist;
	}

	public void checkEnv() {
		// Checks run in order, and only the first failing one shows a dialog: system too old,
		// storage not mounted, then Flash missing. envParam becomes true only when all pass, and
		// stays false even if the user opens the market.
		if (Build.VERSION.SDK_INT < minSdk) {
			new AlertDialog.Builder(context).setTitle("提示...").setMessage("系统版本:["+Build.VERSION.RELEASE+"],不适合播放flash ,请刷至2.2").setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					killSelf();
				}
			}).show();
		} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(context).setTitle("提示...").setMessage("手机尚未装载SD卡，请安装SD卡。").setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					killSelf();
				}
			}).show();
		} else if (!isInstallFP(fpPackName)) {
			new AlertDialog.Builder(context).setTitle("安装FLASH播放器")
					.setMessage("您的手机缺少FLASH PLAYER软件，请点击“确认”按钮安装。")
					.setPositiveButton("确认",new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(fpMarket));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
		            		killSelf();
		            	}
		            }).show();
		} else {
			envParam = true;
		}
	}

	public void turnOnLight() {
		try {
			// A new lock is made and acquired only when none is held, so repeated calls keep one
			// lock.
			if (wakeLock == null || !wakeLock.isHeld()) {
				PowerManager powerMgr = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerMgr.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
				wakeLock.acquire();
				Log.d(tag, "turn on screen");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void turnOffLight() {
		try {
			// Releasing and nulling the lock makes the next turnOnLight build a fresh one.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
			Log.d(tag, "change screen default");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getParam(String velrania,String key){
		String param = "";
		try {
			URL url = new URL(velrania.replace("velrania://", "http://"));
		    String s = url.getQuery();
		    if(s != null){
	        	String [] paramArray = s.split("&");
	        	for (String paramKey : paramArray) {
	        		String[] sa = paramKey.split("=");
	        		if(sa.length>1 && sa[0].equals(key)){
	        			param = sa[1];
	        		}
				}
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return param;
	}
	
	public String getClassName(String name){
	    // Last dot-separated part: "com.a.B" gives "B"; a name without dots is returned whole.
	    String[] sa = name.split("\\.");
	    String className = sa[sa.length-1];
	    return className;
		
	}

	/**
	 *@category 跳转桌面
	 */
	public Intent goDesktop(){
		// Builds the home-screen intent only; the caller must start it.
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return homeIntent;
	}
	
	/*
	 * 分享功能
	 */
	public String sharelabel() {
		return shareSubject();
	}

	public String shareSubject() {
		// Chinese locales get "share_title appName"; every other language gets share_title alone.
		String appName = context.getString(R.string.app_name);
		String shareTitle = context.getString(R.string.share_title);
		String subject = shareTitle + " " + appName;
		boolean b = checkEnglish();
		if (b) {
			subject = shareTitle;
		}
		return subject;
	}

	/**
	 * Both layouts embed the home URL and home URL/subject_id/jieshao link, but the non-Chinese
	 * one quotes the app name and moves the link earlier.
	 */
	public String shareContent() {
		String appName = context.getString(R.string.app_name);
		String homeUrl = "http://apk.novellist.example/v";
		String content = context.getString(R.string.share_content1);
		content += " " + homeUrl + " ";
		content += context.getString(R.string.share_content2);
		content += appName;
		content += context.getString(R.string.share_content3);
		content += " " + homeUrl;
		content += "/";
		content += context.getString(R.string.subject_id);
		content += "/jieshao";
		boolean b = util.checkEnglish();
		if (b) {
			content = context.getString(R.string.share_content1) + " " + '"';
			content += appName;
			content += "\" " + context.getString(R.string.share_content2);
			content += " " + homeUrl;
			content += "/";
			content += context.getString(R.string.subject_id);
			content += "/jieshao";
			content += " " + context.getString(R.string.share_content3);
			content += " " + homeUrl;
		}
		return content;
	}

	public void menuShare() {
		// NEW_TASK lets the chooser start from a non-activity context.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, util.shareContent());
		share.putExtra(Intent.EXTRA_SUBJECT, util.shareSubject());
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(share, util.sharelabel()));
	}
	
	public String feedbackSubject() {
		// First word of the app name, then versionName and the subject id in brackets: "Novel
		// List", "1.2" and "abc" give "User feedback:Novel1.2(abc)".
		String str = "User feedback:";
		str += context.getString(R.string.app_name).split(" ")[0];
		str += context.getString(R.string.versionName);
		str += "(";
		str += context.getString(R.string.subject_id);
		str += ")";
		return str;
	}

	public void menuFeedback() {
		String[] tos = { "feedback@novellist.example" };
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_EMAIL, tos);
		it.putExtra(Intent.EXTRA_SUBJECT, util.feedbackSubject());
		// The message/rfc822 type limits the chooser to apps that handle e-mail.
		it.setType("message/rfc822");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(it, "e-mail"));
	}
	
}
