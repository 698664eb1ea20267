/*
 * Wraps a scene's web view under a hidden header 60 units high and watches touches. Dragging down
 * while the page is at its top shows the header, and releasing after at least the header's height
 * fires the page's cdo_refresh event. The header then stays up until finishRefreshing hides it.
 */
package com.brilanex.mqq;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// 下拉刷新：第一个子视图是提示头，第二个是页面
public class RefreshableView extends LinearLayout {
	private TextView header;
	private float downY;

	public RefreshableView(Context context, CodingoneWebView view) {
		super(context);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		addView(header, LayoutParams.MATCH_PARENT, headerHeight());
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private int headerHeight() {
		return (int) (60 * CodingoneActivity.DISPLAY_SCALE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		CodingoneWebView view = (CodingoneWebView) getChildAt(1);
		// Raw distance from the last press; on ACTION_DOWN itself this still uses the previous
		// press and is ignored.
		float dist = ev.getRawY() - downY;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !view.preventDrag && view.getScrollY() == 0 && dist > 0) {
			header.setVisibility(VISIBLE);
			header.setText(dist >= headerHeight() ? "释放立即刷新" : "下拉刷新");
		} else if (ev.getAction() == MotionEvent.ACTION_UP && header.getVisibility() == VISIBLE) {
			if (dist >= headerHeight()) {
				header.setText("正在刷新…");
				view.exeRawJavaScript("CodingOne.trigger('cdo_refresh',{})");
			} else {
				header.setVisibility(GONE);
			}
		}
		// Touches always reach the web view too, so the page keeps its own handling during a pull.
		return super.dispatchTouchEvent(ev);
	}

	public void finishRefreshing() {
		post(new Runnable() {
			@Override
			public void run() {
				header.setVisibility(View.GONE);
			}
		});
	}
}
