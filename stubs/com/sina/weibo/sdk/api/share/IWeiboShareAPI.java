// Stand-in for the Weibo SDK: hands the message to the Weibo app with an Intent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class IWeiboShareAPI {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	private Context context;
	private String appKey;

	IWeiboShareAPI(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	public boolean registerApp() {
		return isWeiboAppInstalled();
	}

	// Weibo's answer comes back in the intent that reopens the activity; this stand-in gets none.
	public boolean handleWeiboResponse(Intent intent, Activity handler) {
		return false;
	}

	public boolean isWeiboAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
		WeiboMultiMessage msg = request.multiMessage;
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE).putExtra("appKey", appKey).putExtra("transaction", request.transaction);
		if (msg.mediaObject != null) {
			intent.putExtra("title", msg.mediaObject.title).putExtra("description", msg.mediaObject.description);
			intent.putExtra("url", msg.mediaObject.actionUrl).putExtra("thumbData", msg.mediaObject.thumbData);
		} else if (msg.imageObject != null) {
			intent.putExtra("imageData", msg.imageObject.imageData);
		}
		activity.startActivity(intent);
		return true;
	}
}
