/*
 * Tests where the bridge places extra web views: windows sized and aligned from a page's option
 * string, grouped windows replacing one another, edge menus that toggle, tab layouts that keep one
 * view per page, swiping to a new scene from the right side, and pull-to-refresh with its
 * short-pull and disabled cases.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneWebView;
import com.brilanex.mqq.RefreshableView;

import org.junit.Test;

public class LayoutTest extends AppTest {
	/**
	 * Window options: width in px, where a negative value means screen width minus it, height 50%
	 * of the screen, and offsets of 10 px across and 10% down from the named edges.
	 */
	static String window(String w, String x, String y) {
		return "{actionopen:'win',widthunit:'px',openwidth:" + w + ",heightunit:'%',openheight:50,xalignpos:'" + x + "',xalignunit:'px',xalignnum:10,yalignpos:'" + y + "',yalignunit:'%',yalignnum:10}";
	}

	static FrameLayout.LayoutParams lp(View v) {
		return (FrameLayout.LayoutParams) v.getLayoutParams();
	}

	@Test
	public void windowsOpenWhereThePageAsks() {
		MainActivity act = start(null);
		CodingoneWebView main = main(act);
		float s = CodingoneActivity.DISPLAY_SCALE;
		int W = CodingoneActivity.DISPLAY_WIDTH, H = CodingoneActivity.DISPLAY_HEIGHT;
		bridge(main).openWindow("w1", window("100", "left", "top"), "");
		CodingoneWebView win = act.localWebMap.get("w1");
		assertEquals("file:///android_asset/app/ZIP/win.html", shadowOf(win).getLastLoadedUrl());
		// Px values are scaled by density and percentages are taken of the screen height; at
		// density 2, 100 px is 200 pixels.
		assertEquals((int) (100 * s), lp(win).width);
		assertEquals(H / 2, lp(win).height);
		assertEquals((int) (10 * s), lp(win).leftMargin);
		assertEquals(H / 10, lp(win).topMargin);
		// right and bottom: the window ends the margin before the screen's edge
		bridge(main).openWindow("w2", window("-20", "right", "bottom"), "");
		CodingoneWebView w2 = act.localWebMap.get("w2");
		// A width of -20 gives W minus 20 units, so 1080 at density 3 gives 1020.
		assertEquals(W - (int) (20 * s), lp(w2).width);
		// Right alignment leaves the 10-unit margin between the window's right edge and the
		// screen's.
		assertEquals(W - lp(w2).width - (int) (10 * s), lp(w2).leftMargin);
		// Bottom alignment: with H 1920, top = 1920 - 960 - 192 = 768.
		assertEquals(H - H / 2 - H / 10, lp(w2).topMargin);
		bridge(main).openWindow("w3", window("100", "center", "center"), "");
		// Centering splits the free width evenly on both sides.
		assertEquals((W - (int) (100 * s)) / 2, lp(act.localWebMap.get("w3")).leftMargin);

		bridge(main).existsLayout("w1", "k");
		// The second argument is 1 while the layout exists and 0 once it is hidden.
		assertEquals("CodingOne.fireMessage('k',1,1)", js(main));
		bridge(win).hideme();
		assertNull(win.getParent());
		bridge(main).existsLayout("w1", "k");
		assertEquals("CodingOne.fireMessage('k',0,1)", js(main));
		// a window opened in a group takes the place of the group's open one
		bridge(main).openWindow("g1", window("100", "left", "top"), "grp");
		CodingoneWebView g1 = act.localWebMap.get("g1");
		bridge(main).openWindow("g2", window("100", "left", "top"), "grp");
		// Opening g2 in group grp removes g1 from the screen and from the map.
		assertNull(g1.getParent());
		assertFalse(act.localWebMap.containsKey("g1"));
		assertSame(act.root, act.localWebMap.get("g2").getParent());
	}

	@Test
	public void menusOpenAtTheirEdgeAndClose() {
		MainActivity act = start(null);
		bridge(main(act)).showMenu("m", "right", "menu", 200);
		CodingoneWebView menu = act.localWebMap.get("m");
		// The bridge scales len by density before the menu is placed.
		assertEquals((int) (200 * CodingoneActivity.DISPLAY_SCALE), lp(menu).width);
		assertEquals(Gravity.RIGHT, lp(menu).gravity);
		bridge(main(act)).showMenu("t", "top", "menu", 50);
		assertEquals((int) (50 * CodingoneActivity.DISPLAY_SCALE), lp(act.localWebMap.get("t")).height);
		// The same uuid again closes the menu.
		bridge(main(act)).showMenu("m", "right", "menu", 200);
		assertNull(menu.getParent());
		assertFalse(act.localWebMap.containsKey("m"));
	}

	@Test
	public void changeLayoutKeepsEachLayoutsView() {
		MainActivity act = start(null);
		bridge(main(act)).changeLayout("tab", "a", 0);
		CodingoneWebView a = act.localWebMap.get("tab_0");
		bridge(main(act)).changeLayout("tab", "b", 1);
		CodingoneWebView b = act.localWebMap.get("tab_1");
		// Each num loads its own scene the first time it is shown.
		assertEquals("file:///android_asset/app/ZIP/b.html", shadowOf(b).getLastLoadedUrl());
		assertEquals(View.GONE, a.getVisibility());
		bridge(main(act)).changeLayout("tab", "a", 0);
		// Going back to page 0 reuses the same view instead of loading a.html again.
		assertSame(a, act.localWebMap.get("tab_0"));
		assertEquals(View.VISIBLE, a.getVisibility());
		assertEquals(View.GONE, b.getVisibility());
	}

	@Test
	public void layoutSwipeSlidesInTheNextSence() {
		MainActivity act = start(null);
		// After the first swipe the new view is cdwebview, so the second swipe replaces that view
		// in turn.
		for (int dir : new int[] { 1, 0 }) {
			CodingoneWebView old = main(act);
			bridge(old).layoutSwipe("next" + dir, dir);
			// The new view takes over the index key, which held the old main view.
			CodingoneWebView next = act.localWebMap.get("index");
			assertNotEquals(old, next);
			assertNull(old.getParent());
			assertEquals("file:///android_asset/app/ZIP/next" + dir + ".html", shadowOf(next).getLastLoadedUrl());
			Transformation t = new Transformation();
			// At time 0 the x translation is the start offset: positive from the right for dir 1,
			// negative from the left otherwise.
			next.getAnimation().initialize(1, 1, 1, 1);
			next.getAnimation().getTransformation(0, t);
			float[] m = new float[9];
			t.getMatrix().getValues(m);
			assertEquals(dir == 1, m[2] > 0);
		}
	}

	static void pull(RefreshableView rv, float dy) {
		long now = SystemClock.uptimeMillis();
		// A press, a move down by dy and a release at the same spot.
		rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
	}

	@Test
	public void pullToRefresh() {
		CodingoneWebView view = main(start(null));
		RefreshableView rv = (RefreshableView) view.getParent();
		View header = rv.getChildAt(0);
		// 10 pixels is below the 60-unit header, so release hides the header and runs no script.
		pull(rv, 10);
		assertEquals(View.GONE, header.getVisibility());
		assertNull(js(view));
		// 100 units passes the threshold, so release fires cdo_refresh and leaves the header
		// showing.
		pull(rv, 100 * CodingoneActivity.DISPLAY_SCALE);
		assertEquals("CodingOne.trigger('cdo_refresh',{})", js(view));
		assertEquals(View.VISIBLE, header.getVisibility());
		// The header change from refreshOK shows only after the main looper runs, which js does.
		bridge(view).refreshOK();
		js(view);
		assertEquals(View.GONE, header.getVisibility());
		// After preventDarg a full pull runs no refresh script, so the last script stays x.
		bridge(view).preventDarg();
		bridge(view).exeFunction("x");
		pull(rv, 100 * CodingoneActivity.DISPLAY_SCALE);
		assertEquals("x", js(view));
		assertTrue(view.preventDrag);
	}
}
