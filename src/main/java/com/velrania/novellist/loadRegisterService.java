package com.velrania.novellist;

import android.app.IntentService;
import android.content.Intent;

public class loadRegisterService extends IntentService {

	public loadRegisterService() {
		super("loadRegisterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BroadcastService.getInstance(this, intent).broadOpenApk();
	}
}
