package com.velrania.novellist;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 信息操作类
 */
public class NotifyOperator {
	private static final String ENCODING = "UTF-8";
	private static final double MB = 1.048576E06;
	private Context context;
	
	private String tag;
	private String dirHome;
	private String dirDownload;
	private String dirName;
	private String configFileName;
	private String sdRoot;
	private int baseNotifyId;
	public static int NULLJSONLEN = 2;
	
	private long delayTime = 2332800000L;
	private String openUrl;
	private String activityName;
	private boolean restartActivity;
	private int downloadListCount = 10;
	
	private Utils util;
	private JsonOperator jsonOp;
	
	private static NotifyOperator utils = null;
	
	private NotifyOperator(Context context) {
		this.context = context;
		
		this.tag = context.getString(R.string.tag).trim();
		this.dirName = context.getString(R.string.dirName).trim();
		this.dirHome = context.getString(R.string.dir_home).trim();
		this.dirDownload = context.getString(R.string.dir_download).trim();

		this.configFileName = context.getString(R.string.ad_file_name).trim();
		
		this.baseNotifyId = PropertyOperator.getInstance(context)
		.getNotifyId();
		this.util = Utils.getInstance(context);
		this.jsonOp = JsonOperator.getInstance(context);
	}
	
	
	public static NotifyOperator getInstance(Context context) {
		if (null == utils) {
			utils = new NotifyOperator(context);
		}
		return utils;
	}

		
	/**
	 * 处理新章节
	 */
	public boolean isNewChapter(Intent intent) {
		String openUrl = null;
		boolean flag = false;
		int notifyId;
		
		if (intent != null) {
			openUrl = intent.getStringExtra("openUrl");
			if (openUrl != null&&!openUrl.equals("")){
				notifyId = intent.getIntExtra("notifyId", -1);
				if (notifyId >= 0) {
						NotificationManager notifiMgr = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
					notifiMgr.cancel(notifyId);
				}
				flag = true;
			}
		}
		return flag;
	}

	

	

	
	
	public Intent buildActivityIntent(Intent intent, String activityName){
		String openUrl = intent.getStringExtra("openUrl");
		this.setOpenUrl(openUrl);
		this.setRestartActivity(true);
		this.setActivityName(activityName);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("openUrl", this.getOpenUrl());
		sendIntent.putExtra("notifyId", -1);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return sendIntent;
	}
	


	public boolean isRestartActivity() {
		return restartActivity;
	}
	public void setRestartActivity(boolean restartActivity) {
		this.restartActivity = restartActivity;
	}
	public String getOpenUrl() {
		return openUrl;
	}
	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}


	public String getActivityName() {
		return activityName;
	}


	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}


	public void notifyVersion(String getData) {
		
		// 一个进程内有多个Notification，每条Notification都需要定义成一个不同的ID
		int notifyId = baseNotifyId + 2131034129;
		String subject_id = context.getString(R.string.subject_id).trim();
		String url = jsonOp.getUrl(getData);
		if (url == null) {
			return;
		}
		String title = jsonOp.getTitle(getData);
		String scroll = jsonOp.getScroll(getData);
		String str = jsonOp.getContent(getData);
		Intent intent = null;
		if (url.contains("market")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		} else if (url.contains("http")) {
			intent = new Intent(this.context, ApkEntry.class);
			Bundle bundle = new Bundle();
			bundle.putString("address", url.trim());
			intent.putExtras(bundle);
			intent.putExtra("subjectId", subject_id);
		}
		util.setNotification(url, scroll, 
				title, str, 
				notifyId,intent);
	}
	
	public void notifyInstallApk(String getData){
		int notifyId = baseNotifyId + 2131034132;
		Intent intent = null;
		String title="";
		String scroll="";
		String str = "";
		String url = jsonOp.getUrl(getData);
		if (url != null) {
			if (url.startsWith("market")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
			}
			else if ((url.startsWith("http"))){
				title = jsonOp.getTitle(getData);
				scroll = jsonOp.getScroll(getData);
				str = jsonOp.getContent(getData);
				String adUrl = jsonOp.getAdUrl(getData);
				intent = new Intent(context,InstallApp.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("isAd", true);
				intent.putExtra("adUrl", adUrl);
				Bundle bundle = new Bundle();
				bundle.putString("address", url.trim());
				bundle.putString("subject_id", "noid");
				bundle.putString("info", scroll);
				intent.putExtras(bundle);
			}
			util.setNotification(url, scroll, 
				title, str, 
				notifyId,intent);
		}
	}
	public void notifyAd(String getData){

		// 一个进程内有多个Notification，每条Notification都需要定义成一个不同的ID
		int notifyId = baseNotifyId + 2131034133;
		String url = jsonOp.getUrl(getData);
		String title = jsonOp.getTitle(getData);
		String scroll = jsonOp.getScroll(getData);
		String str = jsonOp.getContent(getData);
		String adUrl = jsonOp.getAdUrl(getData);
		Intent intent = null;
		if (url != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.putExtra("isAd",true);
				intent.putExtra("adUrl", adUrl);
			util.setNotification(url, scroll, 
					title, str, 
					notifyId,intent);
		}
	}
	public void notifySystem(String getData){
		// 一个进程内有多个Notification，每条Notification都需要定义成一个不同的ID
		int notifyId = baseNotifyId + 2131034130;
		String title="";
		String scroll="";
		String str = "";
		Intent intent = null;

		String url = jsonOp.getUrl(getData);
		if (url != null) {
				title = jsonOp.getTitle(getData);
				scroll = jsonOp.getScroll(getData);
				str = jsonOp.getContent(getData);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			util.setNotification(url, scroll, 
					title, str, 
					notifyId,intent);
		}
	}	
	public void notifyChapterPing(String getData){
		// 一个进程内有多个Notification，每条Notification都需要定义成一个不同的ID
		int notifyId = baseNotifyId + 2131034131;

		String url = jsonOp.getUrl(getData);
		String title="";
		String scroll="";
		String str = "";
		Intent intent = null;
		if (url != null) {
				title = jsonOp.getTitle(getData);
				scroll = jsonOp.getScroll(getData);
				str = jsonOp.getContent(getData);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			util.setNotification(url, scroll, 
					title, str, 
					notifyId,intent);
		}
	}	
	public void installApk(String address) {
		String appName = this.context.getString(R.string.app_name);
		if(!util.checkEnglish())
			appName = appName.split(" ")[0];
		String subjectId = context.getString(R.string.subject_id);
		DownInstallApk downInstallApk = new DownInstallApk(context, subjectId);
		String title = context.getString(R.string.upgradeing)
				+ "-" + appName;
		
		downInstallApk.installApk(address, title);
	}
	
}
