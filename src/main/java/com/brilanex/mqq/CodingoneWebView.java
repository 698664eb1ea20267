/*
 * A JavaScript-enabled web view for one scene, whose page reaches native code through a
 * CodingoneActionHelper bound as CodingoneAction. It loads ZIP/<sence>.html from base_href when
 * that file exists, else the copy in the app's assets, and hides the loading dialog when a page
 * finishes.
 */
package com.brilanex.mqq;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class CodingoneWebView extends WebView {
	public static String Codingone_SESSION = "";
	public int realwidth = 0, realheight = 0;
	public boolean hasreg = false, preventDrag = false;
	public CodingoneActionHelper helper;

	public CodingoneWebView(final CodingoneActivity act, String sence) {
		super(act);
		getSettings().setJavaScriptEnabled(true);
		// Each view takes the next id from the shared counter.
		helper = new CodingoneActionHelper(CodingoneMain.viewId++, act, this);
		addJavascriptInterface(helper, "CodingoneAction");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Tool.hideloading(act);
			}
		});
		String page = CodingoneActivity.base_href + "ZIP/" + sence + ".html";
		loadUrl(new File(page).exists() ? "file://" + page : "file:///android_asset/app/ZIP/" + sence + ".html");
	}

	// 可在任意线程调用
	public void exeRawJavaScript(final String code) {
		// Posting runs the script on the view's UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(code, null);
			}
		});
	}

	public void scrollToPos(int st) {
		scrollTo(0, (int) (st * CodingoneActivity.DISPLAY_SCALE));
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Size in page units: 1080 pixels at density 3 gives 360.
		realwidth = (int) (w / CodingoneActivity.DISPLAY_SCALE);
		realheight = (int) (h / CodingoneActivity.DISPLAY_SCALE);
	}
}
