package com.velrania.novellist;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取服务端返回的JSON信息
 */
public class JsonOperator {
	private static JsonOperator jsonOp = null;

	private JsonOperator(Context context) {
	}

	public static JsonOperator getInstance(Context context) {
		if (jsonOp == null) {
			jsonOp = new JsonOperator(context);
		}
		return jsonOp;
	}

	/**
	 * 返回null: key不存在或不是JSON
	 */
	public String getString(String json, String key) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.has(key) ? jsonObj.getString(key) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean getBoolean(String json, String key) {
		try {
			return new JSONObject(json).optBoolean(key, false);
		} catch (JSONException e) {
			return false;
		}
	}

	public String getUrl(String json) {
		return getString(json, "url");
	}

	public String getTitle(String json) {
		return getString(json, "title");
	}

	public String getScroll(String json) {
		return getString(json, "scroll");
	}

	public String getContent(String json) {
		return getString(json, "context");
	}

	public String getAdUrl(String json) {
		return getString(json, "ad_url");
	}
}
