package com.velrania.novellist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器接口
 */
public class HttpUtils {
	private static final String HOST = "http://apk.novellist.example/";
	public static final String REGISTER_URL = HOST + "register";
	private static HttpUtils utils = null;
	private Context context;
	private String subjectId;

	private HttpUtils(Context context) {
		this.context = context;
		subjectId = context.getString(R.string.subject_id).trim();
	}

	public static HttpUtils getInstance(Context context) {
		if (utils == null) {
			utils = new HttpUtils(context);
		}
		return utils;
	}

	public boolean isNetConn() {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	public String getLoopChapter() {
		return getContent(HOST + "chapter?subject_id=" + subjectId, null);
	}

	public String getLoopNovelPing(String pingId) {
		return getContent(HOST + "ping?subject_id=" + pingId, null);
	}

	public String getLoopApkVersion() {
		return getContent(HOST + "version?subject_id=" + subjectId, null);
	}

	public String getLoopSystemNotify(String param) {
		return getContent(HOST + "notify?type=" + param + "&subject_id=" + subjectId, null);
	}

	/**
	 * GET, 或在params不为null时POST表单; 无法连接时返回""
	 */
	public String getContent(String url, String params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			return new String(FileUtils.getInstance(context).readStream(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public Bitmap getBmp(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
