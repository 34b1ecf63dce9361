package com.velrania.novellist;

import android.content.Context;

/**
 * 通知ID基数, 保存在设置表中
 */
public class PropertyOperator {
	private static final String NOTIFYID = "notifyid";
	private static PropertyOperator property = null;
	private Context context;

	private PropertyOperator(Context context) {
		this.context = context;
	}

	public static PropertyOperator getInstance(Context context) {
		if (property == null) {
			property = new PropertyOperator(context);
		}
		return property;
	}

	public int getNotifyId() {
		Long notifyId = DbOperator.getInstance(context).getValueLong(NOTIFYID);
		return notifyId == null ? 0 : notifyId.intValue();
	}
}
