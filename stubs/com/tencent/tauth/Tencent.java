// Stand-in for the QQ share SDK (Tencent): hands the message to the QQ app with an Intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private String appId;

	public static Tencent createInstance(String appId, Context context) {
		Tencent t = new Tencent();
		t.appId = appId;
		return t;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, false);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, true);
	}

	/**
	 * The listener hears only onError here, when QQ is missing, whereas the Tencent SDK reports
	 * completion or cancellation too.
	 */
	private void share(Activity activity, Bundle params, IUiListener listener, boolean qzone) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		} catch (Exception e) {
			listener.onError(new UiError(-1, "没有安装QQ"));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtras(params);
		activity.startActivity(intent.putExtra("appId", appId).putExtra("qzone", qzone));
	}
}
