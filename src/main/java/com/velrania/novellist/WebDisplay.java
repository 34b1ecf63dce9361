package com.velrania.novellist;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页显示, 链接在本页内打开
 */
public class WebDisplay extends Activity {
	protected WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadUrl(url);
				return true;
			}
		});
		setContentView(webView);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url.replace("velrania://page", "http://apk.novels.example"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return Utils.onKeyVolume(keyCode, event, webView) || super.onKeyDown(keyCode, event);
	}
}
