// Stand-in for the Alipay share SDK: hands the message to the Alipay app with an Intent.
package com.alipay.share.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class IAPApi {
	public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
	private Context context;
	private String appKey;

	IAPApi(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	public boolean sendReq(SendMessageToZFB.Req req) {
		try {
			context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
		} catch (Exception e) {
			return false;
		}
		APMediaMessage msg = req.message;
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(ALIPAY_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("appKey", appKey).putExtra("transaction", req.transaction);
		intent.putExtra("title", msg.title).putExtra("description", msg.description).putExtra("thumbData", msg.thumbData);
		if (msg.mediaObject instanceof APWebPageObject) {
			intent.putExtra("url", ((APWebPageObject) msg.mediaObject).webpageUrl);
		} else if (msg.mediaObject instanceof APImageObject) {
			intent.putExtra("imagePath", ((APImageObject) msg.mediaObject).imagePath);
		}
		context.startActivity(intent);
		return true;
	}
}
