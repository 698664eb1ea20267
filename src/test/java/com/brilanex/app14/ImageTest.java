/*
 * Tests the image and QR round trips: the bridge opens a source dialog or activity, the test
 * answers it, and the page must receive the expected fireImage or fireCallback script. Cases cover
 * an album pick, a camera shot followed by cropping, a cancelled pick, a multi-image album limited
 * to two choices, and a QR code drawn into a camera preview frame.
 */
package com.brilanex.app14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.brilanex.mqq.CaptureActivity;
import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneWebView;
import com.brilanex.mqq.Tool;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.photo.activity.AlbumActivity;
import com.king.photo.util.PublicWay;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageTest extends AppTest {
	// the device's media scanner, which Android asks about a camera's file:// output
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call with its argument as a file URI under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	static Intent pick(MainActivity act, int button) {
		// Presses a button on the newest dialog and returns, without consuming, the activity it
		// started for a result; positive leads to the album and negative to the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(act).peekNextStartedActivityForResult().intent;
	}

	static void answer(MainActivity act, Intent data) {
		// Consumes the oldest pending request and answers it with RESULT_OK, so onActivityResult
		// sees that request's code.
		ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
		shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void getImageFromAlbumOrCameraWithCut() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		File pic = new File(act.getCacheDir(), "a.jpg");
		Tool.saveFile("album picture", pic.getPath(), false);
		// getImage(0) ends with no crop step, while getImage(1) below adds one.
		bridge(view).getImage(0);
		assertEquals(Intent.ACTION_PICK, pick(act, DialogInterface.BUTTON_POSITIVE).getAction());
		answer(act, new Intent().setData(Uri.fromFile(pic)));
		// The album file is copied to temppic and comes back as Base64 of its text.
		assertEquals("CodingOne.fireImage('" + b64("album picture") + "')", js(view));
		// the camera, then the cut step
		bridge(view).getImage(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(act, DialogInterface.BUTTON_NEGATIVE).getAction());
		// No camera app runs in the test, so temppic is written before answering with no data.
		Tool.saveFile("photo", CodingoneActivity.base_href + "codingone_temppic.jpg", false);
		answer(act, null);
		// With cutting on, the camera result starts the crop activity instead of reaching the
		// page.
		Intent cut = shadowOf(act).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cut.getAction());
		// The test writes the crop output itself, and its answer arrives as request 13.
		Tool.saveFile("cut photo", CodingoneActivity.base_href + "codingone_cutpic.jpg", false);
		answer(act, null);
		assertEquals("CodingOne.fireImage('" + b64("cut photo") + "')", js(view));
		// cancelled: nothing comes back
		bridge(view).exeFunction("x");
		bridge(view).getImage(0);
		pick(act, DialogInterface.BUTTON_POSITIVE);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("x", js(view));
	}

	@Test
	public void getImagesFromTheAlbum() {
		// Four files, one not an image, so the album should list three.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		for (String name : new String[] { "1.jpg", "2.png", "3.jpg", "note.txt" }) {
			Tool.saveFile(name, new File(dcim, name).getPath(), false);
		}
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		bridge(view).getImages(2, "#000000", "#ffffff");
		Intent album = pick(act, DialogInterface.BUTTON_POSITIVE);
		AlbumActivity albumAct = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
		assertEquals(3, albumAct.list.getCount());
		for (int i = 0; i < 3; i++) {
			// Clicking all three with a limit of 2 checks only two and shows the limit toast.
			shadowOf(albumAct.list).performItemClick(i);
		}
		assertEquals(2, albumAct.list.getCheckedItemCount());
		assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
		((android.widget.LinearLayout) albumAct.list.getParent()).getChildAt(0).performClick();
		// The result holds the two chosen paths, and each is sent as its own fireImage call.
		Intent chosen = shadowOf(albumAct).getResultIntent();
		assertEquals(2, chosen.getStringArrayListExtra("paths").size());
		answer(act, chosen);
		// Each file's content is its own name, so the last script must carry the second path's
		// file name.
		String last = new File(chosen.getStringArrayListExtra("paths").get(1)).getName();
		assertEquals("CodingOne.fireImage('" + b64(last) + "')", js(view));
		assertEquals(2, PublicWay.num);
	}

	@Test
	public void scanQRCode() throws Exception {
		MainActivity act = start(null);
		CodingoneWebView view = main(act);
		bridge(view).scanQRCode();
		Intent scan = shadowOf(act).peekNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		Camera.Size size = capture.camera.getParameters().getPreviewSize();
		// A blank frame sized width*height*3/2, which is 460800 bytes for 640x480, holds no code,
		// so the activity must keep running.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(capture.camera).invokePreviewCallback(frame);
		assertTrue(!capture.isFinishing());
		// The code is drawn as a height-by-height square in the luminance plane, black for set
		// modules and white elsewhere, with the rest of each row white.
		BitMatrix qr = new QRCodeWriter().encode("扫码结果 abc", BarcodeFormat.QR_CODE, size.height, size.height, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < size.height && qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(capture.camera).invokePreviewCallback(frame);
		// The non-ASCII text checks that the result survives both the intent and the Base64 step.
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		answer(act, shadowOf(capture).getResultIntent());
		assertEquals("CodingOne.fireCallback('" + b64("扫码结果 abc") + "')", js(view));
		// back cancels
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// Back with no result set gives RESULT_CANCELED and no data, which onActivityResult
		// ignores.
		capture.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertNull(shadowOf(capture).getResultIntent());
	}
}
