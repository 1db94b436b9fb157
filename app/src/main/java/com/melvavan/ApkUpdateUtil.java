/*
 * Checks a server for a newer build of the app, downloads the APK while showing progress in a
 * notification, and hands the file to the system installer. All state is kept in static fields.
 * init records the installed version, getServerVer overwrites the NEW_ fields and the download
 * URL, and UpdateApkHandler compares them. Control runs from updateVersion on a worker thread,
 * through message 999 to the handler, then doNewVersionUpdate, a download thread, an empty message
 * back to the handler, and finally installApk. init must run first, because every later step uses
 * the handler and context it stores.
 */
package com.melvavan;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvavan.util.JauntwayTools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkUpdateUtil {

	/**
	 * Null until doNewVersionUpdate sets both fields. The download thread and installApk reuse
	 * them, all under notification id 110, so every step updates the same entry.
	 */
	private static NotificationManager updateNotificationManager = null;
	private static Notification updateNotification = null;
	/**
	 * Created once in init. A plain Handler binds to the looper of the thread that creates it, so
	 * messages sent from the worker threads are handled on the thread that called init.
	 */
	private static Handler UPDATE_APK_HANDLER = null;
	
	public static int CURRENT_VERSION_CODE;  	// 当前版本号
	public static String CURRENT_VERSION_NAME; // 当前版本名
	/**
	 * Starts equal to the current code and is reset to it whenever a check fails, so the handler's
	 * greater-than test only passes after a successful check that reports a higher code.
	 */
	public static int NEW_VERSION_CODE; 	// 新版本号
	public static String NEW_VERSION_NAME; // 新版本名
	public static String NEW_VERSION_MSG; // 新版本描述
	public static Activity APP_ACTIVITY;
	public static Context APP_CONTEXT;

	/**
	 * The download writes this name under the external storage root and installApk reads the same
	 * path, so the two must match.
	 */
	public static String UPDATE_SERVERAPK = "MelvaVan__release.apk";
	public static String URL_VERSION_JS = "http://app.update-server.example/version.json";
	public static String URL_APK_PATH = "http://app.update-server.example/MelvaVan__release.apk";
	public static int isMustUpdate = 0;

	private ApkUpdateUtil(){
	}
	
	/** 初始化操作 */
	public static void init(Activity activity, Context appContext){
		Log.i(ApkUpdateUtil.class.getSimpleName(), "ApkUpdateUtil init.");
		// Only the first call creates the handler; later calls just refresh the activity, context
		// and version fields.
		if(UPDATE_APK_HANDLER == null){
			UPDATE_APK_HANDLER = new UpdateApkHandler();
		}
		APP_ACTIVITY = activity;
		APP_CONTEXT = appContext;
		try {
			String packName = appContext.getPackageName();
			CURRENT_VERSION_CODE = appContext.getPackageManager().getPackageInfo(packName, 0).versionCode;
			CURRENT_VERSION_NAME = appContext.getPackageManager().getPackageInfo(packName, 0).versionName;
			// Because the new version starts as the current one, no update is seen until a check
			// succeeds.
			NEW_VERSION_CODE = CURRENT_VERSION_CODE;
			NEW_VERSION_NAME = CURRENT_VERSION_NAME;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}
	}
	
	/** 检查更新版本 */
	public static void updateVersion(){
		// Network work runs off the calling thread. Only a successful check posts 999, and the
		// handler then decides whether the version is newer.
		new Thread() {
			public void run() {
				if (getServerVer()) {
					UPDATE_APK_HANDLER.sendEmptyMessage(999);
				}
			}
		}.start();
	}
	/**
	 * Reads to the end of the stream in 1024-byte steps, entirely into memory, and closes both
	 * streams.
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception {   
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
        byte[] buffer = new byte[1024];   
        int len = 0;   
        while( (len=inStream.read(buffer)) != -1 ){   
            outStream.write(buffer, 0, len);   
        }   
        outStream.close();   
        inStream.close();   
        return outStream.toByteArray();   
     } 
	/** 获取服务器上的版本信息 */
	public static boolean getServerVer() {
		// Having no connection counts as having no update. The new fields are reset so that an
		// earlier result cannot trigger a download.
		if (!JauntwayTools.isNetworkConnected(APP_CONTEXT)) {
			NEW_VERSION_CODE = CURRENT_VERSION_CODE;
			NEW_VERSION_NAME = CURRENT_VERSION_NAME;
			return false;
		}
		URL url = null;
		HttpURLConnection con = null;
		BufferedReader bReader = null;
		try {
			url = new URL(URL_VERSION_JS);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(false);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			con.setRequestProperty("Charset", "utf-8");
            con.connect();
            
            InputStream inStream = con.getInputStream();
            byte[] data = readInputStream(inStream);
            // The body must be a JSON array and only its first object is read, e.g.
            // [{"verCode":"12","verName":"1.2"}] yields code 12 and name 1.2.
            JSONArray array = new JSONArray(new String(data, "utf-8"));
            JSONObject json = array.getJSONObject(0);
			NEW_VERSION_CODE = Integer.parseInt(json.getString("verCode"));
			NEW_VERSION_NAME = json.getString("verName");
			// optString gives an empty string for a missing key, so the default URL is kept unless
			// the server sends one.
			if(!json.optString("downloadUrl").equals("")){
				URL_APK_PATH = json.getString("downloadUrl");
			}
			if(json.has("msg") && json.get("msg")!=null){
				NEW_VERSION_MSG = json.getString("msg");
			}else{
				NEW_VERSION_MSG = "无具体内容";
			}
			if(json.has("isMustUpdate")){
				isMustUpdate = json.getInt("isMustUpdate");
			}
			return true;
		} catch (Exception e){
			NEW_VERSION_CODE = CURRENT_VERSION_CODE;
			NEW_VERSION_NAME = CURRENT_VERSION_NAME;
			e.printStackTrace();
		} finally{
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return false;
	}

	/** 执行有新版本后的更新操作 */
	public static void doNewVersionUpdate() {
		// Posts entry 110 at 0% before the download starts, so the progress updates have an entry
		// to replace.
		updateNotificationManager = (NotificationManager) APP_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateNotification.icon = R.drawable.ic_house;
		updateNotification.tickerText = "开始下载"; // “开始下载”
		updateNotification.setLatestEventInfo(APP_CONTEXT, "老马识途", "0%", null);
		updateNotificationManager.notify(110, updateNotification);
		/** 下载新版本 */
		try {
			// Returns as soon as the download thread starts; errors during the transfer are
			// reported inside that thread.
			downApkFile(URL_APK_PATH);
		} catch (Exception e) {
			e.printStackTrace();
			updateNotification.setLatestEventInfo(APP_CONTEXT, "下载失败", "", null);
		}
	}

	/** 下载APK文件 */
	public static void downApkFile(final String urlString) {
		new Thread() {
			public void run() {
				FileOutputStream fos = null;
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					int compare = 0;
					int count = 0;
					long total = 0;
					URL url = new URL(urlString);
					int fileLen;
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestProperty("User-Agent", "PacificHttpClient");
					if (count != 0) {
						conn.setRequestProperty("RANGE", "bytes=" + count + "-");
					}
					// Allows up to 10 s to connect and 30 s between reads before falling into the
					// failure branch.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					// The length is -1 when the server sends none, which turns off the progress
					// updates below.
					fileLen = conn.getContentLength();
					// A 404 is turned into the failure notification here. Other error codes fail
					// when getInputStream throws.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw new Exception("fail!");
					}
					is = conn.getInputStream();
					if (is != null) {
						// Overwrites any earlier download saved at the same path.
						File file = new File(Environment.getExternalStorageDirectory(), UPDATE_SERVERAPK);
						fos = new FileOutputStream(file);
				        byte buf[] = new byte[1024]; 
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
							// 设置总共读取的字节数
							count += ch;
							total += ch;
							// 每增加约10%刷新一次通知栏进度（长度未知时不显示进度）
							if (fileLen > 0 && (compare == 0 || (int) (((total * 100) / fileLen)) - 10 > compare)) {
								// The first chunk always posts progress. After that, the percent
								// must exceed compare by more than 10. For example, with compare
								// at 10 the next post fires at 21%, then compare becomes 20 and
								// the following post fires at 31%.
								compare += 10;
								updateNotification.setLatestEventInfo(
										APP_CONTEXT,
										"正在下载",
										(int) (((total * 100) / fileLen)) + "%", null);
								updateNotificationManager.notify(110,updateNotification);
							}
						}
					}
					fos.flush();
					fos.close();
					// Nulling fos keeps the finally block from closing it a second time.
					fos = null;
					// Only reached after the whole body is written, so a failed transfer never
					// leads to installation.
					downAfterSendMessage();
				} catch (Exception e) {
					e.printStackTrace();
					updateNotification.setLatestEventInfo(APP_CONTEXT, "下载失败", "", null);
					updateNotificationManager.notify(110, updateNotification);
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/** 下载APK文件之后发送消息 */
	public static void downAfterSendMessage() {
		// obtainMessage leaves what at 0, which sends UpdateApkHandler to its install branch.
		new Thread() {
			public void run() {
				Message message = UPDATE_APK_HANDLER.obtainMessage();
				UPDATE_APK_HANDLER.sendMessage(message);
			}
		}.start();
	}
	
	/** 安装APK文件 */
	public static void installApk() {
		// 下载完成之后自动清除通知栏信息
		if (updateNotification != null) {
			// The progress entry is removed only if doNewVersionUpdate created one, since it sets
			// the manager in the same step.
			updateNotificationManager.cancel(110);
		}
		File apkfile = new File(Environment.getExternalStorageDirectory(),
				UPDATE_SERVERAPK);
		// ACTION_VIEW with the package-archive type opens the system installer on the downloaded
		// file.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkfile),
				"application/vnd.android.package-archive");
		// The activity is finished right after the installer starts.
		APP_CONTEXT.startActivity(i);
		// 干掉当前的程序
		APP_ACTIVITY.finish();
	}
}
