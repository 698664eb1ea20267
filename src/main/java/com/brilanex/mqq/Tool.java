/*
 * Static file, network and UI helpers. Reads take a local path or any path starting with "http",
 * load the whole content into memory and report failure as "" or an empty array instead of
 * throwing. One ProgressDialog is shared, so showing a loading dialog first dismisses the previous
 * one.
 */
package com.brilanex.mqq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Tool {
	private static ProgressDialog loading = null;

	// 读取文件或http地址的内容，失败时为""
	public static String readFileToString(String path) {
		try {
			return new String(read(path), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] readFileToByte(String path) {
		try {
			return read(path);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static byte[] read(String path) throws Exception {
		InputStream in;
		if (path.startsWith("http")) {
			URLConnection conn = new URL(path).openConnection();
			// Waits up to 6 s to connect and 20 s for each read.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(20000);
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] buf = new byte[4096];
			int n;
			// Copies in 4 KB chunks until the end of input; both streams are closed even when
			// copying fails.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static void saveFile(String content, String path, boolean append) {
		try {
			OutputStream out = new FileOutputStream(path, append);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(InputStream in, String path) throws Exception {
		// Overwrites path, and the caller's stream is closed when copying ends.
		copy(in, new FileOutputStream(path));
	}

	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	public static void createDirWithFileName(String path) {
		// Creates only the directories above a file path.
		new File(path).getParentFile().mkdirs();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static boolean FileExists(String path) {
		return new File(path).exists();
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	public static void showloading(Activity act) {
		hideloading(act);
		loading = ProgressDialog.show(act, null, "加载中…");
	}

	public static void hideloading(Activity act) {
		try {
			if (loading != null) {
				loading.dismiss();
			}
		} catch (Exception e) {
			// 所属Activity已关闭
		}
		// The field is cleared even when dismiss fails.
		loading = null;
	}
}
