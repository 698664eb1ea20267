// Stand-in for the QQ share SDK (Tencent): what the share outcome is told to.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
