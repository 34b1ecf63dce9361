/*
 * Runs without a screen when opened with openUrl, notifyId and subjectId extras: it cancels the
 * notification with that id (0 if absent), then hands the address to DownInstallApk with a label
 * made of the upgrading text, a dash and the app name's first word. Finally it finishes at once.
 */
package com.velrania.novellist;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ApkEntry extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String apkUrl = intent.getStringExtra("openUrl");
		int notifyId = intent.getIntExtra("notifyId", 0);
		NotificationManager notifiMgr = 
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notifiMgr.cancel(notifyId);
		
		String id = intent.getStringExtra("subjectId");
		DownInstallApk downInstallApk = new DownInstallApk(this, id);
		downInstallApk.installApk(apkUrl, 
				new StringBuilder(getString(R.string.upgradeing)).append("-").append(getString(R.string.app_name).split(" ")[0]).toString());
		this.finish();
	}
	
}
