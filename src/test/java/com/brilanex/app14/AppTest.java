/*
 * Base for Robolectric tests that launch MainActivity with a launcher intent and call the
 * JavaScript bridge directly as a page would. Each test starts with mounted external storage and a
 * cleared CodingoneMain.filePath, and localService's addresses point at port 9 on the loopback
 * address. The helpers reach the bridge object, read the last script a page ran, encode Base64 as
 * the app does, register installed packages and read started activities.
 */
package com.brilanex.app14;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.brilanex.mqq.CodingoneActionHelper;
import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneMain;
import com.brilanex.mqq.CodingoneWebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

// Starts the app as the launcher does and drives the bridge as a page would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void fresh() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CodingoneMain.filePath = null;
		// the service's timer must reach no named host
		localService.osspath = "http://127.0.0.1:9";
		localService.webpath = "http://127.0.0.1:9/getpushmsg.html";
	}

	static MainActivity start(String sence) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (sence != null) {
			intent.putExtra("ACTIVITY_INTENT", sence);
		}
		return open(intent);
	}

	static MainActivity open(Intent intent) {
		// setup() runs create, start and resume, so the activity's statics are filled when this
		// returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static CodingoneWebView main(CodingoneActivity act) {
		return act.cdwebview;
	}

	static CodingoneActionHelper bridge(CodingoneWebView view) {
		return (CodingoneActionHelper) shadowOf(view).getJavascriptInterface("CodingoneAction");
	}

	// the last JavaScript that the app ran in the page
	static String js(CodingoneWebView view) {
		// Runs posted tasks first, because exeRawJavaScript posts the script instead of running it
		// at once.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	static String b64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Makes a package lookup for pkg find it installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static Intent started(CodingoneActivity act) {
		return shadowOf(act).getNextStartedActivity();
	}
}
