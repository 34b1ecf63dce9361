package com.velrania.novellist;

import android.content.Intent;
import android.os.Bundle;

public class OpenChapter extends WebDisplay {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openChapter(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openChapter(intent);
	}

	private void openChapter(Intent intent) {
		if (NotifyOperator.getInstance(getApplicationContext()).isNewChapter(intent)) {
			loadUrl(intent.getStringExtra("openUrl"));
		}
	}
}
