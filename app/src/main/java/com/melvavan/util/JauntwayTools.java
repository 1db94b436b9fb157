/*
 * Static helpers shared across the app, several of which also fill public static fields that other
 * code reads later. getSDPath sets sdDir, jingweiPath and lstMount, and createPrjDir builds on
 * jingweiPath, so it must run after getSDPath. getTimezoneByLatlng caches its last good answer in
 * jsonCurTimezone, and getUniqueID keeps a per-process counter. The two coordinate lookups fetch
 * JSON over HTTP through httpGet and report failure as null or "" instead of throwing.
 */
package com.melvavan.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.galdeno.DatabaseHelper;
import com.melvavan.service.location.LocationService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 公用工具：SD卡目录、网络状态、唯一编号、目的地、时区和地址查询
 */
public class JauntwayTools {
	/** SD卡根目录 */
	public static String sdDir = "";
	/** 本应用目录，其下data存数据库，image存图片 */
	public static String jingweiPath = "";
	/** 已挂载的存储目录，第一个为sdDir */
	public static List<String> lstMount = null;
	/** 是否正在扫描媒体库 */
	public static boolean isPicScanning = false;
	/** 最近一次查到的时区：timeZoneId和rawOffset（秒） */
	public static JSONObject jsonCurTimezone = null;
	/** 本机时区的rawOffset（秒） */
	public static int defaultTimezoneOffset = TimeZone.getDefault().getRawOffset() / 1000;

	/**
	 * Last time passed to getUniqueID and how many IDs have already reused it. Both are guarded by
	 * the class lock of that synchronized method.
	 */
	private static long lastUniqueTime = 0;
	private static int uniqueSequence = 0;

	/** 取SD卡目录和其它已挂载的存储 */
	public static String getSDPath() {
		sdDir = Environment.getExternalStorageDirectory().getPath();
		jingweiPath = sdDir + "/Jwei";
		lstMount = new ArrayList<String>();
		lstMount.add(sdDir);
		try {
			// Each line of /proc/mounts reads "device mountpoint fstype options ...", so parts[1]
			// is the mount point and parts[2] is the file system type.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] parts = line.split(" ");
				if (parts.length > 2 && parts[2].matches("vfat|fuse|sdcardfs")
						&& parts[1].matches("/(mnt|storage)/.+") && !lstMount.contains(parts[1])) {
					lstMount.add(parts[1]);
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sdDir;
	}

	/** 建立应用目录及其data、image子目录 */
	public static void createPrjDir() {
		// Both paths are built from jingweiPath, so getSDPath must have run first.
		new File(jingweiPath + "/data").mkdirs();
		new File(jingweiPath + "/image").mkdirs();
	}

	public static boolean isNetworkConnected(Context context) {
		return LocationService.isNetworkConnected(context);
	}

	/** 会员编号_时间，登录前生成的编号以"_"开头 */
	public static synchronized String getUniqueID(long time) {
		// Repeated times get a counting suffix. With memberNo "M", three calls with 1000 give
		// "M_1000", "M_1000_1" and "M_1000_2", and a different time resets the count to 0.
		uniqueSequence = time == lastUniqueTime ? uniqueSequence + 1 : 0;
		lastUniqueTime = time;
		return MemberInfo.memberNo + "_" + time + (uniqueSequence == 0 ? "" : "_" + uniqueSequence);
	}

	/** 地址中提到的目的地："DestCode,DestName,DestFullName"，没有时返回"" */
	public static String getDestInfo(String address, DatabaseHelper dbhelper) {
		String destinfo = "";
		Cursor cursor = null;
		try {
			// instr keeps destinations whose name appears inside the address, and ordering by name
			// length returns the longest such name first. Rows with an empty DestName are
			// excluded. Any error, including a failed open, is logged and the method returns "".
			cursor = dbhelper.open().rawQuery("select DestCode,DestName,DestFullName from t_destinationinfo"
					+ " where DestName<>'' and instr(?,DestName)>0 order by length(DestName) desc", new String[] { address });
			if (cursor.moveToFirst()) {
				destinfo = cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return destinfo;
	}

	/** 查询坐标所在时区，记入jsonCurTimezone；失败返回null */
	public static JSONObject getTimezoneByLatlng(double lng, double lat) {
		try {
			JSONObject json = new JSONObject(httpGet("http://maps.googleapis.com/maps/api/timezone/json?location="
					+ lat + "," + lng + "&timestamp=" + new Date().getTime() / 1000 + "&sensor=false"));
			// Only a status of "OK" replaces the cache, so a failed lookup leaves the previous
			// jsonCurTimezone in place.
			if ("OK".equals(json.optString("status"))) {
				jsonCurTimezone = json;
				return json;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 查询坐标的地址，失败返回"" */
	public static String getAddress(double lng, double lat) {
		try {
			JSONObject json = new JSONObject(httpGet("http://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ lat + "," + lng + "&language=zh-CN&sensor=false"));
			// The first result's formatted_address is returned. An empty results array throws, and
			// the catch turns that into "".
			return json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 关闭出错时仍打开的流；null不处理 */
	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole response body as UTF-8 and joins its lines without the line breaks, which
	 * JSON parsing does not need. The 15 s timeouts cover connecting and each read. The connection
	 * is disconnected in finally, on success and on failure alike.
	 */
	private static String httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line);
			}
			reader.close();
			return text.toString();
		} finally {
			conn.disconnect();
		}
	}
}
