package com.velrania.novellist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 小说更新通知: 转到更新列表
 */
public class IntentOperator extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyOperator notifyOp = NotifyOperator.getInstance(getApplicationContext());
		notifyOp.isNewChapter(getIntent());
		Intent intent = notifyOp.buildActivityIntent(getIntent(), ChapterList.class.getName());
		intent.setClass(this, ChapterList.class);
		startActivity(intent);
		finish();
	}
}
