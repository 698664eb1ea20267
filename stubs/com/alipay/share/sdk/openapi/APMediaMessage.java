// Stand-in for the Alipay share SDK: the message shared.
package com.alipay.share.sdk.openapi;

public class APMediaMessage {
	public Object mediaObject;
	public String title, description;
	public byte[] thumbData;
}
