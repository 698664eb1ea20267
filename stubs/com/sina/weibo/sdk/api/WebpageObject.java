// Stand-in for the Weibo SDK: a web page to share.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
	public String identify, title, description, actionUrl, defaultText;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bmp) {
		ImageObject image = new ImageObject();
		image.setImageObject(bmp);
		thumbData = image.imageData;
	}
}
