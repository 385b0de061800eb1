/*
 * Shows a QQ login page in a WebView, taken from the "url" extra, and keeps all navigation inside
 * it. Unlike the Baidu and Weibo flows, it reads no redirect URI, installs no JavaScript bridge,
 * and never calls setResult itself. Load and SSL errors are only logged, and the activity closes
 * only through the back button.
 */
package com.belretro.open.oauth.qq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belretro.androidcore.R;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;

/**
 * ＱＱ的授权Activity<br>
 * 只提供了登录的服务，其余数据处理还需要另行处理<br>
 */
public class QQOauthActivity extends BaseActivity {
	private static final String TAG = "QQOauthActivity";
	/** 从Intent获取的，该参数可缺省，若无，未获取到授权结果，也不会关闭该Activity */
	private String mUrl;
	/** 最上面的返回按键 */
	private ImageButton goBack;
	/** 显示内容 */
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_activity_qqoauth);
		
		// initView must run first, because initData uses webView.
		initView();
		initData();
	}
	
	/**
	 * 绑定控件
	 */
	private void initView() {
		goBack = (ImageButton) findViewById(R.id.core_activity_qqoauth_goback);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.core_activity_qqoauth_webview);
	}
	
	/**
	 * 绑定数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		Intent intent = getIntent();
		// With no intent, the activity only shows a toast and stays open with an empty WebView.
		if (null == intent) {
			Toast.makeText(QQOauthActivity.this, "程序出错", Toast.LENGTH_LONG).show();
			LogUtil.e(TAG, "initData", "程序出错: intent == null");
		} else {
			mUrl = intent.getStringExtra("url");
			
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			
			// JavaScript is enabled for the login page itself; no script is injected by this
			// class.
			webView.getSettings().setJavaScriptEnabled(true);
			
			// The client is installed before loadUrl so the first page's callbacks already go
			// through it.
			webView.setWebViewClient(new QQWebViewClient());
			webView.loadUrl(mUrl);
			
			// 不保存密码、表单，不使用缓存
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 加载对应URL的WebViewClient
	 */
	private class QQWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.i(TAG, "QQWebViewClient.shouldOverrideUrlLoading", "url = " + url);
			
			// Loading the URL here and returning true keeps every link and redirect inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The base implementation cancels the load, but unlike the other authorization
			// activities this one stays open.
			super.onReceivedSslError(view, handler, error);
			LogUtil.i(TAG, "QQWebViewClient.shouldOverrideUrlLoading", "PrimaryError = " + error.getPrimaryError());
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The error is only logged. The base method is not called, and the activity remains
			// open.
			LogUtil.i(TAG, "QQWebViewClient.onReceivedError", "errorCode = " + errorCode + ", description = " + ", failingUrl = " + failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogUtil.i(TAG, "QQWebViewClient.onPageStarted", "url = " + url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Nothing is read from the finished URL, so reaching a callback page produces no
			// result.
			LogUtil.i(TAG, "QQWebViewClient.onPageFinished", "url = " + url);
		}
	}
}
