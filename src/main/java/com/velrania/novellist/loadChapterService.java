package com.velrania.novellist;

import android.app.IntentService;
import android.content.Intent;

public class loadChapterService extends IntentService {

	public loadChapterService() {
		super("loadChapterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BroadcastService.getInstance(this, intent).loadChapter();
	}
}
