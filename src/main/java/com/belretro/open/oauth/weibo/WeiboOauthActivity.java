/*
 * Hosts a Weibo authorization page in a WebView and returns the authorization data to the calling
 * activity. The "url" and "redirect_uri" extras are required, and if either is missing the
 * activity finishes with RESULT_CANCELED. All navigation stays inside the WebView. When a page
 * under the redirect URI finishes with a "code" query parameter, injected JavaScript sends the
 * first pre element's content to Handler.getData, which finishes with RESULT_OK and the content as
 * the "data" extra. The mResultPending flag ties these steps together. SSL errors close the
 * activity silently, and load errors show a toast with the description first.
 */
package com.belretro.open.oauth.weibo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.belretro.androidcore.R;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.UrlUtils;

import java.io.UnsupportedEncodingException;

/**
 * 微博的授权Activity<br>
 * 只提供了登录的服务，其余数据处理还需要另行处理<br>
 * 授权成功后，返回给调用者一个Intent，调用方可以获取到返回的授权数据
 */
public class WeiboOauthActivity extends BaseActivity {
	private static final String TAG = "WeiboOauthActivity";
	/** 当前url,请求该Activity需要指定，否则finish */
	private String mUrl;
	/** 回调链接(处理授权过程的链接)，从Intent获取，否则finish */
	private String mRedirectUri;
	/** 顶部返回按钮 */
	private Button goBack;
	/** 显示内容 */
	private WebView webView;
	/** 回调页面加载完成后等待JS返回授权数据 */
	private volatile boolean mResultPending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_activity_weibooauth);
		
		initView();
		// initView must run first, because initData uses webView.
		initData();
	}
	
	/**
	 * 绑定控件
	 */
	private void initView() {
		goBack = (Button) findViewById(R.id.core_activity_weibooauth_goback);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView) findViewById(R.id.core_activity_weibooauth_webview);
	}
	
	/**
	 * 绑定数据
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		Intent intent = getIntent();
		// Every failed check sets RESULT_CANCELED before finishing, so the caller always receives
		// a defined result code.
		if (null == intent) {
			Toast.makeText(WeiboOauthActivity.this, "程序出错", Toast.LENGTH_LONG).show();
			LogUtil.e(TAG, "initData", "程序出错: intent == null");
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			mUrl = intent.getStringExtra("url");
			if (StringUtils.isTrimedEmpty(mUrl)) {
				Toast.makeText(WeiboOauthActivity.this, "程序出错", Toast.LENGTH_LONG).show();
				LogUtil.e(TAG, "initData", "程序出错: intent的url参数为空");
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else {
				mRedirectUri = intent.getStringExtra("redirect_uri");
				
				if (StringUtils.isTrimedEmpty(mRedirectUri)) {
					Toast.makeText(WeiboOauthActivity.this, "程序出错", Toast.LENGTH_LONG).show();
					LogUtil.e(TAG, "initData", "程序出错: intent的redirect_uri参数为空");
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					webView.setVerticalScrollBarEnabled(false);
					webView.setHorizontalScrollBarEnabled(false);
					
					// JavaScript is needed for the script injected in onPageFinished.
					webView.getSettings().setJavaScriptEnabled(true);
					
					// 给WebView添加"handler"与JS交互, 在下面WebViewClient的onPageFinished回调中使用
					webView.addJavascriptInterface(new Handler(), "handler");
					
					// The client is set before loadUrl so the first page's callbacks already reach
					// it.
					webView.setWebViewClient(new WeiboWebViewClient());
					webView.loadUrl(mUrl);
					
					// 不保存密码、表单，不使用缓存
					webView.getSettings().setSavePassword(false);
					webView.getSettings().setSaveFormData(false);
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 与JS交互
	 */
	class Handler {
		// JS执行的结果, 传到参数data中
		@JavascriptInterface
		public void getData(String data) {
			// Calls are ignored when no redirect page is pending, for example when page script
			// calls window.handler on its own.
			if (!mResultPending) {
				return;
			}
			// The flag is cleared before finishing, so a second call cannot overwrite the result.
			mResultPending = false;
			Intent intent = new Intent();
			intent.putExtra("data", data);
			LogUtil.d(TAG, "Handler.getData", "data received");
			WeiboOauthActivity.this.setResult(Activity.RESULT_OK, intent);
			WeiboOauthActivity.this.finish();
		}
	}
	
	/**
	 * 加载对应URL的WebViewClient
	 */
	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.i(TAG, "WeiboWebViewClient.shouldOverrideUrlLoading", "url = " + url + ", mRedirectUri = " + mRedirectUri);
			
			// Returning true after loading here keeps the redirect to the redirect URI inside this
			// WebView, where onPageFinished can inspect it.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The base implementation cancels the load, and the activity then closes without a
			// result.
			super.onReceivedSslError(view, handler, error);
			LogUtil.i(TAG, "WeiboWebViewClient.shouldOverrideUrlLoading", "PrimaryError = " + error.getPrimaryError());
			finish();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The user sees the error text before the activity closes without a result.
			Toast.makeText(WeiboOauthActivity.this, description, Toast.LENGTH_LONG).show();
			LogUtil.i(TAG, "WeiboWebViewClient.onReceivedError", "errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
			finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// This drops any pending state, so getData from a page being left is ignored.
			mResultPending = false;
			LogUtil.i(TAG, "WeiboWebViewClient.onPageStarted", "url = " + url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.i(TAG, "WeiboWebViewClient.onPageFinished", "url = " + url);
			
			// The bundle starts empty, so URLs without '?', or with a query that fails to decode,
			// never match the "code" check.
			Bundle values = new Bundle();
			if (url.contains("?")) {
				try {
					values = UrlUtils.decodeUrl(url.substring(url.indexOf("?") + 1));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (values.containsKey("code") && url.startsWith(mRedirectUri)) {
				LogUtil.d(TAG, "WeiboWebViewClient.onPageFinished", "mRedirectUri = " + mRedirectUri);
				// The flag is set before injecting the script so the resulting getData call is
				// accepted.
				mResultPending = true;
				// 执行JS脚本, 将JS返回的结果传入handler的getData()中
				view.loadUrl("javascript:window.handler.getData(document.body.getElementsByTagName('pre')[0].innerHTML);");
			}
		}
	}
}
