// Stand-in for the Alipay share SDK: a picture to share.
package com.alipay.share.sdk.openapi;

public class APImageObject {
	public String imagePath;
}
