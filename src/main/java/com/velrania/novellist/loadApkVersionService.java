package com.velrania.novellist;

import android.app.IntentService;
import android.content.Intent;

public class loadApkVersionService extends IntentService {

	public loadApkVersionService() {
		super("loadApkVersionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BroadcastService.getInstance(this, intent).loadApkVersion();
	}
}
