/*
 * Checks the app shell seen from the page: which page a start loads, sence navigation with
 * hand-over data, WebView control calls, storage kept inside the app folder, dialogs and phone
 * hand-offs. Each test starts its own activity and calls the page bridge on the main view. Most
 * calls are checked by comparing the last script the view ran with the expected text, where
 * strings pass base64-encoded.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brilanex.mqq.CodingoneActionHelper;
import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneWebView;
import com.brilanex.mqq.RefreshableView;
import com.brilanex.mqq.Tool;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import android.telephony.SmsManager;

public class ShellTest extends AppTest {
	@Test
	public void startShowsStartSenceAndService() {
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		// With no saved INDEXSENCE, the bundled asset index.html is loaded.
		assertEquals("file:///android_asset/app/ZIP/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getParent() instanceof RefreshableView);
		// Starting the activity also asks for localService.
		assertEquals(localService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
		assertTrue(Tool.FileExists(CodingoneActivity.base_href));
		// the saved INDEXSENCE, and a page that the app folder holds
		Tool.createDir(CodingoneActivity.base_href + "ZIP");
		Tool.saveFile("<html></html>", CodingoneActivity.base_href + "ZIP/home.html", false);
		Tool.saveFile("home", CodingoneActivity.base_href + "INDEXSENCE", false);
		// Once INDEXSENCE names "home" and ZIP/home.html exists in the app folder, a new start
		// loads that file instead of the asset.
		assertEquals("file://" + CodingoneActivity.base_href + "ZIP/home.html", shadowOf(main(start(null))).getLastLoadedUrl());
		// A named sence is kept in localWebMap under its name.
		assertTrue(start("list").localWebMap.containsKey("list"));
	}

	@Test
	public void openSenceHandsDataToTheNextSence() {
		MainActivity act = start(null);
		CodingoneActionHelper page = bridge(main(act));
		page.openSence("list", 0, 0, "a=1");
		// Flag 0 in the third argument opens the next sence in a new activity and leaves this one
		// running.
		Intent next = started(act);
		assertFalse(act.isFinishing());
		MainActivity list = open(next);
		CodingoneWebView view = list.localWebMap.get("list");
		bridge(view).getTransData("t");
		// The next sence reads the "a=1" handed over, base64-encoded.
		assertEquals("CodingOne.fireMessage('t','" + b64("a=1") + "')", js(view));

		page.openSence("home", 0, 1, "");
		// Third argument 1 saves the sence as INDEXSENCE and finishes the current activity.
		assertEquals("home", Tool.readFileToString(CodingoneActivity.base_href + "INDEXSENCE"));
		assertTrue(act.isFinishing());
		// "INDEX" with 2 restarts from the saved start sence "home", as root and with
		// FLAG_ACTIVITY_CLEAR_TASK.
		page.openSence("INDEX", 2, 0, "");
		next = started(act);
		assertEquals("home", next.getStringExtra("ACTIVITY_INTENT"));
		assertTrue(next.getBooleanExtra("ACTIVITY_INTENT_ISROOT", false));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		MainActivity other = start("list");
		bridge(main(other)).closeSence();
		assertTrue(other.isFinishing());
	}

	@Test
	public void pageAndViewControl() {
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		CodingoneActionHelper page = bridge(view);
		CodingoneWebView.Codingone_SESSION = "s1";
		page.initData();
		// realwidth is the view width divided by DISPLAY_SCALE and truncated; for example a width
		// of 1080 at scale 3.0 gives 360.
		assertEquals("CodingOne.initdataFunBack(" + view.realwidth + "," + view.realheight + ",'s1')", js(view));
		assertEquals((int) (view.getWidth() / CodingoneActivity.DISPLAY_SCALE), view.realwidth);
		assertTrue(view.hasreg);
		page.exejs("go()", "index");
		// The script is sent base64-encoded to the layout named "index" through CodingOne.evaljs.
		assertEquals("CodingOne.evaljs('" + b64("go()") + "')", js(view));
		page.existsLayout("index", "k");
		// Answers 1 for an existing layout and 0 for an unknown one; the last value is 1 in both
		// cases.
		assertEquals("CodingOne.fireMessage('k',1,1)", js(view));
		page.existsLayout("none", "k");
		assertEquals("CodingOne.fireMessage('k',0,1)", js(view));
		page.exeFunction("f(1)");
		// Unlike exejs, exeFunction runs the text as given, without base64.
		assertEquals("f(1)", js(view));
		page.scrollTo(10);
		js(view);
		// Scroll positions come in page units and become pixels times DISPLAY_SCALE, truncated; 10
		// at scale 1.5 gives 15.
		assertEquals((int) (10 * CodingoneActivity.DISPLAY_SCALE), view.getScrollY());
		page.setScrollbar(2);
		// Mode 2 turns off only the vertical scrollbar.
		assertFalse(view.isVerticalScrollBarEnabled());
		assertTrue(view.isHorizontalScrollBarEnabled());
		page.setUserAgent("UA1");
		assertEquals("UA1", view.getSettings().getUserAgentString());
		// No assertion follows; the call only has to return without an exception.
		page.invalidate();
	}

	@Test
	public void localStorage() {
		CodingoneWebView view = main(start(null));
		CodingoneActionHelper page = bridge(view);
		page.set("name", "张三", "", "y");
		// Empty db means the key is stored directly in the app folder; readFile("name") below
		// reads the same file.
		assertEquals("CodingOne.fireMessage('y','" + b64("ok") + "')", js(view));
		page.set("k", "v", "db1", "y");
		// A db name becomes a subfolder with one file per key, here db1/k.
		assertTrue(Tool.FileExists(CodingoneActivity.base_href + "db1/k"));
		page.get("name", "", 0, "g");
		assertEquals("CodingOne.fireMessage('g','" + b64("张三") + "')", js(view));
		// Third argument 1 returns the value and deletes the key's file; 0 keeps it.
		page.get("k", "db1", 1, "g");
		assertEquals("CodingOne.fireMessage('g','" + b64("v") + "')", js(view));
		assertFalse(Tool.FileExists(CodingoneActivity.base_href + "db1/k"));
		page.remove("name", "");
		// A missing file reads as "", not null.
		assertEquals("", page.readFile("name"));

		page.saveFile("a", "f/x.txt", false);
		page.saveFile("b", "f/x.txt", true);
		// The append flag adds to the file: "a" then "b" gives "ab".
		assertEquals("ab", page.readFile("f/x.txt"));
		page.delFile("f/x.txt");
		assertFalse(Tool.FileExists(CodingoneActivity.base_href + "f/x.txt"));
		// paths that leave the app folder are refused
		page.saveFile("x", "../out.txt", false);
		assertFalse(new File(CodingoneActivity.base_href + "../out.txt").exists());
		// Written with Tool directly, outside the app folder, so that the refused read and delete
		// below have a file to act on.
		Tool.saveFile("secret", CodingoneActivity.base_href + "../in.txt", false);
		assertEquals("", page.readFile("../in.txt"));
		page.delFile("../in.txt");
		assertTrue(new File(CodingoneActivity.base_href + "../in.txt").exists());
	}

	@Test
	public void dialogsAndFeedback() {
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		CodingoneActionHelper page = bridge(view);
		page.alert("你好", "好");
		assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		page.confirm("确定？", "是", "否");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button reports "ok" and the negative "no", both base64-encoded through
		// fireCallback.
		assertEquals("CodingOne.fireCallback('" + b64("ok") + "')", js(view));
		page.confirm("确定？", "是", "否");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("CodingOne.fireCallback('" + b64("no") + "')", js(view));
		page.loading(1, "");
		// loading(1, ...) shows the indicator and loading(0, ...) hides it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		page.loading(0, "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		page.toast("已保存", 0);
		js(view);
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		// a page that has loaded takes the loading indicator away
		page.loading(1, "");
		// onPageFinished is called by hand, as the shadow WebView loads no page.
		shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/app/ZIP/index.html");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void phoneHandOffs() {
		MainActivity act = start(null);
		CodingoneActionHelper page = bridge(main(act));
		page.call("not a number");
		// Text that is not a number starts nothing.
		assertNull(started(act));
		page.call("13800138000");
		Intent dial = started(act);
		// ACTION_DIAL only opens the dialer with the number; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
		page.sendMsg("10086", "hello");
		// sendMsg sends through SmsManager at once, whereas openMsg below only opens a composer
		// with an smsto URI and sms_body.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("hello", sms.getText());
		page.openMsg("10086", "hi");
		Intent msg = started(act);
		assertEquals("smsto:10086", msg.getDataString());
		assertEquals("hi", msg.getStringExtra("sms_body"));
		page.openBroswer("http://example.com/");
		assertEquals("http://example.com/", started(act).getDataString());
		page.playVideo("http://example.com/a.mp4");
		assertEquals("video/mp4", started(act).getType());
	}
}
