// Stand-in for the Alipay share SDK.
package com.alipay.share.sdk.openapi;

import android.content.Context;

public class APAPIFactory {
	public static IAPApi createZFBApi(Context context, String appKey, boolean checkSignature) {
		return new IAPApi(context, appKey);
	}
}
