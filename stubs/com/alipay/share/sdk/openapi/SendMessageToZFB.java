// Stand-in for the Alipay share SDK: a share request.
package com.alipay.share.sdk.openapi;

public class SendMessageToZFB {
	public static class Req {
		public String transaction;
		public APMediaMessage message;
	}
}
