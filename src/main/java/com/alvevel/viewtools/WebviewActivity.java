/*
 * Shows one web page in a WebView, taking its address and an optional toolbar title from the
 * launching Intent's "url" and "title" extras. WebViewClientBase swaps the page for the view_faile
 * panel when loading fails, and swaps back when a new load starts. WebChromeClientBase drives the
 * progress bar and moves full-screen video into video_fullView in landscape. Back presses first
 * leave full-screen video, then step back through page history, and only then fall through to the
 * default handling. Tapping webview_tips reloads the original address, and the WebView is paused,
 * resumed and torn down along with the activity.
 */
package com.alvevel.viewtools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.LogUtils;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

public class WebviewActivity extends BaseActivity implements View.OnClickListener{
	private ProgressBar pBar;
	private WebView webView;
	private Toolbar toolbar;
	private String url;
	private View  xprogressvideo;
	private FrameLayout view_faile;
	private FrameLayout video_fullView;
	/**
	 * Non-null exactly while a full-screen video view is attached to video_fullView; inCustomView
	 * and the back key rely on this.
	 */
	private View xCustomView;
	/**
	 * Kept from onShowCustomView so onHideCustomView can tell the page that full screen has ended.
	 */
	private WebChromeClient.CustomViewCallback xCustomViewCallback;
	private WebViewClientBase mWebViewClientBase = new WebViewClientBase();
	private WebChromeClientBase mWebChromeClientBase = new WebChromeClientBase();
	private TextView webview_tips;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webshow);
		toolbar = (Toolbar) findViewById(R.id.title_toolbar);
		pBar = (ProgressBar) findViewById(R.id.webProgressBar);
		view_faile = (FrameLayout) findViewById(R.id.webshow_faile);
		webview_tips = (TextView) findViewById(R.id.webview_tips);
		toolbar.setNavigationIcon(R.mipmap.btn_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webview_tips.setOnClickListener(this);
		video_fullView = (FrameLayout) findViewById(R.id.webshow_fullView);
		webView = (WebView) findViewById(R.id.webview);
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		Intent intent = getIntent();
		// The same address is reused by onClick to retry after a load failure.
		url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		if (title!= null)toolbar.setTitle(title);
		// Clients and settings must be in place before loadUrl, so the first page already gets
		// JavaScript, DOM storage and the progress and error callbacks.
		webinit();
		webView.loadUrl(url);
	}
	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		// resumeTimers undoes the pauseTimers call in onPause; both act on every WebView in the
		// process, not only this one.
		webView.resumeTimers();
		// Portrait is forced unless the activity is already landscape, so coming back during
		// full-screen video keeps landscape.
		if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	@SuppressLint("NewApi")
	private void webinit(){
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		webView.setWebChromeClient(mWebChromeClientBase);
		webView.setWebViewClient(mWebViewClientBase);
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		WebSettings webSettings = webView.getSettings();
		if (Build.VERSION.SDK_INT >= 21) {
			// From API 21 on, compatibility mode lets an HTTPS page load some HTTP resources
			// instead of blocking all of them.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webSettings.setDisplayZoomControls(false);
		// Wide viewport with overview mode lays the page out at its declared width and starts it
		// zoomed out to fit the screen.
		webSettings.setUseWideViewPort(true); // 词句自适应屏幕大小）
		webSettings.setLoadWithOverviewMode(true);
		// A text zoom of 100 keeps page text at its own size regardless of the system font scale.
		webSettings.setTextZoom(100);
		webSettings.setDomStorageEnabled(true);//可以使用html5功能
		webSettings.setPluginState(WebSettings.PluginState.ON);//可以使用插件
		webSettings.setJavaScriptEnabled(true);//可以执行js脚本
		if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	public boolean inCustomView() {
		return (xCustomView != null);
	}
	/**
	 * The explicit portrait request still applies when no video is full screen, because
	 * onHideCustomView returns early in that case.
	 */
	public void hideCustomView() {
		mWebChromeClientBase.onHideCustomView();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
		webView.pauseTimers();
	}
	public boolean getgoback(){
		return webView.canGoBack();
	}
	public void setgoback(){
		webView.goBack();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back key-down events are handled here; returning true stops the activity from
		// finishing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() ==KeyEvent.ACTION_DOWN){
				if(inCustomView()){
					hideCustomView();
					return true;
				}else if (getgoback()){
					setgoback();
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		// Views are removed and the page is blanked and stopped before the clients are detached
		// and the WebView destroyed. Detaching first matters because the clients call methods on
		// webView, which is null afterwards.
		video_fullView.removeAllViews();
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		super.onDestroy();
	}
	private class WebChromeClientBase extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 percent the bar is hidden; any lower value shows it and sets its level, so a
			// new load makes it reappear.
			if (newProgress == 100) {
				pBar.setVisibility(View.GONE);
			} else {
				pBar.setVisibility(View.VISIBLE);
				pBar.setProgress(newProgress);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {//接收一个webview标题
			super.onReceivedTitle(view, title);
		}
		@Override
		public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {//接收一个web图标
			super.onReceivedTouchIconUrl(view, url, precomposed);
		}
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg){//申请一个窗口
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			LogUtils.i("webview",getResources().getString(R.string.enter_full_screen));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			webView.setVisibility(View.INVISIBLE);
			if (xCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				video_fullView.addView(view);
				xCustomView = view;
				xCustomViewCallback = callback;
				video_fullView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onHideCustomView() {
			// Returns early when nothing is full screen, so repeated calls change nothing.
			if (xCustomView == null)
				return;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			xCustomView.setVisibility(View.GONE);
			video_fullView.removeView(xCustomView);
			xCustomView = null;
			video_fullView.setVisibility(View.GONE);
			// xCustomView is cleared before this call, so a later onShowCustomView can add a new
			// view.
			xCustomViewCallback.onCustomViewHidden();
			webView.setVisibility(View.VISIBLE);
		}
		@Override
		public View getVideoLoadingProgressView() {
			return xprogressvideo;
		}
	}
	private class WebViewClientBase extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A new load hides the failure panel and shows the page again, which is how a retry
			// from webview_tips recovers.
			webView.setVisibility(View.VISIBLE);
			view_faile.setVisibility(View.GONE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public void onReceivedSslError(WebView view,final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// On an error the page is hidden and the failure panel is shown; tapping webview_tips
			// there reloads url.
			webView.setVisibility(View.GONE);
			view_faile.setVisibility(View.VISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	private class MyWebViewDownLoadListener implements DownloadListener {
		/**
		 * Nothing is downloaded; the request details are only logged.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype,
									long contentLength) {
			LogUtils.i("tag","url="+url);
			LogUtils.i("tag","userAgent="+userAgent);
			LogUtils.i("tag","contentDisposition="+contentDisposition);
			LogUtils.i("tag","mimetype="+mimetype);
			LogUtils.i("tag","contentLength="+contentLength);
		}
	}
	@Override
	public void onClick(View v) {
		webView.loadUrl(url);
	}
}
