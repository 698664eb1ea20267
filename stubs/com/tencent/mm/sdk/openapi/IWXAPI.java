// Stand-in for the WeChat SDK: hands the message to the WeChat app with an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class IWXAPI {
	public static final String WX_PACKAGE = "com.tencent.mm";
	private Context context;
	private String appId;

	IWXAPI(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public boolean registerApp(String id) {
		appId = id;
		return true;
	}

	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This stub always returns true and fires a plain ACTION_SEND intent, while the WeChat SDK
	 * sends through its own channel and returns false on failed checks.
	 */
	public boolean sendReq(SendMessageToWX.Req req) {
		WXMediaMessage msg = req.message;
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WX_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("appId", appId).putExtra("scene", req.scene).putExtra("transaction", req.transaction);
		intent.putExtra("title", msg.title).putExtra("description", msg.description).putExtra("thumbData", msg.thumbData);
		if (msg.mediaObject instanceof WXWebpageObject) {
			intent.putExtra("url", ((WXWebpageObject) msg.mediaObject).webpageUrl);
		} else if (msg.mediaObject instanceof WXImageObject) {
			intent.putExtra("imagePath", ((WXImageObject) msg.mediaObject).imagePath);
		}
		context.startActivity(intent);
		return true;
	}
}
