/*
 * Hosts one scene. The FrameLayout root holds a pull-to-refresh wrapper around the scene's main
 * web view, and further web views (windows, menus, tab pages, the chat bar) are added on top and
 * registered by key in localWebMap. onCreate fills process-wide statics (base path, screen size
 * and density, language, version, session) that the web views read, then picks the scene. The
 * page's bridge calls the public methods to add, hide, switch and swap views. Results of started
 * activities come back in onActivityResult and reach the static from_cdwebview as JavaScript
 * calls.
 */
package com.brilanex.mqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// 每个场景(sence)一个Activity
public class CodingoneActivity extends Activity {
	/**
	 * Set in onCreate to the app file directory plus "/"; every local path below is built by
	 * appending to it.
	 */
	public static String base_href = "";
	public static int DISPLAY_WIDTH = 0, DISPLAY_HEIGHT = 0;
	/**
	 * Pixels per page unit; web views multiply by it to get pixels and divide by it to get page
	 * units.
	 */
	public static float DISPLAY_SCALE = 1;
	public static int APP_LANGUAGE = 0;
	public static String app_version = "";
	public static boolean isview = false;
	/**
	 * When 1, a picked photo goes through the crop activity (request 13) before the page receives
	 * it.
	 */
	public static int ACTIVITY_RESULT_PHOTO_NEED_CUT = 0;
	/**
	 * Page that receives the next activity result; onActivityResult does nothing while this is
	 * null.
	 */
	public static CodingoneWebView from_cdwebview = null;

	public boolean isroot = false;
	public String transdata = null;
	public FrameLayout root, mainroot;
	public CodingoneWebView cdwebview, chat_cdwebview, chat_tool_cdwebview;
	public int chat_always = 0;
	/**
	 * Everything added to root, by key: the start scene under its name, windows and menus under
	 * their uuid, tab pages under uuid_num, the chat bar under CDO_CHAT.
	 */
	public Map<String, CodingoneWebView> localWebMap = new HashMap<String, CodingoneWebView>();
	/**
	 * Group name to the uuid of that group's open window, so a new window in the group replaces
	 * it.
	 */
	private Map<String, String> windowGroups = new HashMap<String, String>();

