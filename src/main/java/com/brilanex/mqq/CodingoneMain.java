/*
 * Holds app-wide state as statics: the app id and name, SDK keys, the storage folder, shared media
 * player and recorder objects, the current activity, a cached thread pool and the update flag.
 * getFilePath builds and caches the storage folder on its first call. Callers therefore set app_id
 * first, and later calls reuse that path.
 */
package com.brilanex.mqq;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.Toast;

import com.kubility.demo.MP3Recorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CodingoneMain{
	public static final String TAG = "CodingoneMain";
	
	public static int viewId = 1;
	public static String transPam = "ok";

	/**
	 * A cached pool reuses idle threads and creates new ones when all are busy.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();  
	public static Activity getActivity()
	{
		// Logs and still returns null when no activity has been stored.
		if (acxt == null) {
			LOG.e(TAG, "Activity为空");
		}
		return acxt;
	}
	
	public static CodingoneMain getMainCodingone(){
		// Created on the first call and returned on every later one.
		if (fCodingone == null) {
			fCodingone = new CodingoneMain();
		}
		return fCodingone;
	}
	public static ExecutorService getThreadPool(){
		return threadPool;
	}
	public static String QQAPPID;
	public static String WEIBOAPP_KEY = null;
	public static String WEIXINAPPID = null;
	public static String ALIPAYAPP_KEY;
	public static String filePath;
	public static MediaPlayer mp3MediaPlayer = null;
	public static MP3Recorder mediarecord = null;
	public static VoiceRecordPic mediarecordpic = null;
	public static Activity acxt = null;
	private static CodingoneMain fCodingone =null;
	public static JSONObject sysjsoninfo_landscape;
	public static Toast toast = null;

	public static void  CodingoneMainInit()
	{
	}
	public static String app_id = "0";
	public static String app_name = "0";
	
	public static String getFilePath(String mya) {// 存储目录
		// Uses external storage when it is mounted, otherwise the download cache folder, with
		// "/CodingoneAPP" plus app_id appended.
		if (filePath == null) {
			String path ;
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().toString();
			} else {
				path = Environment.getDownloadCacheDirectory().toString();
			}
			path += "/CodingoneAPP" + app_id;
			Tool.createDir(path);
			filePath = path;
		}
		String mypath = filePath;
		// A non-null mya gives a path under the folder, for example "img/a.png" gives filePath +
		// "/img/a.png", which is passed to Tool.createDirWithFileName.
		if (mya != null) {
			mypath += "/"+ mya;
			Tool.createDirWithFileName(mypath);
		}
		return mypath;
	}
	/**
	 * The service's poll task reads and clears this, then starts one update download.
	 */
	public static boolean needupdate = false;
}
