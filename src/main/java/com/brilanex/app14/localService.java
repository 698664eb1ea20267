/*
 * Runs a background service that, once created, fixes the app's id, name and storage folder, then
 * polls every five seconds on a timer thread. Each poll can start an update download, fetch
 * broadcast pushes newer than a locally saved version, and fetch one per-session push. An update
 * flows from the poll task to updateRunnable on its own thread, which downloads through
 * downloadUpdateFile and checks the signer. It then posts 99 or 44 to updateHandler, which
 * finishes the shared progress notification on the handler's thread. The poll task, download loop
 * and handler reach the service through the static me, which onCreate sets before scheduling the
 * timer.
 */
package com.brilanex.app14;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.brilanex.mqq.CodingoneActivity;
import com.brilanex.mqq.CodingoneMain;
import com.brilanex.mqq.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 本地服务，用于客户APP的消息推送与升级
 */
@SuppressLint("NewApi")
public class localService extends Service {

	/**
	 * Set in onCreate before the timer starts; the poll task, the download loop and the handler
	 * call notification methods through it.
	 */
	public static localService me;
	public static String usrid = "0";
	public static String grpid = "0";

	public static String osspath = "http://oss.appbox.example";
	/**
	 * Answers with a JSON array of push messages newer than the timebegin parameter.
	 */
	public static String webpath = "http://app.appbox.example/getpushmsg.html";
	public static String commonaskurl = null;
	public static String commongeturl = null;
	public static String mygeturl = null;
	/**
	 * Both are set by the poll task before the download thread starts, then read by updateRunnable
	 * and by updateNotificationInstall when it builds the install intent.
	 */
	static String dlpath;
	static File updateFile = null;

	Notification notificationdl;
	Timer timer;
	NotificationCompat.Builder builderdl;

	@Override
	public void onCreate() {
		// app_id must be set before getFilePath, because the folder name embeds it and getFilePath
		// caches the first path it builds.
		CodingoneMain.app_id = "14";
		CodingoneMain.app_name = "演示应用";

		CodingoneMain.getFilePath(null);
		me = this;
		timer = new Timer();
		// Runs on the Timer's own background thread, so the blocking network reads stay off the
		// main thread: first run after 5 s, then every 5 s.
		timer.schedule(new PollTimerTask(), 5000, 5000);
	}

	@Override
	public void onDestroy() {
		// Stops future polls only; a download thread that has already started keeps running.
		timer.cancel();
		// Tell the user we stopped.
		Toast.makeText(this, "AppBox推送服务停止", Toast.LENGTH_SHORT).show();
	}

	public int onStartCommand(Intent intent, int flags, int startID) {
		Log.i("LocalService", "Received start id " + startID + ": " + intent);
		// START_STICKY lets the system recreate the service after killing it, so onCreate runs
		// again and restarts the timer.
		return START_STICKY; // run until explicitly stopped.
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		localService getService() {
			return localService.this;
		}
	}

