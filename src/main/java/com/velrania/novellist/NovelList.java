package com.velrania.novellist;

import android.content.Intent;
import android.os.Bundle;

public class NovelList extends WebDisplay {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DbOperator.getInstance(getApplicationContext()).putPingIds(
				getString(R.string.subject_id).trim());
		startService(new Intent(this, loadRegisterService.class));
		Utils util = Utils.getInstance(getApplicationContext());
		util.recordChapterUpdated();
		util.recordVersionUpdate();
		util.recordSystemNotify();
		util.recordPingSubjectId();
		loadUrl(getString(R.string.url_novelslist));
	}
}