	public IUiListener qqShareListener = new IUiListener() {
		public void onComplete(Object response) {
			Toast.makeText(CodingoneActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
		}

		public void onError(UiError e) {
			Toast.makeText(CodingoneActivity.this, "分享失败：" + e.errorMessage, Toast.LENGTH_SHORT).show();
		}

		public void onCancel() {
			Toast.makeText(CodingoneActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CodingoneMain.acxt = this;
		base_href = CodingoneMain.getFilePath(null) + "/";
		DisplayMetrics dm = getResources().getDisplayMetrics();
		DISPLAY_WIDTH = dm.widthPixels;
		DISPLAY_HEIGHT = dm.heightPixels;
		DISPLAY_SCALE = dm.density;
		try {
			// A missing, empty or non-numeric LANGUAGE file throws in parseInt and leaves
			// APP_LANGUAGE unchanged, 0 on first start.
			APP_LANGUAGE = Integer.parseInt(Tool.readFileToString(base_href + "LANGUAGE").trim());
		} catch (Exception e) {
		}
		try {
			app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		CodingoneWebView.Codingone_SESSION = Tool.readFileToString(base_href + "SESSION");
		Intent intent = getIntent();
		// Scene choice: the ACTIVITY_INTENT extra, else the trimmed INDEXSENCE file, else "index";
		// a launch with neither loads index.html.
		String sence = intent.getStringExtra("ACTIVITY_INTENT");
		if (sence == null || "".equals(sence)) {
			sence = Tool.readFileToString(base_href + "INDEXSENCE").trim();
		}
		if ("".equals(sence)) {
			sence = "index";
		}
		transdata = intent.getStringExtra("ACTIVITY_TRANSDATA");
		isroot = intent.getBooleanExtra("ACTIVITY_INTENT_ISROOT", false);
		root = mainroot = new FrameLayout(this);
		setContentView(root);
		cdwebview = new CodingoneWebView(this, sence);
		// Only the main scene gets pull-to-refresh; RefreshableView holds it as its second child.
		root.addView(new RefreshableView(this, cdwebview));
		localWebMap.put(sence, cdwebview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CodingoneMain.acxt = this;
	}

	/**
	 * A new view under an existing key replaces the map entry but leaves the older view on screen.
	 */
	private CodingoneWebView addWebView(String sence, String key, FrameLayout.LayoutParams lp) {
		CodingoneWebView view = new CodingoneWebView(this, sence);
		root.addView(view, lp);
		localWebMap.put(key, view);
		return view;
	}

	// 悬浮窗
	public void openWebView(String uuid, String group, String sence, int left, int top, int width, int height) {
		boolean grouped = group != null && !"".equals(group);
		if (grouped && windowGroups.containsKey(group)) {
			// Closes the group's current window first; hideme ignores it if it is already gone.
			hideme(localWebMap.get(windowGroups.get(group)));
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = left;
		lp.topMargin = top;
		addWebView(sence, uuid, lp);
		if (grouped) {
			windowGroups.put(group, uuid);
		}
	}

	/**
	 * Only views directly in root are removed; removing through values() drops every key that maps
	 * to this view.
	 */
	public void hideme(CodingoneWebView view) {
		if (view == null || view.getParent() != root) {
			return;
		}
		root.removeView(view);
		localWebMap.values().remove(view);
	}

	// 侧边菜单 left/right/top/bottom，再次调用则关闭
	public void showMenu(String uuid, String type, String sence, int len) {
		// A second call with an open menu's uuid closes it, so showMenu toggles.
		if (localWebMap.containsKey(uuid)) {
			hideme(localWebMap.get(uuid));
			return;
		}
		int w = FrameLayout.LayoutParams.MATCH_PARENT, h = FrameLayout.LayoutParams.MATCH_PARENT, gravity;
		// left or right gives a full-height strip len pixels wide; any other type, null included,
		// gives a full-width strip len high, at the top only for "top" and otherwise at the
		// bottom.
		if ("left".equals(type) || "right".equals(type)) {
			w = len;
			gravity = "left".equals(type) ? Gravity.LEFT : Gravity.RIGHT;
		} else {
			h = len;
			gravity = "top".equals(type) ? Gravity.TOP : Gravity.BOTTOM;
		}
		addWebView(sence, uuid, new FrameLayout.LayoutParams(w, h, gravity));
	}

	// 布局uuid显示第num个场景，其余隐藏
	public void changeLayout(String uuid, String sence, int num) {
		CodingoneWebView base = localWebMap.get(uuid);
		for (String key : localWebMap.keySet()) {
			// Hides every page of this layout; keys have the form uuid_num, such as tab_0 and
			// tab_1.
			if (key.startsWith(uuid + "_")) {
				localWebMap.get(key).setVisibility(View.GONE);
			}
		}
		CodingoneWebView view = localWebMap.get(uuid + "_" + num);
		// Each page is built once and then reused, so sence only matters the first time a num is
		// shown.
		if (view == null) {
			ViewGroup.LayoutParams lp = base == null ? null : base.getLayoutParams();
			// Copies base's frame parameters so the page takes its place; without a base the page
			// fills root.
			view = addWebView(sence, uuid + "_" + num, lp instanceof FrameLayout.LayoutParams ? new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp) : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		if (base != null) {
			base.setVisibility(View.GONE);
		}
		view.setVisibility(View.VISIBLE);
	}

	// 视图滑动切换到场景sid，dir 1从右边进入，否则从左边
	public void layoutSwipe(CodingoneWebView view, String sid, int dir) {
		ViewGroup parent = (ViewGroup) view.getParent();
		CodingoneWebView next = new CodingoneWebView(this, sid);
		// Inserting before removing keeps the old view's index; the map entries and cdwebview
		// below are then pointed at the new view.
		parent.addView(next, parent.indexOfChild(view), view.getLayoutParams());
		parent.removeView(view);
		for (Map.Entry<String, CodingoneWebView> e : localWebMap.entrySet()) {
			if (e.getValue() == view) {
				e.setValue(next);
			}
		}
		if (cdwebview == view) {
			cdwebview = next;
		}
		// Slides in over 300 ms from one screen width away: from the right for dir 1, from the
		// left otherwise.
		TranslateAnimation anim = new TranslateAnimation(dir == 1 ? DISPLAY_WIDTH : -DISPLAY_WIDTH, 0, 0, 0);
		anim.setDuration(300);
		next.startAnimation(anim);
	}

	public void showShareKit() {
		// The list position picks the share method below; any index past 6 uses the generic share.
		new AlertDialog.Builder(this).setTitle("分享到").setItems(new String[] { "微信好友", "微信朋友圈", "微信收藏", "QQ好友", "QQ空间", "支付宝", "新浪微博", "更多" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CodingoneActionHelper helper = cdwebview.helper;
				switch (which) {
					case 0: helper.sysweixinshare(); break;
					case 1: helper.syspengyouquanshare(); break;
					case 2: helper.sysweixinshoucangshare(); break;
					case 3: helper.sysqqshare(); break;
					case 4: helper.sysqqkongjianshare(); break;
					case 5: helper.syszhifubaoshare(); break;
					case 6: helper.sysweiboshare(); break;
					default: helper.sysbaseshare(); break;
				}
			}
		}).show();
	}

	// 聊天工具条，停靠在底部
	public void showChatKit() {
		// Removing the earlier bar first means repeated calls leave only one bar.
		if (chat_tool_cdwebview != null) {
			root.removeView(chat_tool_cdwebview);
		}
		// 47 units high, which is 141 pixels at density 3.
		chat_tool_cdwebview = addWebView("CDO_CHAT", "CDO_CHAT", new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (47 * DISPLAY_SCALE), Gravity.BOTTOM));
	}

	private void fireImage(String path) {
		// An unreadable file sends an empty string, since readFileToByte then returns no bytes.
		from_cdwebview.exeRawJavaScript("CodingOne.fireImage('" + Base64.encodeToString(Tool.readFileToByte(path), Base64.NO_WRAP) + "')");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || from_cdwebview == null) {
			return;
		}
		// Fixed names: the album copy goes to temppic, and the crop activity writes cutpic.
		String temppic = base_href + "codingone_temppic.jpg", cutpic = base_href + "codingone_cutpic.jpg";
		try {
			switch (requestCode) {
				case 9:// 扫码
					// Base64 text holds no quotes, so the scanned text cannot end the JavaScript
					// string early.
					from_cdwebview.exeRawJavaScript("CodingOne.fireCallback('" + Base64.encodeToString(data.getStringExtra("result").getBytes(), Base64.NO_WRAP) + "')");
					return;
				case 14:// 多图相册
					for (String path : data.getStringArrayListExtra("paths")) {
						fireImage(path);
					}
					return;
				case 13:// 裁剪完成
					fireImage(cutpic);
					return;
				case 12:// 相册
					// Request 12 copies the album picture to temppic and falls through; other
					// unlisted codes skip the switch and use temppic as it is on disk.
					Tool.copyFile(getContentResolver().openInputStream(data.getData()), temppic);
			}
			if (ACTIVITY_RESULT_PHOTO_NEED_CUT == 1) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(temppic)), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cutpic)));
				startActivityForResult(intent, 13);
			} else {
				fireImage(temppic);
			}
		} catch (Exception e) {
			// Failures such as missing result data are printed, and the page gets no call.
			e.printStackTrace();
		}
	}
}
