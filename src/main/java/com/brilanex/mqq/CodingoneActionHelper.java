/*
 * Exposes a bridge of @JavascriptInterface methods that page scripts in a CodingoneWebView call to
 * drive the hosting CodingoneActivity. The bridge covers scene navigation, floating windows,
 * dialogs, key/value files under base_href, sharing, voice recording, sound, location and map
 * navigation. Bridge calls arrive off the UI thread, so view and activity work is posted with
 * runOnUiThread, and results go back by injecting JavaScript such as CodingOne.fireMessage
 * carrying the caller's yzm token, mostly as Base64. Sharing takes two steps: share() stores
 * title, content, link and a downsampled bitmap in static fields and writes share.png, and the
 * sys*share methods later read that state. SDK clients, the recorder, the player and location
 * listeners live in static fields shared by every helper instance.
 */
package com.brilanex.mqq;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.king.photo.activity.AlbumActivity;
import com.king.photo.util.PublicWay;
import com.kubility.demo.MP3Recorder;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CodingoneActionHelper {

	/**
	 * Binds this helper to one webview and its activity; replies from most methods go to this
	 * webview, while pid is only stored in pview_id.
	 */
	public CodingoneActionHelper(int pid,CodingoneActivity cdx,CodingoneWebView view){
		pview_id=pid;
		codingoneActivity=cdx;
    	codingoneWebView=view;
	}
	/**
	 * Share SDK clients created lazily by the first share call that needs them, then reused by
	 * every helper, so the app id or key they were built with stays fixed for the process.
	 */
	protected static Tencent mTencent=null;
	protected static IAPApi alipayApi=null;
	protected static IWeiboShareAPI mWeiboShareAPI=null;

	/**
	 * Filled by share() and read by the QQ, WeChat, Alipay, Weibo and system share methods;
	 * sharebmp stays null and the strings stay null until share() has run once.
	 */
	public static Bitmap sharebmp=null;
	public static String sharetitle=null,sharecontent=null,sharepicurl=null,shareurl=null;
	
	@SuppressLint("InlinedApi") @JavascriptInterface
	public void openSence(String sid,int closetype,int justonce,String pam)
	{
		final CodingoneActivity cdv=codingoneActivity;
		cdv.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Tool.showloading(cdv);
			}
		});
		// "INDEX" is resolved to the scene id last saved to the INDEXSENCE file by a justonce
		// call, so pages can reopen the remembered start scene without knowing its id.
		if("INDEX".equals(sid))sid=Tool.readFileToString(CodingoneActivity.base_href+"INDEXSENCE");
		Intent intent = new Intent(codingoneActivity,codingoneActivity.getClass());
		intent.putExtra("ACTIVITY_INTENT",sid);
		intent.putExtra("ACTIVITY_TRANSDATA",pam);
		if(justonce==1)
		{
			// justonce makes the opened scene the new remembered index, and it also finishes the
			// current activity below, so the scene is shown once in place of this one.
			Tool.saveFile(sid,CodingoneActivity.base_href+"INDEXSENCE",false);
		}
		if(closetype==2)
		{
			// closetype 2 starts a fresh task and clears the old one, so Back cannot return to any
			// earlier scene; the new scene is therefore marked as root.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//不再返回
			intent.putExtra("ACTIVITY_INTENT_ISROOT", true);
		}else if(closetype==1||justonce==1)
		{
			// When this activity is replaced in the same task, its root status is passed on, so
			// the scene that takes over the bottom of the stack is still treated as root.
			if(codingoneActivity.isroot)intent.putExtra("ACTIVITY_INTENT_ISROOT", true);
		}
		codingoneActivity.startActivity(intent);
		// The current activity is finished only after startActivity, so there is never a moment
		// with no scene on screen; closetype 0 with justonce 0 keeps this scene underneath.
		if(closetype==1||justonce==1)
			codingoneActivity.finish();
	}
	
	@JavascriptInterface
	public void closeSence(){
		final CodingoneActivity cdv=codingoneActivity;
		cdv.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				cdv.finish();
				
			}
		});
	}	
	
	@JavascriptInterface
	public void refreshOK(){
		ViewParent pview=codingoneWebView.getParent();
		// Only a webview hosted inside a RefreshableView has a pull-to-refresh state to end; in
		// any other parent the call does nothing, and a failure while finishing is only logged.
		if(pview instanceof RefreshableView){
		RefreshableView spview=(RefreshableView)pview;
		try {
			spview.finishRefreshing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	@JavascriptInterface
	public void hideme(){
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				codingoneActivity.hideme(codingoneWebView);
			}
		});
	}
	
	//0:无 1:垂直 2:水平 3:全部
	@JavascriptInterface
	public void setScrollbar(int dir) {
		// Each value posts one pair of scrollbar settings to the UI thread; any value outside 0 to
		// 3 posts nothing and leaves the current scrollbars as they are.
		if(dir==0){
			codingoneActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					codingoneWebView.setVerticalScrollBarEnabled(false);
					codingoneWebView.setHorizontalScrollBarEnabled(false);
				}
			});			
		}else if(dir==1){
			codingoneActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					codingoneWebView.setVerticalScrollBarEnabled(true);
					codingoneWebView.setHorizontalScrollBarEnabled(false);
				}
			});			
		}else if(dir==2){
			codingoneActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					codingoneWebView.setVerticalScrollBarEnabled(false);
					codingoneWebView.setHorizontalScrollBarEnabled(true);
				}
			});			
		}else if(dir==3){
			codingoneActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					codingoneWebView.setVerticalScrollBarEnabled(true);
					codingoneWebView.setHorizontalScrollBarEnabled(true);
				}
			});			
		}
	}
	
	@JavascriptInterface
	public void initData(){
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Hands the page the webview's real pixel size and the shared session string
				// through initdataFunBack; hasreg is set only after the script has been queued, so
				// it marks that the page received its start data.
				String jscode="CodingOne.initdataFunBack("+codingoneWebView.realwidth+","+codingoneWebView.realheight+",'"+CodingoneWebView.Codingone_SESSION+"')";
				codingoneWebView.exeRawJavaScript(jscode);
				codingoneWebView.hasreg=true;
			}
		});		
	}
	
	@JavascriptInterface
	public void exejs(final String jscode,final String viewid){
		try {
			// The target view is looked up by id in the activity's map of live webviews; an
			// unknown id runs nothing, and any exception is only logged.
			final CodingoneWebView tview=codingoneActivity.localWebMap.get(viewid);
			if(tview!=null){
				// The code is Base64-encoded so quotes or line breaks in it cannot end the
				// single-quoted string literal; CodingOne.evaljs receives the encoded text to
				// decode and run in the target view.
				final String fjscode=Base64.encodeToString(jscode.getBytes(),Base64.NO_WRAP);
				codingoneActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						tview.exeRawJavaScript("CodingOne.evaljs('"+fjscode+"')");
					}
				});		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void existsLayout(final String viewid,final String yzm)
	{
		int haslayout=0;
		// Replies 1 when a webview with this id is registered and 0 otherwise; numeric replies are
		// sent unquoted with a trailing 1, unlike the Base64 string replies of get or set.
		if(codingoneActivity.localWebMap.containsKey(viewid))haslayout=1;
		final CodingoneWebView meview=codingoneWebView;
		final int i=haslayout;
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				meview.exeRawJavaScript("CodingOne.fireMessage('"+yzm+"'," + i + ",1)");
			}
		});
	}
	

	@JavascriptInterface
	public void showMenu(final String uuid,final String stype,final String ssence,final int slen)
	{
		final CodingoneActivity cdatx=codingoneActivity;
		cdatx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// slen is in design units and is multiplied by DISPLAY_SCALE to get pixels, so 50
				// at a scale of 3 becomes 150.
				cdatx.showMenu(uuid,stype,ssence,(int) (slen * CodingoneActivity.DISPLAY_SCALE));
			}
		});
	}	
	
	@JavascriptInterface
	public void changeLayout(final String uuid,final String actionsence,final int layoutnum)
	{
		final CodingoneActivity cdatx=codingoneActivity;
		cdatx.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Forwarded unchanged to the activity on the UI thread, because layout changes
				// touch views.
				cdatx.changeLayout(uuid,actionsence,layoutnum);
			}
		});
	}	
	
	
	@JavascriptInterface
	public void scrollTo(final int st){
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted to the UI thread because scrollToPos moves the view.
				codingoneWebView.scrollToPos(st);
			}
		});		
	}
	
	@JavascriptInterface
	public void openWindow(final String uuid,String opensrc,final String viewgroup) //打开悬浮窗
	{ 
		// opensrc is a JSON object with size, unit and alignment keys plus actionopen; malformed
		// JSON or any missing key ends the call silently with no window opened.
		JSONTokener jtk = new JSONTokener(opensrc);
		try {
			JSONObject jobj = (JSONObject) jtk.nextValue();
			String widthunit = jobj.getString("widthunit");
			int openwidth = jobj.getInt("openwidth");
			// A "%" width is a share of the screen and any other unit is scaled design units: 50
			// with "%" on a 1080-pixel screen gives 540, while 200 at a scale of 2 gives 400.
			if ("%".equals(widthunit)) {
				openwidth = openwidth * codingoneActivity.DISPLAY_WIDTH / 100;
			} else {
				openwidth = (int) (openwidth * CodingoneActivity.DISPLAY_SCALE);
			}
			String heightunit = jobj.getString("heightunit");
			int openheight = jobj.getInt("openheight");
			if ("%".equals(heightunit)) {
				openheight = openheight * codingoneActivity.DISPLAY_HEIGHT / 100;
			} else {
				openheight = (int) (openheight * CodingoneActivity.DISPLAY_SCALE);
			}
			// A negative size counts back from the full screen: -100 units at a scale of 2 is
			// -200, which becomes 880 on a 1080-pixel screen, meaning full width minus 200 pixels.
			if(openwidth<0)openwidth+=codingoneActivity.DISPLAY_WIDTH;
			if(openheight<0)openheight+=codingoneActivity.DISPLAY_HEIGHT;
			
			String xalignpos = jobj.getString("xalignpos");
			String xalignunit = jobj.getString("xalignunit");
			int xalignnum = jobj.getInt("xalignnum");
			// center ignores xalignnum and splits the free space, (1080-880)/2 = 100; right
			// measures the gap from the right edge, so 10 units at a scale of 2 gives 1080-880-20
			// = 180; any other xalignpos uses xalignnum raw.
			if ("center".equals(xalignpos)) {
				xalignnum=(codingoneActivity.DISPLAY_WIDTH-openwidth)/2;
			}else if ("left".equals(xalignpos)) {
				if ("%".equals(xalignunit)) {
					xalignnum = xalignnum * codingoneActivity.DISPLAY_WIDTH / 100;
				} else {
					xalignnum = (int) (xalignnum * CodingoneActivity.DISPLAY_SCALE);
				}
			}else if ("right".equals(xalignpos)) {
				if ("%".equals(xalignunit)) {
					xalignnum = codingoneActivity.DISPLAY_WIDTH-openwidth-xalignnum * codingoneActivity.DISPLAY_WIDTH / 100;
				} else {
					xalignnum = codingoneActivity.DISPLAY_WIDTH-openwidth-(int) (xalignnum * CodingoneActivity.DISPLAY_SCALE);
				}
			}
			
			String yalignpos = jobj.getString("yalignpos");
			String yalignunit = jobj.getString("yalignunit");
			int yalignnum = jobj.getInt("yalignnum");
			// The vertical position follows the same rules as the horizontal one, with top and
			// bottom in place of left and right and DISPLAY_HEIGHT in place of DISPLAY_WIDTH.
			if ("center".equals(yalignpos)) {
				yalignnum=(codingoneActivity.DISPLAY_HEIGHT-openheight)/2;
			}else if ("top".equals(yalignpos)) {
				if ("%".equals(yalignunit)) {
					yalignnum = yalignnum * codingoneActivity.DISPLAY_HEIGHT / 100;
				} else {
					yalignnum = (int) (yalignnum * CodingoneActivity.DISPLAY_SCALE);
				}
			}else if ("bottom".equals(yalignpos)) {
				if ("%".equals(yalignunit)) {
					yalignnum = codingoneActivity.DISPLAY_HEIGHT-openheight-yalignnum * codingoneActivity.DISPLAY_HEIGHT / 100;
				} else {
					yalignnum = codingoneActivity.DISPLAY_HEIGHT-openheight-(int) (yalignnum * CodingoneActivity.DISPLAY_SCALE);
				}
			}			
			
			final String key=jobj.getString("actionopen");
			final CodingoneActivity cdatx=codingoneActivity;
			final int fheight=openheight,fwidth=openwidth,fleft=xalignnum,ftop=yalignnum;
			cdatx.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// All geometry is worked out on the bridge thread and frozen into finals; only
					// creating the webview runs on the UI thread.
					cdatx.openWebView(uuid,viewgroup,key,fleft,ftop,fwidth,fheight);
				}
			});
			
		} catch (Exception e1) {
		}
	}	
	
	@JavascriptInterface
	public void baseshare(final String tit,final String con,final String picurl)  //调用系统分享
	{
		// An http picture is downloaded with a 6-second connect timeout into share.png; on any
		// failure, or for a non-http value, the bundled app/icon.png is copied there, so an
		// earlier share image is overwritten either way.
		if (picurl.startsWith("http")) {
			try {
				URL purl = new URL(picurl);
				URLConnection conn = purl.openConnection();
				conn.setConnectTimeout(6000);
				Tool.copyFile(conn.getInputStream(), CodingoneActivity.base_href+"share.png");
			} catch (Exception e) {
				try {
					Tool.copyFile(codingoneActivity.getAssets().open("app/icon.png"), CodingoneActivity.base_href+"share.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			try {
				Tool.copyFile(codingoneActivity.getAssets().open("app/icon.png"), CodingoneActivity.base_href+"share.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent("android.intent.action.SEND");
		File f = new File(CodingoneActivity.base_href+"share.png");
		// The image is attached only when share.png exists as a file, so if both copies failed the
		// chooser still opens with subject and text alone.
		if (f != null && f.exists() && f.isFile())
		{
			intent.setType("image/jpg");
			Uri u = Uri.fromFile(f);
			intent.putExtra(Intent.EXTRA_STREAM, u);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, tit);
		intent.putExtra(Intent.EXTRA_TEXT, con);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		codingoneActivity.startActivity(Intent.createChooser(intent, "分享"));
	}
	
	
	
	@JavascriptInterface
	public void share(final String tit,final String con,final String url, final String picurl)  //调用应用分享
	{
		// The fields are stored before the share kit is shown, so the kit's buttons, which call
		// the sys*share methods, find this content; the image file and bitmap below are prepared
		// after the kit appears.
		sharetitle = tit;sharecontent=con;shareurl=url;sharepicurl=picurl;
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				codingoneActivity.showShareKit();
			}
		});
		
		// share.png is written the same way as in baseshare: downloaded with a timeout, or the app
		// icon when the download fails or the value is not http.
		if (picurl.startsWith("http")) {
			try {
				URL purl = new URL(picurl);
				URLConnection conn = purl.openConnection();
				conn.setConnectTimeout(6000);
				Tool.copyFile(conn.getInputStream(), CodingoneActivity.base_href+"share.png");
			} catch (Exception e) {
				try {
					Tool.copyFile(codingoneActivity.getAssets().open("app/icon.png"), CodingoneActivity.base_href+"share.png");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			try {
				Tool.copyFile(codingoneActivity.getAssets().open("app/icon.png"), CodingoneActivity.base_href+"share.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        BitmapFactory.Options options = new BitmapFactory.Options(); 
        // The first decode reads only the image size into options and returns no pixels; the
        // second decode, with inJustDecodeBounds cleared, produces the bitmap that is kept.
        options.inJustDecodeBounds = true;
        sharebmp = BitmapFactory.decodeFile(CodingoneActivity.base_href+"share.png",options);
        options.inJustDecodeBounds = false;
        // The sample size is the larger of height/300 and width/450, each at least 1: a 1200x1800
        // image gives 6 and 2, so it is decoded at one sixth, 200x300.
        int be = (int)(options.outHeight / (float)300);
        if (be <= 0) be = 1;
        int be2 = (int)(options.outWidth / (float)450);
        if (be2 <= 0) be2 = 1;
        if(be>be2)be2=be;
        options.inSampleSize = be2;
        sharebmp = BitmapFactory.decodeFile(CodingoneActivity.base_href+"share.png",options);
	}

	@JavascriptInterface
	public void sysweixinshare(){
		weixinshare(1);
	}

	@JavascriptInterface
	public void syspengyouquanshare(){
		weixinshare(2);
	}

	@JavascriptInterface
	public void sysweixinshoucangshare(){
		weixinshare(3);
	}

	@JavascriptInterface
	public void sysqqshare(){
		qqshare(1);
	}
	
	@JavascriptInterface
	public void sysqqkongjianshare(){
		qqshare(2);
	}

	public void qqshare(final int fxfs)
	{
		final Bundle params = new Bundle();
		// fxfs 2 goes to Qzone with a list of image URLs, and any other value goes to QQ with one
		// local image; in both cases req_type is 5 without a link and 1 with one, and only the
		// link case adds title, target URL and summary.
		if(fxfs==2)
		{
			ArrayList<String> imageUrls= new ArrayList<String>();
			imageUrls.add(CodingoneActivity.base_href+"share.png");
			params.putStringArrayList("imageUrl",imageUrls);
			if(shareurl == null || "".equals(shareurl.trim()))
			{
				params.putInt("req_type", 5);
			}else{
				params.putString("title", sharetitle);
				params.putString("targetUrl", shareurl);
				params.putString("summary", sharecontent);
				params.putInt("req_type", 1);
			}
			params.putString("appName", CodingoneMain.app_name);
			params.putStringArrayList("imageUrl",imageUrls);
		}
		else
		{
			params.putString("imageLocalUrl",CodingoneActivity.base_href+"share.png");
			if(shareurl == null || "".equals(shareurl.trim()))
			{
				params.putInt("req_type", 5);
			}else{
				params.putString("title", sharetitle);
				params.putString("targetUrl", shareurl);
				params.putString("summary", sharecontent);
				params.putInt("req_type", 1);
			}
			params.putString("appName", CodingoneMain.app_name);
		}
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Created on first use with the QQ app id and reused afterwards; the share
				// listener of the current activity receives the result.
				if(mTencent==null)
				{
					mTencent = Tencent.createInstance(CodingoneMain.QQAPPID, codingoneActivity);
				}
				if(fxfs==1)
				{
					mTencent.shareToQQ(codingoneActivity, params,codingoneActivity.qqShareListener);
				}else{
					mTencent.shareToQzone(codingoneActivity, params,codingoneActivity.qqShareListener);
				}
			}
		});
	}
	
	public void weixinshare(final int fxfs)
	{
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The WeChat API is created and registered on every call; when the client is
				// missing, a toast is shown and nothing is sent.
				IWXAPI api = WXAPIFactory.createWXAPI(codingoneActivity,CodingoneMain.WEIXINAPPID,true);
				api.registerApp(CodingoneMain.WEIXINAPPID);		
				if(!api.isWXAppInstalled())
				{
					toas("没有安装微信客户端!",Toast.LENGTH_SHORT);
				}else{
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// A blank or null link sends share.png as an image with a 150x150 thumbnail
					// scaled from sharebmp; otherwise a webpage card is sent with sharebmp as its
					// thumbnail.
					if(shareurl == null || "".equals(shareurl.trim()))
					{
						WXImageObject imgObj = new WXImageObject();
						imgObj.setImagePath(CodingoneActivity.base_href+"share.png");
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						Bitmap thumbBmp = Bitmap.createScaledBitmap(sharebmp, 150, 150, true);
						msg.thumbData = Tool.bmpToByteArray(thumbBmp, true);
						// The transaction string combines a type prefix with the current time, so
						// each request gets its own id.
						req.transaction = "img" + System.currentTimeMillis();
						req.message = msg;
					}else {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = shareurl;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = sharetitle;
						msg.description = sharecontent;
						msg.setThumbImage(sharebmp);
						req.transaction = "webpage" + System.currentTimeMillis();
						req.message = msg;
					}
					// fxfs 1 sends to a chat, 2 to the timeline, and any other value to favorites.
					req.scene =fxfs==1?SendMessageToWX.Req.WXSceneSession:(fxfs==2?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneFavorite);
					api.sendReq(req);
				}
			}
		});
	}

	@JavascriptInterface
	public void syszhifubaoshare()  //直接调用支付宝分享
	{
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The Alipay client is built once from the application context, so it is not tied
				// to the activity that first used it.
				if(alipayApi==null)
				{
				    alipayApi = APAPIFactory.createZFBApi(codingoneActivity.getApplicationContext(), CodingoneMain.ALIPAYAPP_KEY, false);
				}
				SendMessageToZFB.Req req = new SendMessageToZFB.Req();
				// Without a link only the image path is sent; with a link, title, description and
				// a 150x150 thumbnail scaled from sharebmp go into a webpage message.
				if (shareurl == null || "".equals(shareurl.trim()))
				{
					APImageObject imageObject = new APImageObject();
					imageObject.imagePath = CodingoneActivity.base_href+"share.png";

					APMediaMessage mediaMessage = new APMediaMessage();
					mediaMessage.mediaObject = imageObject;

					req.message = mediaMessage;
					req.transaction = "image" + System.currentTimeMillis();
				}else{
					APWebPageObject webPageObject = new APWebPageObject();
					webPageObject.webpageUrl = shareurl;
					APMediaMessage webMessage = new APMediaMessage();
					webMessage.title = sharetitle;
					webMessage.description = sharecontent;
					webMessage.mediaObject = webPageObject;
					Bitmap thumbBmp = Bitmap.createScaledBitmap(sharebmp, 150, 150, true);
					webMessage.thumbData = Tool.bmpToByteArray(thumbBmp, true);
					req.message = webMessage;
					req.transaction = "webpage" + System.currentTimeMillis();
				}
				alipayApi.sendReq(req);
			}
		});
	}

	@JavascriptInterface
	public void sysweiboshare()  //直接调用微博分享
	{
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				// Without a link sharebmp itself is the image; with a link a webpage object gets a
				// fresh GUID, title, description, thumbnail, the URL and the title as default
				// text.
				if (shareurl == null || "".equals(shareurl.trim())) 
				{
					ImageObject imageObject = new ImageObject();
					imageObject.setImageObject(sharebmp);
					weiboMessage.imageObject = imageObject;
				}else{
					WebpageObject mediaObject = new WebpageObject();
					mediaObject.identify = Utility.generateGUID();
					mediaObject.title = sharetitle;
					mediaObject.description = sharecontent;
					mediaObject.setThumbImage(sharebmp);
					mediaObject.actionUrl = shareurl;
					mediaObject.defaultText = sharetitle;
					weiboMessage.mediaObject = mediaObject;
				}
				request.multiMessage = weiboMessage;
				// The Weibo API is created, registered and handed the activity's intent on the
				// first call only; later calls reuse the same client.
				if(mWeiboShareAPI==null)
				{
					mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(codingoneActivity, CodingoneMain.WEIBOAPP_KEY);
					mWeiboShareAPI.registerApp();
					mWeiboShareAPI.handleWeiboResponse(codingoneActivity.getIntent(), codingoneActivity);
				}
				if(mWeiboShareAPI.isWeiboAppInstalled())
				{
					mWeiboShareAPI.sendRequest(codingoneActivity, request);
				}else{
					toas("没有安装微博客户端!",Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void sysbaseshare()//直接调用系统分享
	{
		// Shares whatever share() stored last, attaching share.png only if the file exists; unlike
		// baseshare, nothing is downloaded here.
		Intent intent = new Intent("android.intent.action.SEND");
		File f = new File(CodingoneActivity.base_href+"share.png");
		if (f != null && f.exists() && f.isFile())
		{
			intent.setType("image/png");
			Uri u = Uri.fromFile(f);
			intent.putExtra(Intent.EXTRA_STREAM, u);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, sharetitle);
		intent.putExtra(Intent.EXTRA_TEXT, sharecontent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		codingoneActivity.startActivity(Intent.createChooser(intent, "分享"));
	}
	
	@JavascriptInterface
	public void set(String key,String value,String db,final String yzm)
	{
		// A non-empty db becomes a folder, so key "name" in db "user" is stored at user/name and
		// an empty db stores at name; saveFile then rejects paths outside base_href.
		if(!"".equals(db))db+="/";
		saveFile(value,db+key,false);
		final CodingoneWebView meview=codingoneWebView;
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Always answers Base64 "ok" to the yzm token, even when saveFile refused the
				// path.
				String code="CodingOne.fireMessage('"+yzm+"','"+Base64.encodeToString("ok".getBytes(), Base64.NO_WRAP)+"')";
				meview.exeRawJavaScript(code);
			}
		});
	}
	
	@JavascriptInterface
	public void call(String num){
		// Numbers that fail isGlobalPhoneNumber are ignored; valid ones open the dialer with the
		// number filled in, without placing the call.
		if (PhoneNumberUtils.isGlobalPhoneNumber(num)) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_DIAL);
			i.setData(Uri.parse("tel:" + num));
			codingoneActivity.startActivity(i);
		}
	}

	@JavascriptInterface
	public void alert(String txt,String ok){
		AlertDialog.Builder dlg = new AlertDialog.Builder(codingoneActivity);
		dlg.setMessage(txt);
		dlg.setTitle(null);
		dlg.setCancelable(true);
		dlg.setPositiveButton(ok,null);
		dlg.show();
	}
	@JavascriptInterface
	public void loading(int isshow,String txt)
	{
		if("".equals(txt)){}
		// 1 shows the loading indicator, 0 hides it, and any other value changes nothing.
		if(isshow==1)
		{
			Tool.showloading(codingoneActivity);
		}else if(isshow==0){
			Tool.hideloading(codingoneActivity);
		}
	}
	
	@JavascriptInterface
	public void confirm(String txt,String ok,String cancle){
		AlertDialog.Builder dlg = new AlertDialog.Builder(codingoneActivity);
		dlg.setMessage(txt);
		dlg.setTitle(null);
		// The dialog cannot be cancelled, so the page always gets exactly one callback: Base64
		// "ok" for the positive button or "no" for the negative one.
		dlg.setCancelable(false);
		final CodingoneActivity cdav=codingoneActivity;
		final CodingoneWebView cdwb=codingoneWebView;
		dlg.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cdav.runOnUiThread(new Runnable() {
					public void run() {
						cdwb.exeRawJavaScript("CodingOne.fireCallback('"+ Base64.encodeToString("ok".getBytes(), Base64.NO_WRAP) + "')");
					}
				});
			}
		});
		dlg.setNegativeButton(cancle,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				cdav.runOnUiThread(new Runnable()
				{
					public void run()
					{
						cdwb.exeRawJavaScript("CodingOne.fireCallback('"+ Base64.encodeToString("no".getBytes(), Base64.NO_WRAP) + "')");
					}
				});
			}
		});
		dlg.show();
	}
	
	@JavascriptInterface
	public void openBroswer(String url){
		// The URL is handed unchanged to whichever app handles a VIEW intent for it.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		codingoneActivity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void sendMsg(String num,String msg){
        // Sends at once through the default SmsManager with no sent or delivery callbacks, unlike
        // openMsg, which only opens the composer.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(num, null, msg, null, null);        
	}
	
	@JavascriptInterface
	public void openMsg(String num,String msg){
	    // Opens the messaging app addressed to num with msg prefilled; the user still has to send
	    // it.
	    Uri smsToUri = Uri.parse("smsto:"+num);
	    Intent intent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri);
	    intent.putExtra("sms_body", msg);
	    codingoneActivity.startActivity(intent);
	}
	
	/**
	 * typ 1:文本 2:语音 4:图片 
	 * once 0:否 1:是
	 */ 
	@JavascriptInterface
	public void openChatKit(int typ,int once)
	{
		// chat_always packs type and once flag as typ + once*10, so an image picker opened once is
		// 4 + 10 = 14; values above 10 tell sendChatRes and stopRecordVoice to remove the chat
		// tool view after one result.
		codingoneActivity.chat_cdwebview=codingoneWebView;
		codingoneActivity.chat_always=typ+once*10;
		codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
		        codingoneActivity.showChatKit();
            }
        });
	}
	
	@JavascriptInterface
	public void openKeybord()//打开键盘
	{
		final CodingoneWebView cdv=codingoneWebView;
		final CodingoneActivity cda=codingoneActivity;
        codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
            	// The webview must hold focus before showSoftInput, or the input method has no
            	// target to attach to.
            	cdv.requestFocus();
            	InputMethodManager imm=(InputMethodManager)cda.getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.showSoftInput(cdv,InputMethodManager.SHOW_IMPLICIT);
            }
        });
	}
	
	@JavascriptInterface
	public void closeKeybord()//收起键盘
	{
		final CodingoneWebView cdv=codingoneWebView;
		final CodingoneActivity cda=codingoneActivity;
        codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
            	// The keyboard is hidden only when this webview holds focus, so a keyboard opened
            	// for another view is left alone.
            	if(cdv.isFocused())
            	{
	            	InputMethodManager imm=(InputMethodManager)cda.getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(cdv.getWindowToken(),0);
            	}
            }
        });
	}
	
    @JavascriptInterface  
    public void exeFunction(String jscode)
    {
		codingoneWebView.requestFocus();
    	codingoneWebView.exeRawJavaScript(jscode);
	}
    
    @JavascriptInterface  
    public void upChatKit()
    {
        codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
        		// Places the webview as a full-width strip at the bottom that is 220 design units
        		// tall: with a 1920-pixel height and a scale of 3, its top is 1920-660 = 1260.
        		codingoneWebView.layout(0,(int) (codingoneActivity.DISPLAY_HEIGHT-220*CodingoneActivity.DISPLAY_SCALE),codingoneActivity.DISPLAY_WIDTH,codingoneActivity.DISPLAY_HEIGHT);
            }
        });
    }
    
    @JavascriptInterface  
    public void downChatKit()
    {
        codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
        		// Same strip as upChatKit but 47 units tall, which shrinks the chat panel back to
        		// its bar.
        		codingoneWebView.layout(0,(int) (codingoneActivity.DISPLAY_HEIGHT-47*CodingoneActivity.DISPLAY_SCALE),codingoneActivity.DISPLAY_WIDTH,codingoneActivity.DISPLAY_HEIGHT);
    	    }
        });
    }
    
	/**
	 * 0:普通 1:带麦克风波动图 
	 */ 
	@SuppressLint("HandlerLeak") @JavascriptInterface
	public void recordVoice(int needpicture)
	{
		// Any running recording is stopped with -1 first, so it is finished without being sent to
		// a page before the temp file is deleted and reused.
		stopRecordVoice(-1);
		
		Tool.deleteFile(CodingoneActivity.base_href+"tempvoice.mp3");
		// Each recording writes a fresh tempvoice.mp3 under base_href, which stopRecordVoice later
		// reads and sends as Base64.
		CodingoneMain.mediarecord = new MP3Recorder(CodingoneActivity.base_href+"tempvoice.mp3", 8000);
		if(needpicture==1){
			CodingoneMain.mediarecordpic=new VoiceRecordPic(codingoneActivity);
	    	codingoneActivity.runOnUiThread(new Runnable(){
	            @Override
	            public void run()
	            {
	            	CodingoneMain.mediarecordpic.init();
	            }
	        });
			
			// With needpicture 1, recorder messages whose what is 8 pass arg1 to the on-screen
			// indicator; other message codes are ignored.
			CodingoneMain.mediarecord.setHandle(new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					if(msg.what==8){
						CodingoneMain.mediarecordpic.setFB(msg.arg1);
					}
				}
			});
		}
		CodingoneMain.mediarecord.start();
	}

	/**
	* -1:只停止录音 1:聊天
	*/ 
	@JavascriptInterface
	public void stopRecordVoice(int sysrecord)
	{
		int lyms=0;
		if(CodingoneMain.mediarecord!=null)
		{
			CodingoneMain.mediarecord.stop();
			// The recording length goes to the page in whole seconds: staylong of 4500 becomes 4.
			lyms=(int) CodingoneMain.mediarecord.staylong/1000;
			CodingoneMain.mediarecord=null;
		}
		final int lysc=lyms;
		if(CodingoneMain.mediarecordpic!=null)
		{
			CodingoneMain.mediarecordpic.stop();
		}
		// -1 only stops. 1 with a registered chat view sends the file to the chat page as a voice
		// result; every other value sends it to this webview through fireRecordVoice.
		if(sysrecord!=-1)
		{
			if(sysrecord==1&&codingoneActivity.chat_cdwebview!=null)
			{
				codingoneActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The chat reply is sent only if the file exists, and in once mode the
						// chat tool view is removed after that single result.
						if(Tool.FileExists(CodingoneActivity.base_href+"tempvoice.mp3"))
						{
							String res1=Base64.encodeToString(Tool.readFileToByte(CodingoneActivity.base_href+"tempvoice.mp3"),Base64.NO_WRAP);
							codingoneActivity.chat_cdwebview.exeRawJavaScript("CodingOne.fireChatRes({typ:'voice','data':'"+res1+"','timelen':"+lysc+"})");
							if(codingoneActivity.chat_always>10)
							codingoneActivity.mainroot.removeView(codingoneActivity.chat_tool_cdwebview);
						}
					}
				});
			}else{
				codingoneActivity.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						String res1=Base64.encodeToString(Tool.readFileToByte(CodingoneActivity.base_href+"tempvoice.mp3"),Base64.NO_WRAP);
						codingoneWebView.exeRawJavaScript("CodingOne.fireRecordVoice('"+res1+"',"+lysc+")");
					}
				});
			}
		}
	}
	
	@JavascriptInterface  
	public void layoutSwipe(final String sid,final int dir)
	{
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				codingoneActivity.layoutSwipe(codingoneWebView,sid,dir);
			}
		});		
	}


    @JavascriptInterface  
    public void preventDarg()
    {
    	codingoneWebView.preventDrag=true;
	}
    
    @JavascriptInterface  
    public void sendChatRes(final String txt,final String imgs){
    	codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The text and picture list are wrapped in one JSON object, so JSONObject takes
				// care of quoting before the result is injected into the chat page.
				Map res=new HashMap();
				res.put("typ","text");
				res.put("data", txt);
				res.put("pics", imgs);
				JSONObject jobj=new JSONObject(res);
				codingoneActivity.chat_cdwebview.exeRawJavaScript("CodingOne.fireChatRes("+jobj.toString()+")");
				// In once mode the keyboard is hidden, then the chat tool view is removed and
				// dropped from the webview map; a failure in these steps is logged and the text
				// has already been delivered.
				if(codingoneActivity.chat_always>10){
					try {
	                	InputMethodManager imm=(InputMethodManager)codingoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.hideSoftInputFromWindow(codingoneActivity.chat_tool_cdwebview.getWindowToken(),0);
						codingoneActivity.root.removeView(codingoneActivity.chat_tool_cdwebview);
						codingoneActivity.chat_tool_cdwebview=null;
						codingoneActivity.localWebMap.remove("CDO_CHAT");
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		});
    }
    
    @JavascriptInterface  
	public void removeChatKit(){
		if(codingoneActivity.chat_tool_cdwebview!=null)
		{
			// The CDO_CHAT entry is removed on the calling thread right away, so exejs and
			// existsLayout stop finding it, even when the view itself stays because the kit is not
			// in once mode.
			codingoneActivity.localWebMap.remove("CDO_CHAT");
			codingoneActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(codingoneActivity.chat_always>10)
					{
						try {
		                	InputMethodManager imm=(InputMethodManager)codingoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		                	imm.hideSoftInputFromWindow(codingoneActivity.chat_tool_cdwebview.getWindowToken(),0);
							codingoneActivity.root.removeView(codingoneActivity.chat_tool_cdwebview);
							codingoneActivity.chat_tool_cdwebview=null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}	
    @JavascriptInterface
	public void scanQRCode(){
		Intent intent=new Intent();
		intent.setClass(codingoneActivity,CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// from_cdwebview records which webview asked for the scan; request code 9 comes back with
		// the result and is distinct from the photo codes 11, 12, 14 and 15 in this class.
		CodingoneActivity.from_cdwebview=codingoneWebView;
		codingoneActivity.startActivityForResult(intent, 9);
	}
    
    @JavascriptInterface  
    public void playSound(String path,int loop)
    {
		try
		{
			// Only one player exists at a time; the previous one is released before a new one is
			// created.
			if(CodingoneMain.mp3MediaPlayer!=null)
			{
				CodingoneMain.mp3MediaPlayer.release();
				CodingoneMain.mp3MediaPlayer=null;
			}
			CodingoneMain.mp3MediaPlayer = new MediaPlayer();
			if(!path.startsWith("http"))
			{
				// Local paths must resolve inside base_href, otherwise nothing plays.
				if(!isInsideBase(path))return;
				// A ZIP/ path that is not yet on disk is played from the bundled assets under
				// app/, for example ZIP/a.mp3 from app/ZIP/a.mp3; other local paths play from
				// base_href, and http paths stream directly.
				if(!Tool.FileExists(CodingoneActivity.base_href+path)&&path.startsWith("ZIP/"))
				{
					AssetFileDescriptor fileDescriptor =codingoneActivity.getAssets().openFd("app/"+path);
					CodingoneMain.mp3MediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
					fileDescriptor.close();
				}else{
					CodingoneMain.mp3MediaPlayer.setDataSource(CodingoneActivity.base_href+path);
				}
			}else{
				CodingoneMain.mp3MediaPlayer.setDataSource(path);
			}
			// Only loop 1 repeats. prepare runs synchronously, so for a stream this call blocks
			// until the data source is ready; any failure is logged.
			CodingoneMain.mp3MediaPlayer.setLooping(loop==1);
			CodingoneMain.mp3MediaPlayer.prepare();
			CodingoneMain.mp3MediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @JavascriptInterface  
    public void stopSound()
    {
		try {
			if(CodingoneMain.mp3MediaPlayer!=null)
			{
				CodingoneMain.mp3MediaPlayer.release();
				CodingoneMain.mp3MediaPlayer=null;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @JavascriptInterface  
    public void playVideo(String path)
    {
        Uri uri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type is always video/mp4, whatever the file is, so the intent goes to a player that
        // declares that type.
        intent.setDataAndType(uri,"video/mp4");
        codingoneActivity.startActivity(intent); 
    }
	

	@SuppressLint("InlinedApi")
	@JavascriptInterface
	public void getImage(final int neecut){
		AlertDialog.Builder dlg = new AlertDialog.Builder(codingoneActivity);
		dlg.setMessage("请选择图片来源");
		dlg.setTitle(null);
		dlg.setCancelable(true);
		// The crop flag and the target webview are stored in static fields before the dialog
		// appears, so whichever source the user picks, the result is matched to this request.
		CodingoneActivity.ACTIVITY_RESULT_PHOTO_NEED_CUT=neecut;
		final CodingoneActivity cdav=codingoneActivity;
		CodingoneActivity.from_cdwebview=codingoneWebView;
		dlg.setPositiveButton("相册", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cdav.runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*"); // 选择图片
						// Gallery picks return with request code 12 and camera shots with 11; the
						// camera writes to codingone_temppic.jpg under base_href.
						codingoneActivity.startActivityForResult(intent, 12);
					}
				});
			}
		});
		dlg.setNegativeButton("拍照",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				cdav.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File tempFile = new File(CodingoneActivity.base_href+"codingone_temppic.jpg");
						Uri uri = Uri.fromFile(tempFile); 
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						codingoneActivity.startActivityForResult(intent, 11);
					}
				});
			}
		});
		dlg.show();
	}

	@SuppressLint("InlinedApi")
	@JavascriptInterface
	public void getImages(int num,String colback,String coltxt){
		// Limit and colours go into PublicWay statics for the album screen, which is opened with
		// code 14; the camera path uses 15, and cropping is always off for multi-select.
		PublicWay.num=num;
		PublicWay.colorback=colback;
		PublicWay.colortext=coltxt;
		AlertDialog.Builder dlg = new AlertDialog.Builder(codingoneActivity);
		dlg.setMessage("请选择图片来源");
		dlg.setTitle(null);
		dlg.setCancelable(true);
		CodingoneActivity.ACTIVITY_RESULT_PHOTO_NEED_CUT=0;
		final CodingoneActivity cdav=codingoneActivity;
		CodingoneActivity.from_cdwebview=codingoneWebView;
		dlg.setPositiveButton("相册", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cdav.runOnUiThread(new Runnable() {
					public void run() {
						Intent intent=new Intent(cdav,AlbumActivity.class);
						cdav.startActivityForResult(intent,14);
					}
				});
			}
		});
		dlg.setNegativeButton("拍照",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				cdav.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File tempFile = new File(CodingoneActivity.base_href+"codingone_temppic.jpg");
						Uri uri = Uri.fromFile(tempFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						codingoneActivity.startActivityForResult(intent, 15);
					}
				});
			}
		});
		dlg.show();
	}
	
	@JavascriptInterface
	public void remove(String key,String db)
	{
		// Uses the same key layout as set, so remove("name","user") deletes user/name.
		if(!"".equals(db))db+="/";
		delFile(db+key);
	}
	
	@JavascriptInterface
	public void saveFile(String content,String path,boolean isappend){
		// Every file operation first checks that the path resolves inside base_href, then creates
		// missing folders so nested keys such as user/name can be written.
		if(!isInsideBase(path))return;
		Tool.createDirWithFileName(CodingoneActivity.base_href+path);
		Tool.saveFile(content, CodingoneActivity.base_href+path,isappend);
	}
	
	@JavascriptInterface
	public void delFile(String path){
		if(!isInsideBase(path))return;
		Tool.deleteFile(CodingoneActivity.base_href+path);
	}
	
	@JavascriptInterface
	public String readFile(String path){
		// A path outside base_href reads as an empty string, the same as a missing value.
		if(!isInsideBase(path))return "";
		return Tool.readFileToString(CodingoneActivity.base_href+path);
	}
	
	/**
	 * Both paths are made canonical so "..", "." and symbolic links are resolved before the prefix
	 * test: with base /data/app/ the path ../other resolves to /data/other and is rejected; a null
	 * path is rejected, and an I/O error while resolving returns false.
	 */
	private static boolean isInsideBase(String path)
	{
		if(path==null)return false;
		try {
			String base=CodingoneActivity.base_href;
			// An empty base_href is treated as the current directory for the base, while the
			// target is built from the raw path.
			File baseDir=new File("".equals(base)?".":base).getCanonicalFile();
			File target=new File(base+path).getCanonicalFile();
			String bp=baseDir.getPath();
			// The trailing separator keeps a sibling such as /data/appx from matching base
			// /data/app, and it also rejects a path that resolves to the base folder itself.
			if(!bp.endsWith(File.separator))bp+=File.separator;
			return target.getPath().startsWith(bp);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Location state is static: one manager and two listeners for the whole app, and LBSInfo keeps
	 * the last position between calls, so later requests can answer at once.
	 */
	public static LocationManager gpsManager=null;
	public static Map<String,String> LBSInfo=null;
	public static LocationListener netloc=null,gpsloc=null;
	@JavascriptInterface
	public void requestLBS()
	{  
		final CodingoneWebView cdv=codingoneWebView;
		// stopLBS always clears gpsManager, so the block below always registers fresh listeners.
		if(gpsManager!=null)stopLBS();
		if(gpsManager==null)
		{
			gpsManager = (LocationManager)codingoneActivity.getSystemService(Context.LOCATION_SERVICE);
			if(gpsManager.getProvider(LocationManager.GPS_PROVIDER)!=null)
			{
				// GPS updates at most every 3 seconds or 10 metres; each fix overwrites the shared
				// position and pushes it to this webview as a cdo_lbs event.
				gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, gpsloc=new LocationListener()
				{
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{}
					@Override
					public void onProviderEnabled(String provider)
					{}
					@Override
					public void onProviderDisabled(String provider)
					{}
					@Override
					public void onLocationChanged(Location location)
					{
						if(LBSInfo==null)LBSInfo=new HashMap<String,String>();
						LBSInfo.put("latitude",location.getLatitude()+"");
						LBSInfo.put("longitude",location.getLongitude()+"");
						codingoneActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(LBSInfo!=null&&LBSInfo.size()>0){
									JSONObject jobj=new JSONObject(LBSInfo);
									codingoneWebView.exeRawJavaScript("CodingOne.trigger('cdo_lbs',"+jobj.toString()+")");
								}
							}
						});
					}
				});
			}
			if(gpsManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null)
			{
				gpsManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, netloc=new LocationListener()
				{
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{}
					@Override
					public void onProviderEnabled(String provider)
					{}
					@Override
					public void onProviderDisabled(String provider)
					{}
					@Override
					public void onLocationChanged(Location location)
					{
						// The network listener fills in a position only while there is none, so
						// after a GPS fix or a cached value its results are ignored.
						if(LBSInfo==null){
							LBSInfo=new HashMap<String,String>();
							LBSInfo.put("latitude",location.getLatitude()+"");
							LBSInfo.put("longitude",location.getLongitude()+"");
							codingoneActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(LBSInfo!=null&&LBSInfo.size()>0){
										JSONObject jobj=new JSONObject(LBSInfo);
										codingoneWebView.exeRawJavaScript("CodingOne.trigger('cdo_lbs',"+jobj.toString()+")");
									}
								}
							});
						}
					}
				});
			}
		}
		try {
			// The cached last-known location, GPS first and then network, is used only when no
			// position was ever stored.
			if(LBSInfo==null)//第一次才使用最后位置缓存
			{
				Location location=gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(location==null){//没有打开gps
					location=gpsManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if(location!=null)
				{
					LBSInfo=new HashMap<String,String>();
					LBSInfo.put("latitude",location.getLatitude()+"");
					LBSInfo.put("longitude",location.getLongitude()+"");
				}
			}
			// With a position known, the page gets it at once; otherwise the listeners are
			// registered again at 3 seconds and 1 metre and the page waits for the first fix.
			if(LBSInfo!=null){//马上返回
				codingoneActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(LBSInfo!=null&&LBSInfo.size()>0){
							JSONObject jobj=new JSONObject(LBSInfo);
							cdv.exeRawJavaScript("CodingOne.trigger('cdo_lbs',"+jobj.toString()+")");
						}
					}
				});
			}else{//等待实时返回
				if(gpsloc!=null)gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, gpsloc);
				if(netloc!=null)gpsManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, netloc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void stopLBS()
	{
		// Both listeners are removed, but the listener objects and LBSInfo are kept, so a later
		// requestLBS can answer from the stored position.
		if(gpsManager!=null)
		{
			if(gpsloc!=null)gpsManager.removeUpdates(gpsloc);
			if(netloc!=null)gpsManager.removeUpdates(netloc);
			gpsManager=null;
		}
	}
	
	@JavascriptInterface
	public void startNavigation(String action,String mode)
	{
    	// action is JSON with startlat, startlng, startname, destlat, destlng and destname; a
    	// parse error or missing key is logged and nothing opens.
    	final JSONTokener jtk = new JSONTokener(action);
		try {
			JSONObject jobj=(JSONObject) jtk.nextValue();
			String startlat=jobj.getString("startlat");
			String startlng=jobj.getString("startlng");
			String startname=jobj.getString("startname");
			
			String destlat=jobj.getString("destlat");
			String destlng=jobj.getString("destlng");
			String destname=jobj.getString("destname");
			
			// The Baidu map app is preferred and gets coordinates converted by BD09_encrypt, which
			// returns latitude first; mode is passed through unchanged.
			if(isAppInstalled("com.baidu.BaiduMap"))//使用百度地图
			{
				String[] startjwd=BD09_encrypt(startlat,startlng);
				String[] destjwd=BD09_encrypt(destlat,destlng);
				String dest="latlng:"+destjwd[0]+","+destjwd[1]+"|name:"+destname;
				String origin="latlng:"+startjwd[0]+","+startjwd[1]+"|name:"+startname;
				Intent intent = Intent.getIntent("intent://map/direction?"+ "origin="+origin+"&destination="+dest+"&mode="+mode+"&src=CodingOne|CodingOne"
				+ "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
				codingoneActivity.startActivity(intent);
			}else if(isAppInstalled("com.autonavi.minimap")){//使用高德地图
				// For the Amap app, mode maps to t: driving 2, transit 1, walking 4, anything else
				// 3; coordinates are passed unconverted.
				String type="3";
				if("driving".equals(mode))type="2";
				else if("transit".equals(mode))type="1";
				else if("walking".equals(mode))type="4";
				Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("androidamap://route?sourceApplication=" +"CodingOne"
				+"&slat="+startlat+"&slon="+startlng+"&sname="+startname+"&dlat="+destlat+"&dlon="+destlng+"&dname="+destname
				+"&dev=0&m=0&t="+type+"&showType=1"));
				intent.addCategory("android.intent.category.DEFAULT");
				codingoneActivity.startActivity(intent);
			}else{
				toast("请先安装百度或高德地图APP",Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void getTransData(final String yzm)
	{
		 // Data passed in by the scene opener through ACTIVITY_TRANSDATA is returned as Base64,
		 // with a missing value sent as an empty string.
		 final String res=codingoneActivity.transdata==null?"":codingoneActivity.transdata;
	     final CodingoneWebView meview=codingoneWebView;
	     codingoneActivity.runOnUiThread(new Runnable()
	     {
				@Override
				public void run()
				{
					meview.exeRawJavaScript("CodingOne.fireMessage('"+yzm+"','"+Base64.encodeToString(res.getBytes(), Base64.NO_WRAP)+"')");
				}
	     }); 
	}
	
	@JavascriptInterface
	public void get(String key,String db,int del,final String yzm)
	{
		if(!"".equals(db))db+="/";
		// The value is read before any delete, so del set to non-zero gives read-once behaviour; a
		// missing or refused key returns an empty string.
		final String res=readFile(db+key);
		if(del!=0)delFile(db+key);
		final CodingoneWebView meview=codingoneWebView;
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				meview.exeRawJavaScript("CodingOne.fireMessage('"+yzm+"','"+Base64.encodeToString(res.getBytes(), Base64.NO_WRAP)+"')");
			}
		});
	}
	
	@JavascriptInterface
	public void checkUpdate(final String yzm)
	{
		boolean hasnew=false;
		// The version check runs only when isview is false; an empty response counts as no update,
		// and any response that differs from app_version counts as a new version.
		if(!CodingoneActivity.isview){
			String purl="http://app.builder.example/getappversion.html?appid="+CodingoneMain.app_id+"&version="+CodingoneActivity.app_version;
			String lastversion=Tool.readFileToString(purl);
			if(!"".equals(lastversion)&&!lastversion.equals(CodingoneActivity.app_version))hasnew=true;
		}
		
		final CodingoneWebView meview=codingoneWebView;
		final String res=hasnew?"1":"0";
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The answer is an unquoted 1 or 0 followed by 1, the numeric reply form also used
				// by existsLayout.
				meview.exeRawJavaScript("CodingOne.fireMessage('"+yzm+"',"+res+",1)");
			}
		});
	}
	
	@JavascriptInterface
	public void toUpdate()
	{
		// Only sets the shared flag; this method starts no download or install itself.
		CodingoneMain.needupdate=true;
	}
	
	@JavascriptInterface
	public void setPullUrl(String url)
	{
		// Writes the same PUSHURL file as setPushUrl, so whichever is called last wins.
		Tool.saveFile(url, CodingoneActivity.base_href+"PUSHURL",false);
	}
	
	@JavascriptInterface
	public void getVersionName(final String yzm)
	{
		final CodingoneWebView meview=codingoneWebView;
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Replies with app id and version joined by "@", Base64-encoded.
				meview.exeRawJavaScript("CodingOne.fireMessage('"+yzm+"','"+Base64.encodeToString((CodingoneMain.app_id+"@"+CodingoneActivity.app_version).getBytes(), Base64.NO_WRAP)+"')");
			}
		});
	}
	
	@JavascriptInterface
	public void toast(String toast,int timelen)
	{
		toas(toast,timelen);
	}

	@JavascriptInterface
	public void changeLanguage(int lang)
	{
		// The language is set for the running app and saved to the LANGUAGE file, so it is kept
		// after a restart.
		CodingoneActivity.APP_LANGUAGE=lang;
		Tool.saveFile(lang+"",CodingoneActivity.base_href+"LANGUAGE",false);
	}
	
	@JavascriptInterface
	public void setPushUrl(String url)
	{
		Tool.saveFile(url+"",CodingoneActivity.base_href+"PUSHURL",false);
	}

	@JavascriptInterface
	public void invalidate()
	{
    	codingoneActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
        		codingoneWebView.invalidate();
            }
        });
	}
	
	/**
	 * Static so it can run without a helper; it posts to CodingoneMain.acxt and reuses one shared
	 * Toast, so a new message replaces the text of the one on screen instead of queueing; timelen
	 * 1 creates it as long, any other value as short.
	 */
	public static void toas(final String toast,final int timelen)
	{
		CodingoneMain.acxt.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int mytimelen=Toast.LENGTH_SHORT;
				if(timelen==1)mytimelen=Toast.LENGTH_LONG;
				if(CodingoneMain.toast==null){
					CodingoneMain.toast=Toast.makeText(CodingoneMain.getActivity(), toast,mytimelen);
				}else{
					CodingoneMain.toast.setText(toast);
					CodingoneMain.toast.setDuration(timelen);
				}
				CodingoneMain.toast.show();
			}
		});
	}
	
	//将高德坐标（国测局GCJ-02坐标）转换成百度的（bd-09坐标）
	private String[] BD09_encrypt(String gg_lat,String gg_lon) {
		double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
		double x = Double.parseDouble(gg_lon);
		double y = Double.parseDouble(gg_lat);
		// The longitude and latitude are treated as a point in the plane; a small sine term is
		// added to its radius and a cosine term to its angle, and the shifted point is converted
		// back with fixed offsets, returning latitude at index 0 and longitude at index 1 as
		// strings.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
		// 高德转换到百度坐标
		String[] strArray = { "" + (z * Math.sin(theta) + 0.006),"" + (z * Math.cos(theta) + 0.0065) };
		return strArray;
	}
	
	private boolean isAppInstalled(String packagename)
	{
		 PackageInfo packageInfo;  
        try {   
            packageInfo = codingoneActivity.getPackageManager().getPackageInfo(packagename, 0);  
        } catch (PackageManager.NameNotFoundException e) {   
        	packageInfo = null;   
            e.printStackTrace();  
        }  
        if(packageInfo ==null){  
            return false;  
        }else{  
            return true;  
        }  
	}
	
	/**
	 * Set once by the constructor; the webview is also the default target for replies, and the two
	 * volume flags are plain public state with no readers in this class.
	 */
	public CodingoneActivity codingoneActivity=null;
	public CodingoneWebView codingoneWebView=null;
	public boolean volumedown=false,volumeup=false;
	public int pview_id=0;
	
	@JavascriptInterface
	public void setUserAgent(final String agent)
	{
		codingoneActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				codingoneWebView.getSettings().getUserAgentString();
				// Posted to the UI thread because WebSettings changes must be made there; the new
				// agent applies to later requests from this webview.
				codingoneWebView.getSettings().setUserAgentString(agent);
			}
		});
	}
}
