/*
 * Checks sound playback through the static CodingoneMain.mp3MediaPlayer, voice recording and the
 * chat kit. Robolectric shadows stand in for MediaPlayer and AudioRecord, and microphone() feeds
 * the recorder a sine tone paced close to real time. recordVoice runs against that tone, and
 * stopRecordVoice answers the page with the recording as base64 MP3 and its length in seconds. The
 * chat kit is a second web view on the activity root whose results go to the main view.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.brilanex.mqq.CodingoneActionHelper;
import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneMain;
import com.brilanex.mqq.CodingoneWebView;
import com.brilanex.mqq.Tool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends AppTest {
	static ShadowMediaPlayer player() {
		// The field is read on every call because stopSound sets it to null.
		return shadowOf(CodingoneMain.mp3MediaPlayer);
	}

	@Test
	public void playAndStopSound() {
		// Every source reports a 1000 ms duration and prepares with no delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		CodingoneActionHelper page = bridge(main(start(null)));
		// not in the app folder: the bundled asset
		page.playSound("ZIP/ding.mp3", 1);
		// Second argument 1 makes the sound loop; 0 does not.
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertTrue(CodingoneMain.mp3MediaPlayer.isLooping());
		// ZIP/ding.mp3 is not in the app folder, so the source is not that folder path.
		assertNotEquals(DataSource.toDataSource(CodingoneActivity.base_href + "ZIP/ding.mp3"), player().getDataSource());
		Tool.saveFile("x", CodingoneActivity.base_href + "own.mp3", false);
		page.playSound("own.mp3", 0);
		// own.mp3 exists in the app folder, so it is played from there.
		assertEquals(DataSource.toDataSource(CodingoneActivity.base_href + "own.mp3"), player().getDataSource());
		assertFalse(CodingoneMain.mp3MediaPlayer.isLooping());
		page.playSound("http://127.0.0.1:9/a.mp3", 0);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), player().getDataSource());
		ShadowMediaPlayer last = player();
		page.stopSound();
		assertNull(CodingoneMain.mp3MediaPlayer);
		// The shadow saved before stopSound shows the player was released, not only dropped.
		assertEquals(ShadowMediaPlayer.State.END, last.getState());
	}

	// a microphone that gives a tone, in real time
	static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t = 0;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Writes 16-bit little-endian samples; i + 1 < off + len skips a trailing odd
				// byte. t lives across calls, so the tone runs on without a break, with peaks of
				// 10000 out of 32767.
				for (int i = off; i + 1 < off + len; i += 2, t++) {
					short s = (short) (10000 * Math.sin(t * 0.7));
					buf[i] = (byte) s;
					buf[i + 1] = (byte) (s >> 8);
				}
				try {
					// len bytes hold len/2 samples and the sleep is len/16 ms, so reads arrive at
					// 8 samples per millisecond, 8000 a second.
					Thread.sleep(len / 16);
				} catch (InterruptedException e) {
				}
				// Each read reports the full length as filled.
				return len;
			}
		});
	}

	@Test
	public void recordVoice() throws Exception {
		microphone();
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		bridge(view).recordVoice(1);
		Thread.sleep(2200);
		js(view);
		// At 10000 the tone is loud enough to move the level bar past 20.
		assertTrue(CodingoneMain.mediarecordpic.level.getProgress() > 20);
		bridge(view).stopRecordVoice(0);
		// Stopping takes the level view off the screen.
		assertNull(CodingoneMain.mediarecordpic.level.getParent());
		Matcher m = Pattern.compile("CodingOne.fireRecordVoice\\('(.+)',(\\d+)\\)").matcher(js(view));
		assertTrue(m.matches());
		// whole seconds; the recorder's own start and stop take some of the 2.2 s
		assertTrue(m.group(2), m.group(2).matches("[123]"));
		byte[] mp3 = Base64.decode(m.group(1), Base64.DEFAULT);
		assertTrue(mp3.length > 1000);
		// MPEG audio frame sync
		assertEquals((byte) 0xff, mp3[0]);
		// An MPEG audio frame begins with 11 set bits: 0xff, then the top three bits of the next
		// byte.
		assertEquals(0xe0, mp3[1] & 0xe0);
		String last = js(view);
		bridge(view).recordVoice(0);
		bridge(view).stopRecordVoice(-1);
		// The script is unchanged, so stopRecordVoice(-1) delivers nothing for the recording it
		// stops.
		assertEquals(last, js(view));
	}

	@Test
	public void chatKit() throws Exception {
		microphone();
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		bridge(view).openChatKit(1, 0);
		CodingoneWebView kit = act.localWebMap.get("CDO_CHAT");
		assertEquals("file:///android_asset/app/ZIP/CDO_CHAT.html", shadowOf(kit).getLastLoadedUrl());
		// The kit loads the bundled CDO_CHAT page at the bottom of the screen and is kept in
		// localWebMap under "CDO_CHAT".
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) kit.getLayoutParams()).gravity);
		bridge(kit).openKeybord();
		assertTrue(shadowOf((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		bridge(kit).closeKeybord();
		bridge(kit).sendChatRes("你好", "");
		String res = js(view);
		// The result goes to the main view, not to the kit, as JSON with typ "text".
		assertTrue(res, res.startsWith("CodingOne.fireChatRes({") && res.contains("\"data\":\"你好\"") && res.contains("\"typ\":\"text\""));
		// With a second argument of 0, the kit stays on the root after a message.
		assertEquals(act.root, kit.getParent());
		// once: the kit goes after one message
		bridge(view).openChatKit(2, 1);
		kit = act.chat_tool_cdwebview;
		bridge(kit).recordVoice(0);
		Thread.sleep(300);
		bridge(kit).stopRecordVoice(1);
		// A voice result is written as a single-quoted object literal, not as JSON like the text
		// result.
		assertTrue(js(view).startsWith("CodingOne.fireChatRes({typ:'voice','data':'"));
		assertNull(kit.getParent());
		bridge(view).openChatKit(1, 1);
		kit = act.chat_tool_cdwebview;
		bridge(kit).removeChatKit();
		js(view);
		assertNull(kit.getParent());
		// removeChatKit detaches the kit and also drops its localWebMap entry.
		assertFalse(act.localWebMap.containsKey("CDO_CHAT"));
	}
}
