/*
 * Keeps one shared instance that polls the server through HttpUtils and parses the JSON replies.
 * When a reply carries a version or timestamp different from the one stored in DbOperator or the
 * local property file, it stores the new value and asks Utils to post a notification. getInstance
 * must be called before each use: it creates the instance once and replaces the held Intent every
 * time, and the download methods read their address from that Intent. Version polling also
 * re-registers the app through PingService when the stored version calls for it.
 */
package com.velrania.novellist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastService {

	private static BroadcastService service = null;
	private Utils util = null;
	private FileUtils fileUtil = null;
	private DbOperator db = null;
	private PingService pingService = null;
	private NotifyOperator notifyOp = null;
	private HttpUtils httpUtil = null;
	private Context context = null;
	private Intent intent = null;
	private String currentVersion = null;
	private String uuid = null;
	private String success = null;
	private String upgrade = null;
	private String subjectId = null;
	private String appName = null;
	/**
	 * Replies of at most this many characters, such as an empty object or array, are treated as no
	 * data by every polling method.
	 */
	public static int NULLJSONLEN = 2;
	
	private BroadcastService(Context context, Intent intent) {
		this.intent = intent;
		this.context = context;
		util = Utils.getInstance(context);
		fileUtil = FileUtils.getInstance(context);
		db = DbOperator.getInstance(context);
		pingService = PingService.getInstance(context);
		notifyOp = NotifyOperator.getInstance(context);
		httpUtil = HttpUtils.getInstance(context);
		loadApkInfo();
	}
	
	/**
	 * Later calls keep the first Context but swap in the new Intent, which downUpgradeApk and
	 * installNewApk then read.
	 */
	public static BroadcastService getInstance(Context context, Intent intent) {
		if (service == null) {
			service = new BroadcastService(context, intent);
		}
		service.intent = intent;
		return service;
	}
	
	private void loadApkInfo() {
		currentVersion = context.getString(R.string.versionName).trim();
		uuid = UUID.randomUUID().toString().trim();
		success = context.getString(R.string.success).trim();
		upgrade = context.getString(R.string.upgradeing).trim();
		subjectId = context.getString(R.string.subject_id).trim();
		// Only the first space-separated word of the app name is kept for download labels.
		appName = context.getString(R.string.app_name).split(" ")[0];
	}
		
	/**
	 * 启动服务/信息注册
	 * 本地未记录时将信息注册到服务器
	 */
	public void broadOpenApk() {
		try {
			if (!db.isSubjectIdExists(subjectId)) {
				registerApk();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 比较数据库更新版本与本地版本大小
	 * 如本地版本大于数据库版本大否则等于数据库中的版本
	 * 则更新到服务器
	 * */
	public void registerUpdateApk() {
		// An empty or missing stored version registers at once; otherwise registration depends on
		// compareVersion(stored, local) from Utils.
		String apkVersion = db.getApkVersion();
		if (apkVersion == null || apkVersion.equals("")) {
			registerApk();
		} else {
			if (util.compareVersion(apkVersion, 
					context.getString(R.string.versionName))) {
				registerApk();
			}
		}
	}
	
	/**
	 * 信息注册更新到服务器
	 * */
	public void registerApk() {
		pingService.registerApk();
	}
	
	/**
	 * 定时更新小说章节信息
	 * */
	public void loadChapter() {
		try {
			String res = httpUtil.getLoopChapter();
			if ("".equals(res) || res == null || res.length() <= NULLJSONLEN) {
			} else {
				JSONObject jsonObj = new JSONObject(res);
				String notifyScroll = jsonObj.getString("scroll").trim();
				String notifyTitle = jsonObj.getString("title").trim();
				String notifyContext = jsonObj.getString("context").trim();
				String chapterVersion = jsonObj.getString("version");
				String openUrl = jsonObj.getString("url");
				String dbVersion = db.getLatestChapter();
				// Appending "v" makes the length under 2 only for an empty stored version: ""
				// becomes "v", length 1, so the first chapter seen is saved and announced.
				// Otherwise a chapter is announced only when its version differs from the stored
				// one.
				if (new StringBuilder().append(dbVersion).append("v").toString().length() < 2) {
					db.saveLatestChapter(chapterVersion);
					util.remindChapter(openUrl, notifyScroll, notifyTitle, notifyContext);
				} else {
					if (!dbVersion.equals(chapterVersion)) {
						db.saveLatestChapter(chapterVersion);
						util.remindChapter(openUrl, notifyScroll, notifyTitle, notifyContext);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载小说评论数据
	 */
	public void loadNovelPing() {
		// The stored value has the form id,version; with no comma, as in an id alone, dbVersion
		// stays empty and the first branch below notifies.
		String ping = db.getPingSubjectId();
		if (ping.equals("")) {
			
		} else {
			String[] arrayPing = ping.split(",");
			String subject_id = arrayPing[0];
			String dbVersion = "";
			if (arrayPing.length > 1) {
				dbVersion = arrayPing[1];
			}
			
			// A stored id equal to the load_error string is skipped without a request.
			if (subject_id.equals(context.getString(R.string.load_error))) {
				
			} else {
				try {
					String res = httpUtil.getLoopNovelPing(subject_id);
					if ("".equals(res) || res == null || res.length() <= NULLJSONLEN) {
					} else {
						JSONObject jsonObj = new JSONObject(res);
						String notifyScroll = jsonObj.getString("scroll").trim();
						String notifyTitle = jsonObj.getString("title").trim();
						String notifyContext = jsonObj.getString("context").trim();
						String pingVersion = jsonObj.getString("version");
						// The server's web prefix in the link is swapped for the app's own
						// velrania scheme before the link is stored and shown.
						String openUrl = jsonObj.getString("url").replace("http://apk.novels.example", "velrania://page");
						if (new StringBuilder().append(dbVersion).append("v").toString().length() < 2) {
							db.putChapterInfo(subject_id, notifyTitle, notifyContext, pingVersion, openUrl);
							util.remindChapterInfo(openUrl, notifyScroll, notifyTitle, notifyContext);
						} else {
							if (!dbVersion.equals(pingVersion)) {
								db.putChapterInfo(subject_id, notifyTitle, notifyContext, pingVersion, openUrl);
								util.remindChapterInfo(openUrl, notifyScroll, notifyTitle, notifyContext);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 定时监控本地版本与服务器版本
	 * 并提醒是否更新如果本地比服务器低
	 */
	public boolean loadApkVersion() {
		boolean flag = false;
		try {
			String res = httpUtil.getLoopApkVersion();
			if (res != null && !"".equals(res) && res.length() > NULLJSONLEN) {
				JSONObject json = new JSONObject(res);
				String apkUrl = json.getString("url").trim();
				String apkVersion = json.getString("version").trim();
				String notifyTitle = json.getString("title").trim();
				String notifyScroll = json.getString("scroll").trim();
				String notifyContext = json.getString("context").trim();
				// A notification is shown and true returned only when compareVersion(current,
				// server) holds.
				if (util.compareVersion(currentVersion, apkVersion)) {
					util.remindVersion(apkVersion, apkUrl, notifyScroll, notifyTitle, notifyContext);
					flag = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		registerUpdateApk();
		return flag;
	}
	
	/**
	 * 获取服务端系统通知
	 * 先与本地比较如果timestamp值已更新则显示到通知栏
	 */
	public void loadSystemNotify() {
		getSystemNotify("system");
	}
	
	/**
	 * 获取服务端小说更新通知
	 * 先与本地比较如果timestamp值已更新则显示到通知栏
	 * 用于提醒用户是否有新的小说升级
	 */
	public void loadNewApkNotify() {
		getSystemNotify("newbook");
	}

	/**
	 * 获取系统通知与小说升级
	 * 采用同一接口
	 * param参数决定获取内容
	 * */
	public void getSystemNotify(String param) {
		// Local and separate from the subjectId field; filled only for newbook replies.
		String subjectId = "";
		String openUrl = "";
		String notifyTitle = "";
		String notifyScroll = "";
		String notifyContext = "";
		String res = httpUtil.getLoopSystemNotify(param);
		if ("".equals(res) || res == null || res.length() <= NULLJSONLEN) {
		} else {
			try {
				JSONObject jsonObj = new JSONObject(res);
				openUrl = jsonObj.getString("url").trim();
				notifyTitle = jsonObj.getString("title").trim();
				notifyScroll = jsonObj.getString("scroll").trim();
				notifyContext = jsonObj.getString("context").trim();
			} catch (JSONException e) {
			}
			JsonOperator jsonOp = JsonOperator.getInstance(context);
			String timestampNew = jsonOp.getString(res, "timestamp");
			
			// The key is the sysnotify string plus the tag, so system and newbook polls read and
			// write one shared timestamp.
			String notifyName = context.getString(R.string.sysnotify);
			notifyName = notifyName+context.getString(R.string.tag);
			String timestampOld = fileUtil.getLocalPropertyVal(notifyName);
			
			// A missing timestamp, or one equal to the stored value, shows nothing. A new one is
			// saved before notifying, so the same timestamp does not notify again on the next
			// poll.
			if(timestampNew == null || timestampNew.equals(timestampOld)) {
			} else {
				fileUtil.saveOrUpdateLocalProperty(notifyName, timestampNew);
				// Ad replies pick the installer or the plain ad notice by is_installer and pass
				// ad_url. Other replies become a new-book notice carrying the id (or noid when
				// absent), or a general notice for system polls.
				boolean isad = jsonOp.getBoolean(res, "is_ad");
				if(isad){
					String ad_url = jsonOp.getString(res, "ad_url");
					boolean isinstaller = jsonOp.getBoolean(res, "is_installer");
					if(isinstaller){
						util.remindInstallApk(openUrl, notifyScroll, notifyTitle, notifyContext,ad_url);
					}else{
						util.remindApkAd(openUrl, notifyScroll, notifyTitle, notifyContext,ad_url);	
					}
				} else {
					if (param.equals("newbook")) {
						subjectId = jsonOp.getString(res, "id");
						if (subjectId == null) {
							subjectId = "noid";
						}
						util.remindNewApk(subjectId, openUrl, notifyScroll, notifyTitle, notifyContext);
					} else {
						util.remindAd(openUrl, notifyScroll, notifyTitle, notifyContext);
					}
				}
				
			}
		}
	}
	
	/**
	 * 开始下载更新APk
	 * 单击更新通知信息时下载更新
	 */
	protected void downUpgradeApk() {
		try {
			// Downloads start only with a network connection and mounted external storage;
			// otherwise the call does nothing.
			if (httpUtil.isNetConn() && Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				String address = intent.getExtras().getString("address");
				String subject_id = context.getString(R.string.subject_id);
				DownInstallApk downInstallApk = new DownInstallApk(context, subject_id);
				downInstallApk.installApk(address, 
						new StringBuilder(upgrade).append("--").append(appName).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开始下载新APk
	 * 单击更新通知信息时下载安装
	 */
	protected void installNewApk() {
		try {
			if (httpUtil.isNetConn() && Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				Bundle bundle = intent.getExtras();
				String address = bundle.getString("address");
				// The subject id comes from the Intent extras rather than the app's own subject_id
				// resource used by downUpgradeApk.
				String subject_id = bundle.getString("subject_id");
				DownInstallApk downInstallApk = new DownInstallApk(context, subject_id);
				downInstallApk.installApk(address, "准备下载...");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 定时更新小说章节信息
	 * */
	public void loadUpdatePics() {
		try {
			// Same steps as loadChapter, on the same chapter endpoint and stored chapter version.
			String res = httpUtil.getLoopChapter();
			if ("".equals(res) || res == null || res.length() <= NULLJSONLEN) {
			} else {
				JSONObject jsonObj = new JSONObject(res);
				String notifyScroll = jsonObj.getString("scroll").trim(); 
				String notifyTitle = jsonObj.getString("title").trim(); 
				String notifyContext = jsonObj.getString("context").trim(); 
				String chapterVersion = jsonObj.getString("version");
				String openUrl = jsonObj.getString("url");
				String dbVersion = db.getLatestChapter();
				if (new StringBuilder().append(dbVersion).append("v").toString().length() < 2) {
					db.saveLatestChapter(chapterVersion);
					util.remindChapter(openUrl, notifyScroll, notifyTitle, notifyContext);
				} else {
					if (!dbVersion.equals(chapterVersion)) {
						db.saveLatestChapter(chapterVersion);
						util.remindChapter(openUrl, notifyScroll, notifyTitle, notifyContext);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
