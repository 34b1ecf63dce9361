package com.velrania.novellist;

import android.app.IntentService;
import android.content.Intent;

public class loadNovelPingService extends IntentService {

	public loadNovelPingService() {
		super("loadNovelPingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BroadcastService.getInstance(this, intent).loadNovelPing();
	}
}
