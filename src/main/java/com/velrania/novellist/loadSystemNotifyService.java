package com.velrania.novellist;

import android.app.IntentService;
import android.content.Intent;

public class loadSystemNotifyService extends IntentService {

	public loadSystemNotifyService() {
		super("loadSystemNotifyService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BroadcastService.getInstance(this, intent).loadSystemNotify();
	}
}
