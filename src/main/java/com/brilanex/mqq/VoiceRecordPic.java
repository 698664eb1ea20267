/*
 * Shows a 0 to 100 horizontal bar over the activity's content while recording: init adds it, setFB
 * sets the level and stop removes it.
 */
package com.brilanex.mqq;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// 录音时显示麦克风音量
public class VoiceRecordPic {
	private Activity activity;
	public ProgressBar level;

	public VoiceRecordPic(Activity act) {
		activity = act;
	}

	public void init() {
		level = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		level.setMax(100);
		activity.addContentView(level, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Does nothing before init; ProgressBar keeps the value within 0 and its max of 100.
	 */
	public void setFB(int fb) {
		if (level != null) {
			level.setProgress(fb);
		}
	}

	public void stop() {
		// Posted to the UI thread, so stop can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (level != null && level.getParent() != null) {
					((ViewGroup) level.getParent()).removeView(level);
				}
			}
		});
	}
}
