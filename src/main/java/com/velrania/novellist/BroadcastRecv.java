/*
 * Maps incoming broadcast actions to background services. On each broadcast it rebuilds the
 * expected action names from string resources combined with the subject id. It then compares the
 * trimmed action against them and starts loadChapterService, loadApkVersionService,
 * loadSystemNotifyService, loadRegisterService or loadNovelPingService. New-apk, download, install
 * and update-pictures actions are matched but start nothing, and any other action is logged.
 */
package com.velrania.novellist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastRecv extends BroadcastReceiver {
	private String tag = null;
	private String broadcastChapter = null;
	private String broadcastLoopVersion = null;
	private String broadcastSystemNotify = null;
	private String broadcastNewApk = null;
	private String broadcastDownLoadApk = null;
	private String broadcastInstallApk = null;
	private String broadcastRegisterApk = null;
	private String broadcastNovelPing = null;
	private String broadcastUpdatePics = null;
	private BroadcastService service = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The names are read on every call, before any comparison, so the fields are set even
			// when this receiver object is fresh.
			loadActionConst(context);
			// A broadcast with no action makes getAction() return null, so trim() throws and the
			// catch below logs it.
			String action = intent.getAction().trim();
			if(action.equals(broadcastChapter)) {
				Intent service = new Intent(context, loadChapterService.class);
				context.startService(service);
			} else if(action.equals(broadcastLoopVersion)) {
				Intent service = new Intent(context, loadApkVersionService.class);
				context.startService(service);
			} else if (action.equals(broadcastSystemNotify)) {
				Intent service = new Intent(context, loadSystemNotifyService.class);
				context.startService(service);
			} else if (action.equals(broadcastNewApk) || action.equals(broadcastDownLoadApk) || action.equals(broadcastInstallApk)){
				// these broadcasts are accepted but need no handling here
			} else if (action.equals(broadcastRegisterApk)){
				Intent service = new Intent(context, loadRegisterService.class);
				context.startService(service);	
			} else if (action.equals(broadcastNovelPing)) {
				Intent service = new Intent(context, loadNovelPingService.class);
				context.startService(service);	
			} else if (action.equals(broadcastUpdatePics)) {
			} else {
				Log.e(tag, "receiver uname broad");
			}
		} catch (Exception e) {
			// Only a message that is non-empty and not the text "null" is logged as an error;
			// otherwise an info line notes the empty message.
			if (e.getMessage() != null && !"null".equals(e.getMessage()) && !"".equals(e.getMessage())) {
				Log.e(tag, "BroadReceiver.onReceive : " + e.getMessage());
			} else {
				Log.i(tag, "BroadReceiver.onReceive : exception = null");
			}
		}
	}
	
	/**
	 * Fills the tag and action fields. The subject id goes in front of the register, chapter,
	 * version, notify and ping names, after the download and new-apk names, and not at all onto
	 * the install and update-pictures names. For example, with subject id S and chapter name C,
	 * the expected chapter action is SC.
	 */
	private void loadActionConst(Context cxt) {
		try {
			tag = cxt.getString(R.string.tag).trim();
			broadcastRegisterApk = cxt.getString(R.string.registerApk).trim();
			broadcastChapter = cxt.getString(R.string.broad_loopChapter).trim();
			broadcastLoopVersion = cxt.getString(R.string.broad_loopVersion).trim();
			broadcastDownLoadApk = cxt.getString(R.string.broad_downloadApk).trim();
			broadcastInstallApk = cxt.getString(R.string.broad_installApk).trim();
			broadcastSystemNotify = cxt.getString(R.string.broad_loopSystemNotify).trim();
			broadcastNewApk =  cxt.getString(R.string.broad_loopNewApk).trim();
			broadcastNovelPing = cxt.getString(R.string.broad_loopPing).trim();
			broadcastUpdatePics = cxt.getString(R.string.broad_loopUpdatePics).trim();
			String subject_id = cxt.getString(R.string.subject_id).trim();
			broadcastRegisterApk = subject_id+broadcastRegisterApk;
			broadcastDownLoadApk += subject_id;
			broadcastChapter = subject_id + broadcastChapter;
			broadcastLoopVersion = subject_id+broadcastLoopVersion;
			broadcastSystemNotify = subject_id+broadcastSystemNotify;
			broadcastNewApk += subject_id;
			broadcastNovelPing = subject_id + broadcastNovelPing;
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
		
}