	public class PollTimerTask extends TimerTask {
		/**
		 * The three blocks run in order and do not depend on each other. The outer catch matters
		 * because an exception escaping a TimerTask would end the Timer thread and stop all later
		 * polls.
		 */
		public void run() {
			try {
				if (CodingoneMain.needupdate) {
					// Cleared first so that the next tick cannot start a second download of the
					// same file.
					CodingoneMain.needupdate = false;
					// Integer division groups ids by 5000: app_id "14" gives folder 0 and file
					// "14.apk", while id 12345 gives folder 2.
					dlpath = "http://s.appbox.example/dl/app/" + Integer.parseInt(CodingoneMain.app_id) / 5000 + "/" + CodingoneMain.app_id + ".apk";
					updateFile = new File(CodingoneMain.filePath + "/update.apk");
					localService.me.showNotificationInstall(CodingoneMain.app_name + "更新下载", "已下载：0%");
					new Thread(new updateRunnable()).start();
				}
				{
					String pushver = Tool.readFileToString(osspath + "/push/" + CodingoneMain.app_id + ".txt");
					if (pushver != null && !"".equals(pushver)) {
						boolean pushgot = false;
						String pushlastTime = Tool.readFileToString(CodingoneMain.filePath + "/push_TIME");
						// With no saved version, the fetch starts from time "0", so every message
						// is requested.
						if (pushlastTime == null || "".equals(pushlastTime)) {
							pushlastTime = "0";
							pushgot = true;
						} else {
							// Compared as numbers, not as text: saved "12" against remote "12.5"
							// fetches, but equal values mean nothing new.
							if (Double.parseDouble(pushlastTime.trim()) < Double.parseDouble(pushver.trim())) {
								pushgot = true;
							}
						}
						if (pushgot) {
							{
								String pushstr = Tool.readFileToString(webpath + "?appid=" + CodingoneMain.app_id + "&timebegin=" + pushlastTime.trim());
								if (pushstr != null && !"".equals(pushstr)) {
									JSONTokener jtoken = new JSONTokener(pushstr);
									try {
										JSONArray jarr = (JSONArray) jtoken.nextValue();
										for (int i = 0; i < jarr.length(); i++) {
											try {
												String senceid = null;
												String transdata = null;
												JSONObject jObj = jarr.getJSONObject(i);
												if (jObj.has("senceid")) {
													senceid = jObj.getString("senceid");
													if (jObj.has("transdata")) {
														transdata = jObj.getString("transdata");
													}
												}
												// The message's id is both the notification id and
												// the PendingIntent request code, so a later message
												// with the same id replaces the earlier one. A
												// malformed entry is skipped by the inner catch.
												localService.me.showNotification(CodingoneMain.app_name, jObj.getString("txt"), Integer.parseInt(jObj.getString("id")), null, senceid, transdata);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
								// The remote version is saved even when the fetch was empty or
								// failed to parse, so those messages are not requested again.
								Tool.saveFile(pushver, CodingoneMain.filePath + "/push_TIME", false);
							}
						}
					}
				}
				{
					String myurl = Tool.readFileToString(CodingoneActivity.base_href + "PUSHURL");
					String mysession = Tool.readFileToString(CodingoneActivity.base_href + "SESSION");
					// Runs only when a push URL exists and a session exists that does not start
					// with "0@".
					if (myurl != null && !"".equals(myurl) && mysession != null && !mysession.startsWith("0@")) {
						myurl += "?lang=" + CodingoneActivity.APP_LANGUAGE;
						myurl += "&appid=" + CodingoneMain.app_id;
						myurl += "&yyuc_sessionid=" + mysession;
						myurl += "&sessionid=" + mysession;
						String pushstr = Tool.readFileToString(myurl);
						if (pushstr != null && !"".equals(pushstr)) {
							JSONTokener jtoken = new JSONTokener(pushstr);
							try {
								// The response must be one JSON object, and it is shown only if it
								// has an index.
								JSONObject jtokenobj = (JSONObject) jtoken.nextValue();
								if (jtokenobj.has("index")) {
									String purl = null;
									String senceid = null;
									String transdata = null;
									if (jtokenobj.has("url")) {
										purl = jtokenobj.getString("url");
									}
									if (jtokenobj.has("senceid")) {
										senceid = jtokenobj.getString("senceid");
										if (jtokenobj.has("transdata")) {
											transdata = jtokenobj.getString("transdata");
										}
									}
									localService.me.showNotification(CodingoneMain.app_name, jtokenobj.getString("msg"), jtokenobj.getInt("index"), purl, senceid, transdata);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showNotification(String txt, String info, int idx, String purl, String myintent, String transdata) {
		// Tapping opens MainActivity with the scene id and transfer data as extras, both possibly
		// null.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("ACTIVITY_INTENT", myintent);
		intent.putExtra("ACTIVITY_TRANSDATA", transdata);
		// idx as the request code keeps a separate PendingIntent for each notification id, and
		// FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
		PendingIntent pIntent = PendingIntent.getActivity(this, idx, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 获取通知服务  
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 构建下拉菜单中的通知样式  
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(txt).setContentText(info).setContentIntent(pIntent).setTicker(info).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_LOW).setAutoCancel(true).setOngoing(false)
				// 设置震动  
				.setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.ic_launcher);
		Notification notification = builder.build();
		// Replaces every flag the builder set, leaving only auto-cancel.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		manager.notify(idx, notification);
	}

	/**
	 * Keeps the builder in builderdl so updateNotificationInstall can edit and re-post it under
	 * the same fixed id. Ongoing means the user cannot swipe it away while it downloads.
	 */
	public void showNotificationInstall(String txt, String info) {
		// 获取通知服务  
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 构建下拉菜单中的通知样式  
		builderdl = new NotificationCompat.Builder(this);
		builderdl.setContentTitle(txt).setContentText(info).setContentIntent(null).setTicker(info).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_LOW).setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.ic_launcher);
		// Issue the notification
		manager.notify(1985100205, builderdl.build());
	}

	public void updateNotificationInstall(String txt, String info, int persent) {
		// Does nothing unless showNotificationInstall has already run.
		if (builderdl == null) {
			return;
		}
		// 获取通知服务  
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 构建下拉菜单中的通知样式  
		builderdl.setContentTitle(txt).setContentText(info);
		// 100 means the download is finished: tapping now opens the package installer on
		// updateFile, and the notification can be dismissed.
		if (persent == 100) {
			Uri uri = Uri.fromFile(updateFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builderdl.setContentIntent(pIntent);

			builderdl.setAutoCancel(true).setOngoing(false);
		}
		// -1 means failure: the bar resets to 0 and the notification can be dismissed; the caller
		// supplies the text.
		if (persent == -1) {
			builderdl.setAutoCancel(true).setOngoing(false);
			builderdl.setProgress(100, 0, false);
		} else {
			builderdl.setProgress(100, persent, false);
		}
		manager.notify(1985100205, builderdl.build());
	}

	/**
	 * Takes its Message when constructed. what ends as 99 only when bytes arrived and the signer
	 * matches; zero bytes, a foreign signer or any exception give 44.
	 */
	class updateRunnable implements Runnable {

		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = 99;
			try {
				// 下载文件
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long updateTotalSize = downloadUpdateFile(dlpath, updateFile);
				if (updateTotalSize > 0) {
					if (hasSameSignerAsThisApp(updateFile)) {
						// 下载成功
						updateHandler.sendMessage(message);
					} else {
						// A file with a different signer is deleted so it can never be offered for
						// install.
						updateFile.delete();
						message.what = 44;
						updateHandler.sendMessage(message);
					}
				} else {
					message.what = 44;
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 44;
				updateHandler.sendMessage(message);
			}

		}
	}

	private boolean hasSameSignerAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// True only when the archive parses, carries signatures, has this app's package name,
			// and its signature array equals this app's element by element, in the same order.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载文件
	 * 
	 * @return 下载文件的大小
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		int downloadCount = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;

			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比增加5才通知一次
				if (updateTotalSize > 0 && ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 5 > downloadCount)) {
					downloadCount += 5;
					int lv = (int) (totalSize * 100 / updateTotalSize);
					localService.me.updateNotificationInstall(CodingoneMain.app_name + "更新下载", "已下载" + lv + "%", lv);
				}
			}
		} finally {
			// Runs on success and on failure, so the connection and both streams are released even
			// when the 404 check or a read throws.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}

	/**
	 * Built during field initialisation on the thread that creates the service, so handleMessage
	 * runs there. Codes 99 and 44 finish the notification through me; any other code stops the
	 * service through mService.
	 */
	static class MyHandler extends Handler {
		localService mService;

		public MyHandler(localService service) {
			mService = service;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 99:// 程序更新下载完毕
					localService.me.updateNotificationInstall(CodingoneMain.app_name + "更新下载", "点击安装", 100);
					break;
				case 44:// 程序下载失败
					localService.me.updateNotificationInstall(CodingoneMain.app_name + "更新下载", "下载失败。", -1);
					break;

				default:
					mService.stopSelf();
					break;
			}
		}
	}

	// 在创建Handler所属线程（UI线程）中变量声明此Handler
	private Handler updateHandler = new MyHandler(this);

}
