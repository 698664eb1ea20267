package com.brilanex.app14;

import static org.robolectric.Shadows.shadowOf;

import com.brilanex.mqq.CodingoneWebView;

import org.junit.Test;

// Example: mvn test -Dtest=StartApp -Dsence=index   starts the app as the launcher does and prints what it shows.
public class StartApp extends AppTest {
	@Test
	public void show() {
		MainActivity act = start(System.getProperty("sence"));
		CodingoneWebView view = main(act);
		System.out.println("page loaded: " + shadowOf(view).getLastLoadedUrl());
		System.out.println("bridge: CodingoneAction = " + bridge(view));
		for (int i = 0; i < act.root.getChildCount(); i++) {
			System.out.println("view on root: " + act.root.getChildAt(i));
		}
		System.out.println("service started: " + shadowOf(act).getNextStartedService());
	}
}
