/*
 * Runs the app's push polling, update download and location bridge against a local HTTP server on
 * the loopback address. The server answers each path with the bytes stored in pages, or 404 when
 * none, and it remembers the query of the latest request. Before each test, serve points
 * localService's static osspath and webpath at that server, starts the activity and builds the
 * service from the intent the activity queued. The tests then run a fresh PollTimerTask by hand
 * instead of waiting for a timer, and read the posted notifications through the shadow
 * NotificationManager.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brilanex.mqq.CodingoneActionHelper;
import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneMain;
import com.brilanex.mqq.CodingoneWebView;
import com.brilanex.mqq.Tool;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {
	HttpServer server;
	/**
	 * Path to response body; a path with no entry gets 404, and a length of -1 tells HttpServer to
	 * send no body at all.
	 */
	Map<String, byte[]> pages = new HashMap<String, byte[]>();
	/**
	 * Raw query of the most recent request, 404s included, or null when that request had none;
	 * each request overwrites it.
	 */
	String lastQuery;
	MainActivity act;
	localService service;
	NotificationManager nm;
	ShadowNotificationManager notes;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, so url() and proxy() must read the real port
		// back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = pages.get(ex.getRequestURI().getPath());
			lastQuery = ex.getRequestURI().getQuery();
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		// Both statics are set before the activity starts, so the service built from its intent
		// already polls the local server.
		localService.osspath = url("");
		localService.webpath = url("/getpushmsg.html");
		act = start(null);
		// getNextStartedService takes the intent off the activity's queue, and the service is
		// created from it here by hand.
		service = Robolectric.buildService(localService.class, shadowOf(act).getNextStartedService()).create().get();
		nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		notes = shadowOf(nm);
	}

	@After
	public void stop() {
		// These properties are JVM-wide, so they are cleared here; otherwise a later test would
		// keep sending requests to the port of a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// the fixed hosts reach the local server only
	void proxy() {
		// The handler matches on the path alone, so requests to hosts fixed in the app are
		// answered from pages under their bare paths, such as "/getappversion.html".
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	void page(String path, String body) {
		pages.put(path, body.getBytes());
	}

	static String text(Notification n) {
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void pushShowsEachMessageOnceAndOpensItsSence() throws Exception {
		page("/push/14.txt", "3");
		// Two messages with ids 7 and 8; only the first carries transdata.
		page("/getpushmsg.html", "[{id:'7',txt:'新消息',senceid:'news',transdata:'n=1'},{id:'8',txt:'再一条',senceid:'more'}]");
		service.new PollTimerTask().run();
		// The notification id is the message id, so message 7 is found under 7.
		Notification n = notes.getNotification(7);
		assertEquals("新消息", text(n));
		// The body served at /push/14.txt ends up in the push_TIME file.
		assertEquals("3", Tool.readFileToString(CodingoneMain.filePath + "/push_TIME"));
		// Opening the notification's content intent gives a MainActivity that holds the message's
		// senceid in localWebMap and receives its transdata.
		MainActivity news = open(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(news.localWebMap.containsKey("news"));
		assertEquals("n=1", news.transdata);
		nm.cancelAll();
		service.new PollTimerTask().run();
		// After the first notifications are cancelled, the same served list posts nothing on the
		// next poll.
		assertEquals(0, notes.size());
		// a stopped service polls no more
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Threads that exist after this create but not in before are the ones the new service
		// started.
		ServiceController<localService> again = Robolectric.buildService(localService.class).create();
		Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		again.destroy();
		for (Thread t : timers) {
			t.join(2000);
			assertFalse(t.isAlive());
		}
		// Checked after the loop, so an empty set would fail here rather than pass the loop
		// without checking anything.
		assertFalse(timers.isEmpty());
		// the user's own push, with the saved session and language
		CodingoneActionHelper page = bridge(main(act));
		page.setPushUrl(url("/user"));
		// The query below carries this language as lang=2 and the saved session "abc" under two
		// names.
		page.changeLanguage(2);
		page.saveFile("abc", "SESSION", false);
		page("/user", "{index:9,msg:'你的消息',senceid:'me'}");
		service.new PollTimerTask().run();
		assertEquals("你的消息", text(notes.getNotification(9)));
		// The query string is compared exactly, so the parameter order lang, appid,
		// yyuc_sessionid, sessionid is fixed.
		assertEquals("lang=2&appid=14&yyuc_sessionid=abc&sessionid=abc", lastQuery);
		nm.cancelAll();
		page.saveFile("0@abc", "SESSION", false);
		page.setPullUrl(url("/user"));
		service.new PollTimerTask().run();
		assertEquals(0, notes.size());
	}

	@Test
	public void versionAndUpdate() throws Exception {
		CodingoneWebView view = main(act);
		CodingoneActionHelper page = bridge(view);
		page.getVersionName("v");
		assertEquals("CodingOne.fireMessage('v','" + b64("14@1.0") + "')", js(view));
		proxy();
		page("/getappversion.html", "1.1");
		page.checkUpdate("c");
		// A served version of 1.1, newer than the installed 1.0, answers 1; an equal version
		// answers 0.
		assertEquals("CodingOne.fireMessage('c',1,1)", js(view));
		page("/getappversion.html", "1.0");
		page.checkUpdate("c");
		assertEquals("CodingOne.fireMessage('c',0,1)", js(view));
		// the device reads the download's package and signer; this app is signed by "ours"
		PackageManager pm = act.getPackageManager();
		// The installed app's signer is "0a01"; download() gives the archive a different or the
		// same signer.
		shadowOf(pm).getInternalMutablePackageInfo(act.getPackageName()).signatures = new Signature[] { new Signature("0a01") };
		pages.put("/dl/app/0/14.apk", new byte[50000]);
		File apk = new File(CodingoneActivity.base_href + "update.apk");
		// With signer "0b02" the download ends as "下载失败。" and the file is deleted.
		assertEquals("下载失败。", download(pm, apk, "0b02"));
		assertFalse(apk.exists());
		assertEquals("点击安装", download(pm, apk, "0a01"));
		assertEquals(50000, apk.length());
		// 1985100205 is the notification id the update download uses, both while downloading and
		// for the install step.
		Intent install = shadowOf(notes.getNotification(1985100205).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
	}

	/**
	 * Sets what the package manager reports for the downloaded file, then calls toUpdate and runs
	 * one poll. It then waits for the text to move past "已下载": up to 100 rounds of 50 ms, about 5
	 * s, each idling the main looper. It returns the notification's final text.
	 */
	String download(PackageManager pm, File apk, String signer) throws Exception {
		PackageInfo archive = new PackageInfo();
		archive.packageName = act.getPackageName();
		archive.signatures = new Signature[] { new Signature(signer) };
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
		bridge(main(act)).toUpdate();
		service.new PollTimerTask().run();
		assertTrue(text(notes.getNotification(1985100205)).startsWith("已下载"));
		for (int i = 0; i < 100 && text(notes.getNotification(1985100205)).startsWith("已下载"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(notes.getNotification(1985100205));
	}

	@Test
	public void locationAndNavigation() {
		CodingoneWebView view = main(act);
		CodingoneActionHelper page = bridge(view);
		// LBSInfo is static, so it is cleared; otherwise an earlier test's place could answer at
		// once.
		CodingoneActionHelper.LBSInfo = null;
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		page.requestLBS();
		// With no location known yet, requestLBS runs no script until a fix arrives.
		assertNull(js(view));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.5);
		here.setLongitude(114.25);
		shadowOf(lm).simulateLocation(here);
		// Only the length and the latitude part are checked, so the order of the two keys is left
		// open.
		assertEquals("CodingOne.trigger('cdo_lbs',{\"latitude\":\"30.5\",\"longitude\":\"114.25\"})".length(), js(view).length());
		assertTrue(js(view).contains("\"latitude\":\"30.5\""));
		page.stopLBS();
		assertNull(CodingoneActionHelper.gpsManager);
		// a last known place answers at once
		CodingoneActionHelper.LBSInfo = null;
		here.setLatitude(31.0);
		// A last known GPS location makes the next requestLBS answer without waiting for a fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		page.requestLBS();
		assertTrue(js(view).contains("\"latitude\":\"31.0\""));

		String trip = "{startlat:'30',startlng:'114',startname:'A',destlat:'31',destlng:'115',destname:'B'}";
		page.startNavigation(trip, "driving");
		js(view);
		// With neither map package installed, the page gets only this toast.
		assertEquals("请先安装百度或高德地图APP", ShadowToast.getTextOfLatestToast());
		install("com.autonavi.minimap");
		page.startNavigation(trip, "driving");
		Intent amap = started(act);
		assertTrue(amap.getDataString().startsWith("androidamap://route?"));
		// The "driving" mode is sent as t=2 in the route URI.
		assertTrue(amap.getDataString().contains("&t=2&"));
		install("com.baidu.BaiduMap");
		page.startNavigation(trip, "walking");
		// Now that both map packages are installed, the intent goes to com.baidu.BaiduMap.
		Intent baidu = started(act);
		assertEquals("com.baidu.BaiduMap", baidu.getPackage());
		// The destination latitude '31' is formatted with two decimals as 31.00.
		assertTrue(baidu.getDataString().contains("destination=latlng:31.00"));
		assertFalse(baidu.getDataString().contains("latlng:31,115"));
	}
}
