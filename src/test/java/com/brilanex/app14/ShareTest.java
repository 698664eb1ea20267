/*
 * Drives the page's share bridge and checks what the app starts for each target. share() opens a
 * dialog titled "分享到" with eight items and writes share.png into the app folder. A test picks an
 * item by index: 0 to 2 go to com.tencent.mm, 3 and 4 to com.tencent.mobileqq, 5 to
 * com.eg.android.AlipayGphone, 6 to com.sina.weibo and 7 ("更多") to the system chooser. A non-empty
 * url shares a web page; an empty url shares share.png as a picture.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.brilanex.mqq.CodingoneActionHelper;
import com.brilanex.mqq.CodingoneActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {
	/**
	 * Replaced on each share() call, so baseshare in systemChooser runs on the activity from the
	 * last share().
	 */
	MainActivity act;

	// the page shares; the user picks item of the share kit; what the app started
	Intent share(String url, int item) {
		act = start(null);
		bridge(main(act)).share("标题", "内容", url, "");
		// The bitmap to share is static, set by share before the dialog appears.
		assertNotNull(CodingoneActionHelper.sharebmp);
		ListView kit = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(kit).performItemClick(item);
		// The main looper is idled so the picked item's work has run before started(act) reads
		// what was launched; the tests expect null when nothing was.
		shadowOf(Looper.getMainLooper()).idle();
		return started(act);
	}

	@Test
	public void shareKitListsTheTargets() {
		act = start(null);
		bridge(main(act)).share("t", "c", "", "");
		ShadowAlertDialog kit = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("分享到", kit.getTitle());
		// Eight targets, with "更多" (the system chooser) last at index 7.
		assertEquals(8, kit.getItems().length);
		assertEquals("更多", kit.getItems()[7]);
		assertTrue(new File(CodingoneActivity.base_href + "share.png").length() > 0);
	}

	@Test
	public void weChat() {
		// Without com.tencent.mm installed, item 0 starts nothing and shows a toast.
		assertNull(share("http://a.example/p", 0));
		assertEquals("没有安装微信客户端!", ShadowToast.getTextOfLatestToast());
		install("com.tencent.mm");
		Intent web = share("http://a.example/p", 1);
		assertEquals("com.tencent.mm", web.getPackage());
		assertEquals("http://a.example/p", web.getStringExtra("url"));
		assertEquals("标题", web.getStringExtra("title"));
		assertEquals("内容", web.getStringExtra("description"));
		// Item 1 sends scene 1 and item 2 sends scene 2.
		assertEquals(1, web.getIntExtra("scene", -1));
		Intent pic = share("", 2);
		assertEquals(CodingoneActivity.base_href + "share.png", pic.getStringExtra("imagePath"));
		// A picture share sends share.png's path plus thumbnail bytes.
		assertNotNull(pic.getByteArrayExtra("thumbData"));
		assertEquals(2, pic.getIntExtra("scene", -1));
	}

	@Test
	public void qq() {
		assertNull(share("http://a.example/p", 3));
		// Without com.tencent.mobileqq installed, the toast starts with "分享失败".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
		install("com.tencent.mobileqq");
		Intent qq = share("http://a.example/p", 3);
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertEquals("http://a.example/p", qq.getStringExtra("targetUrl"));
		assertEquals(1, qq.getIntExtra("req_type", 0));
		Intent qzone = share("", 4);
		assertTrue(qzone.getBooleanExtra("qzone", false));
		// A link to QQ uses req_type 1; the picture to item 4 uses req_type 5, the qzone flag and
		// a list of image paths.
		assertEquals(5, qzone.getIntExtra("req_type", 0));
		assertEquals(CodingoneActivity.base_href + "share.png", qzone.getStringArrayListExtra("imageUrl").get(0));
	}

	@Test
	public void alipay() {
		install("com.eg.android.AlipayGphone");
		Intent web = share("http://a.example/p", 5);
		assertEquals("com.eg.android.AlipayGphone", web.getPackage());
		assertEquals("http://a.example/p", web.getStringExtra("url"));
		assertEquals("标题", web.getStringExtra("title"));
		assertEquals(CodingoneActivity.base_href + "share.png", share("", 5).getStringExtra("imagePath"));
	}

	@Test
	public void weibo() {
		assertNull(share("http://a.example/p", 6));
		assertEquals("没有安装微博客户端!", ShadowToast.getTextOfLatestToast());
		install("com.sina.weibo");
		Intent web = share("http://a.example/p", 6);
		assertEquals("com.sina.weibo", web.getPackage());
		assertEquals("http://a.example/p", web.getStringExtra("url"));
		assertEquals("内容", web.getStringExtra("description"));
		// With an empty url the share carries the picture as bytes in "imageData".
		assertNotNull(share("", 6).getByteArrayExtra("imageData"));
	}

	@Test
	public void systemChooser() {
		Intent chooser = share("", 7);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser's ACTION_SEND carries the content, not the title, as EXTRA_TEXT and
		// share.png as a file URI stream.
		assertEquals("内容", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(CodingoneActivity.base_href + "share.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// baseshare opens the chooser directly without the dialog, and it does send the title, as
		// EXTRA_SUBJECT.
		bridge(main(act)).baseshare("t2", "c2", "");
		send = started(act).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("c2", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("t2", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
