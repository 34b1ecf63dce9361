package com.velrania.novellist;

import android.content.Intent;
import android.os.Bundle;

public class NewChapter extends WebDisplay {
	private static final String OPENURL = "openurl";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		this.loadChapter(intent);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.loadChapter(intent);
	}
	private void loadChapter(Intent intent){
		Bundle bundle = intent.getExtras();
		if(bundle!=null){
			String openUrl = bundle.getString(OPENURL);
			openUrl = openUrl.replace("/zj/", "/#/zj/");
			super.loadUrl(openUrl);
		}
	}
}
