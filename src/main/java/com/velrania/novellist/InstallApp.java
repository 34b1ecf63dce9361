package com.velrania.novellist;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 新小说/安装通知: 下载并安装APK
 */
public class InstallApp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		NotificationManager notifiMgr =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifiMgr.cancel(intent.getIntExtra("notifyId", 0));
		Bundle bundle = intent.getExtras();
		DownInstallApk downInstallApk = new DownInstallApk(this, bundle.getString("subject_id"));
		downInstallApk.installApk(bundle.getString("address"), bundle.getString("info"));
		this.finish();
	}
}
