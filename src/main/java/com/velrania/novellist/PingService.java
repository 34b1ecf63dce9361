package com.velrania.novellist;

import android.content.Context;

import java.util.UUID;

/**
 * 信息注册
 */
public class PingService {
	private static PingService service = null;
	private Context context;

	private PingService(Context context) {
		this.context = context;
	}

	public static PingService getInstance(Context context) {
		if (service == null) {
			service = new PingService(context);
		}
		return service;
	}

	public void registerApk() {
		Utils util = Utils.getInstance(context);
		DbOperator db = DbOperator.getInstance(context);
		String uuid = UUID.randomUUID().toString();
		String subjectId = context.getString(R.string.subject_id).trim();
		String params = "uuid=" + uuid + "&subject_id=" + subjectId
				+ "&version=" + context.getString(R.string.versionName)
				+ "&imei=" + util.getImei() + "&language=" + util.getLanguage();
		String res = HttpUtils.getInstance(context).getContent(HttpUtils.REGISTER_URL, params);
		if (res.trim().equals(context.getString(R.string.success))) {
			db.insertSubjectData(uuid, subjectId);
			db.recordSuccess(HttpUtils.REGISTER_URL, System.currentTimeMillis());
		} else {
			db.recordFail(HttpUtils.REGISTER_URL, System.currentTimeMillis());
		}
	}
}
