/*
 * Hosts the Cordova web UI and sets up the native side around it. onCreate loads the bundled page,
 * sets push delivery hours, prepares storage and the database, initializes the updater, warns when
 * offline, and starts the picture scanning service. onActivityResult turns camera and plugin
 * sign-in results into broadcasts for JpegToolPlugin, QQSDKPlugin and SinaSDKPlugin. Those plugins
 * read the static flags and the picture path set here. The static webView exposes the page to
 * other code once onCreate has run.
 */
package com.melvavan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.melvavan.pic.FileScan;
import com.melvavan.pic.LocalPicService;
import com.melvavan.plugin.JpegToolPlugin;
import com.melvavan.plugin.QQSDKPlugin;
import com.melvavan.plugin.SinaSDKPlugin;
import com.melvavan.util.Constant;
import com.melvavan.util.JauntwayTools;
import com.galdeno.SqliteDB;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.LOG;

public class App extends DroidGap {
	public static WebView webView;
	// 是否运行标记
	public static boolean active = false;

	/**
	 * Creates the web view on first use, so loadUrl works even before init has run. keepRunning
	 * defaults to true when the property is unset.
	 */
	@Override  
    public void loadUrl(String url)  
    {  
		if(appView == null){
			init();
		}  
        root.setBackgroundResource(R.drawable.bg);  
        keepRunning = getBooleanProperty("keepRunning", true);  
        appView.loadUrl(url);  
    }  
	
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl("file:///android_asset/www/index.html");
		JPushInterface.init(getApplicationContext());
		// Copied only after loadUrl, because that call is what creates appView.
		webView = appView;
		// 添加极光推送定时
		Set<Integer> days = new HashSet<Integer>();
		// All seven day values are added, so pushes are allowed every day between hours 10 and 22.
		days.add(1);
		days.add(2);
		days.add(3);
		days.add(4);
		days.add(5);
		days.add(6);
		days.add(7);
		JPushInterface.setPushTime(getApplicationContext(), days, 10, 22);

		// 获取SD卡地址
		JauntwayTools.getSDPath();
		JauntwayTools.createPrjDir();
		
		SqliteDB sqlitedb = new SqliteDB(getApplicationContext());
		sqlitedb.initDatabase();
		
		// 初始化检查更新
		ApkUpdateUtil.init(this, getContext());
		
		// 判断网络连接是否可用
		if (!JauntwayTools.isNetworkConnected(getApplicationContext())) {
			// Only warns; the user can still choose to continue offline.
			promptNetConn(this);
		}
		
		/** 启动图片扫描服务 */
		if (!isRunService("com.melvavan.pic.LocalPicService")) {
			// Started only when no running service has exactly this class name, so reopening the
			// activity does not request it again.
			Intent intent2 = new Intent();
			intent2.setClass(getApplicationContext(), LocalPicService.class);
			startService(intent2);
		}
		
	}

	@Override
	public void onDestroy() {
		LOG.d(App.class.getSimpleName(), "onDestroy");
		super.onDestroy();
		System.out.println("onDestroy=============@");
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;
		System.out.println("onStart=============@");
	}

	@Override
	protected void onStop() {
		super.onStop();
		appView.clearHistory();
		appView.clearCache(true);
		System.out.println("onStop=============@");
	}

	@Override
	protected void onPause() {
		// History and cache are cleared on pause and again on stop, so the page keeps no back
		// stack or cached content while the app is in the background.
		appView.clearHistory();
		appView.clearCache(true);
		System.out.println("onpause=============@");
		super.onPause();
	}

	/**
	 * Choosing exit finishes the activity and ends the process; choosing continue just closes the
	 * dialog.
	 */
	private static void promptNetConn(final Context con) {
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle("提示")
				.setMessage("网络不给力,是否继续？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								((Activity) con).finish();
								System.exit(0);
							}
						})
				.setNegativeButton("继续", null).show();
	}
	/**
	 * Compares the full class name of every running service. The process loop below only prints
	 * names and does not affect the result.
	 */
	private boolean isRunService(String serverName) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			System.out.println(service.service.getClassName());
			if (serverName.equals(service.service.getClassName())) {
				isServiceRunning = true;
			}
		}
		List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
			String processName = appProcessInfo.processName;
			System.out.println("ApplicationInfo-->" + processName);
		}
		return isServiceRunning;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches that carry data are tested first, so the later requestCode 3 and 8 branches
		// only handle a null data intent, meaning the screen was cancelled.
		super.onActivityResult(requestCode, resultCode, data);
		/** 相机 */
		if (requestCode == 3 && data != null) {
			Bitmap mTmpBmp = data.getParcelableExtra("data");
			// The image is saved before the broadcast, so the plugin finds Constant.memberPicPath
			// already set, or null if the file could not be opened.
			saveImage(mTmpBmp);
			Intent intent = new Intent();
			intent.setAction(JpegToolPlugin.ACTION);
			sendBroadcast(intent);
		}else if(requestCode == 8 && data != null){
			/** QQ */
			QQSDKPlugin.resultFlag = true;
			// The result intent itself is forwarded as the broadcast, so the plugin receives all
			// its extras unchanged.
			data.setAction(QQSDKPlugin.ACTION);
            sendBroadcast(data);
		}else if(requestCode == 32973 && data != null){
			/** SINA */
			SinaSDKPlugin.resultFlag = true;
			data.setAction(SinaSDKPlugin.ACTION);
            sendBroadcast(data);
            // The SSO handler also receives the raw result when the plugin has one.
            if(SinaSDKPlugin.mSsoHandler != null){
				SinaSDKPlugin.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}else if(requestCode == 3){
			/** 裁剪被取消：唤醒等待的插件，没有新的头像 */
			sendBroadcast(new Intent(JpegToolPlugin.ACTION));
		}else if(requestCode == 8){
			/** QQ授权画面被取消 */
			QQSDKPlugin.resultFlag = false;
			sendBroadcast(new Intent(QQSDKPlugin.ACTION));
		}
	}
	private void saveImage(Bitmap mTmpBmp) {
		// 随机命名文件名
		String newName = FileScan.getPicName(System.currentTimeMillis(),false);
		String newPath = JauntwayTools.jingweiPath+ "/image/";
		// For example, name N becomes jingweiPath followed by /image/N_mpic.JPG.
		String imgSavePath = newPath + newName + "_mpic.JPG";
		Constant.memberPicPath = imgSavePath;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imgSavePath);
			// Quality 100 is the highest JPEG quality setting.
			mTmpBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// 没有写出图片，不公布路径
			Constant.memberPicPath = null;
		}finally{
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
