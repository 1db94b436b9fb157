/*
 * Gathers the device's serving and neighbouring cell data and its connected Wi-Fi access point,
 * and turns them into a position. The data is posted as JSON to a geolocation web service on a
 * background AsyncTask. A second path starts the Baidu location client instead. Scanned lists are
 * cached in hashmapCellWifiInfo under "cellInfo" and "wifiInfo" and are also serialized into
 * GPSUtil.cellWifiInfos, and cellWifiLocByJson rebuilds the same two lists from such a string.
 * Both paths store their result in the shared location field and then call the abstract
 * onLocationChanged, which a subclass implements and in which it reads getLocation().
 */
package com.melvavan.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CellWifiLocation {

	/**
	 * Last fix. It is written by the Baidu listener, by callGeolocation on the task's worker
	 * thread and by onPostExecute, and it stays null until one of them succeeds.
	 */
	private Location location = null;
	/**
	 * Holds the application context taken in the constructor, so this object never keeps an
	 * Activity alive.
	 */
	private Context context = null;

	/**
	 * Checked by cellWifiLoc and cellWifiLocByJson just before they start a CellTask. When false,
	 * they still scan or parse the data but send no request.
	 */
	private boolean blnRequestLocation = true;
	LocationClient mLocationClient = null;

	/**
	 * Copied into the extras of each CellTask result under "tempID". The value is read when
	 * onPostExecute runs, not when the task starts.
	 */
	private String tempID = "";
	ArrayList<CellIDInfo> lstCellIdInfos;
	ArrayList<WifiInfo> lstWifi;
	/**
	 * Cache keyed "cellInfo" and "wifiInfo". While it is non-empty, cellWifiLoc reuses it instead
	 * of scanning, so fresh data needs getCellWifiInfo or an emptied map.
	 */
	private HashMap<String, ArrayList> hashmapCellWifiInfo = new HashMap<String, ArrayList>();

	/**
	 * Returns the live map, not a copy, so clearing it forces the next cellWifiLoc to scan again.
	 */
	public HashMap<String, ArrayList> getHashmapCellWifiInfo() {
		return hashmapCellWifiInfo;
	}

	/**
	 * Any non-empty map set here is used as-is by cellWifiLoc, so it must hold ArrayLists of the
	 * matching element types under "cellInfo" and "wifiInfo".
	 */
	public void setHashmapCellWifiInfo(
			HashMap<String, ArrayList> hashmapCellWifiInfo) {
		this.hashmapCellWifiInfo = hashmapCellWifiInfo;
	}

	public String getTempID() {
		return tempID;
	}

	public void setTempID(String tempID) {
		this.tempID = tempID;
	}

	public ArrayList<CellIDInfo> getLstCellIdInfos() {
		// Scans lazily when the list is null or empty. A scan that finds no cell location yields
		// null, so the next call scans again. The result is not put into hashmapCellWifiInfo.
		if (lstCellIdInfos == null || lstCellIdInfos.size() == 0) {
			CellIDInfoManager cellInfoManager = new CellIDInfoManager();
			lstCellIdInfos = cellInfoManager.getCellIDInfo(context);
		}
		return lstCellIdInfos;
	}

	public void setLstCellIdInfos(ArrayList<CellIDInfo> lstCellIdInfos) {
		this.lstCellIdInfos = lstCellIdInfos;
	}

	/**
	 * No lazy fill here: the list is null until getCellWifiInfo has run.
	 */
	public ArrayList<WifiInfo> getLstWifi() {
		return lstWifi;
	}

	public void setLstWifi(ArrayList<WifiInfo> lstWifi) {
		this.lstWifi = lstWifi;
	}

	public boolean isBlnRequestLocation() {
		return blnRequestLocation;
	}

	public void setBlnRequestLocation(boolean blnRequestLocation) {
		this.blnRequestLocation = blnRequestLocation;
	}

	/**
	 * Read by onLocationChanged implementations; null before the first fix.
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * 基站信息实体
	 */
	public class CellIDInfo {
		/**
		 * Set only for the serving cell; neighbour entries leave this null and isRoaming false.
		 */
		public String networkCountryIso;
		/**
		 * Holds the GSM cell id or, on CDMA, the base station id.
		 */
		public int cellId;
		public String mobileCountryCode;
		/**
		 * Two-digit GSM MNC, or on CDMA the system id as a decimal string, e.g. 13844 becomes
		 * "13844".
		 */
		public String mobileNetworkCode;
		/**
		 * GSM LAC, or on CDMA the network id.
		 */
		public int locationAreaCode;
		public String radioType;
		public boolean isRoaming;
	}

	/**
	 * Inner, non-static class, so each instance needs an enclosing CellWifiLocation, which
	 * cellWifiLocByJson supplies implicitly.
	 */
	public class WifiInfo {
		public WifiInfo() {
		}

		public WifiInfo(String macV, int signalV, String ssidV) {
			mac = macV;
			dBm = signalV;
			ssid = ssidV;
		}

		public WifiInfo(ScanResult scanResult) {
			mac = scanResult.BSSID;
			// ScanResult.level is the received signal in dBm.
			dBm = scanResult.level;
			ssid = scanResult.SSID;
		}

		public String mac;
		public int dBm;
		public String ssid;

		/**
		 * Two entries match only when both mac and dBm match, and ssid is ignored, so the same
		 * access point at -50 and -60 dBm counts as different. The other entry's mac must not be
		 * null because equals is called on it.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof WifiInfo) {
				WifiInfo wifiInfo = (WifiInfo) o;
				return wifiInfo.dBm == dBm && wifiInfo.mac.equals(mac);
			}
			return false;
		}
	}

	/**
	 * Construct for <code>CellWifiLocation</code> using the application context.
	 * 
	 * @param context
	 *            context
	 */
	public CellWifiLocation(Context context) {
		// getApplicationContext is taken at once, so the passed Activity or Service is not
		// retained.
		this.context = context.getApplicationContext();
	}

	/**
	 * Called on the main thread, from onPostExecute or from the Baidu listener, after location has
	 * been set.
	 */
	public abstract void onLocationChanged();

	/**
	 * 获取基站和Wifi信息
	 * 
	 * @return 基站和Wifi信息
	 */
	public HashMap<String, ArrayList> getCellWifiInfo() {
		// The cache is emptied first, so if scanning throws partway, the cache holds only what was
		// stored before the failure. An empty cache is rescanned by the next cellWifiLoc.
		hashmapCellWifiInfo.clear();
		HashMap<String, ArrayList> mapCellWifiInfo = new HashMap<String, ArrayList>();
		try {
			CellIDInfoManager cellInfoManager = new CellIDInfoManager();
			// Null when the phone reports no cell location. That null is stored under "cellInfo",
			// and callGeolocation then sends no request.
			lstCellIdInfos = cellInfoManager.getCellIDInfo(context);

			mapCellWifiInfo.put("cellInfo", lstCellIdInfos);
			hashmapCellWifiInfo.put("cellInfo", lstCellIdInfos);

			WifiInfoManager wifiInfoManager = new WifiInfoManager();
			lstWifi = wifiInfoManager.getWifiInfo(context);

			mapCellWifiInfo.put("wifiInfo", lstWifi);
			hashmapCellWifiInfo.put("wifiInfo", lstWifi);

			// Serializes the cached map into the global GPSUtil.cellWifiInfos. cellWifiLocByJson
			// reads entries back by the same field names that CellIDInfo and WifiInfo use.
			GPSUtil.cellWifiInfos = JsonUtils
					.parseObj2Json(getHashmapCellWifiInfo());
			Log.d("debug", "获取基站和Wifi信息:" + GPSUtil.cellWifiInfos);

		} catch (Exception ex) {
			// Any exception is logged and swallowed, and the returned map holds only the entries
			// put before the failure.
			Log.d("debug", "获取基站和Wifi信息出错：" + ex.getMessage());
			ex.printStackTrace();
		}
		return mapCellWifiInfo;
	}

	/**
	 * Expects an object with "cellInfo" and "wifiInfo" arrays. The parsed lists go only to the
	 * task and replace neither lstCellIdInfos, lstWifi nor the cache.
	 */
	public void cellWifiLocByJson(String wificell) {
		try {
			JSONObject jsonobj = new JSONObject(wificell);

			ArrayList<CellIDInfo> cellInfoLst = null;
			// JSONObject.get throws JSONException for a missing key. The catch at the end swallows
			// it, so a string lacking either key sends nothing.
			Object jo = jsonobj.get("cellInfo");
			if (jo != null) {
				cellInfoLst = new ArrayList<CellIDInfo>();
				// The value is re-parsed from its string form, so it must be a JSON array. A JSON
				// null gives the text "null" and throws.
				JSONArray ja = new JSONArray(jo.toString());
				for (int i = 0; i < ja.length(); i++) {
					JSONObject obj = ja.getJSONObject(i);
					CellIDInfo cellIdInfo = new CellIDInfo();

					// isNull skips absent or null fields, leaving Java defaults (0, null, false).
					// A partial object such as {"cellId":5} still yields an entry.
					if (!obj.isNull("isRoaming")) {
						cellIdInfo.isRoaming = obj.getBoolean("isRoaming");
					}
					if (!obj.isNull("cellId")) {
						cellIdInfo.cellId = obj.getInt("cellId");
					}
					if (!obj.isNull("mobileCountryCode")) {
						cellIdInfo.mobileCountryCode = obj
								.getString("mobileCountryCode");
					}
					if (!obj.isNull("mobileNetworkCode")) {
						cellIdInfo.mobileNetworkCode = obj
								.getString("mobileNetworkCode");
					}
					if (!obj.isNull("locationAreaCode")) {
						cellIdInfo.locationAreaCode = obj
								.getInt("locationAreaCode");
					}
					if (!obj.isNull("radioType")) {
						cellIdInfo.radioType = obj.getString("radioType");
					}

					cellInfoLst.add(cellIdInfo);
				}
			}
			Object jowifi = jsonobj.get("wifiInfo");
			ArrayList<WifiInfo> wifiInfoLst = null;
			if (jowifi != null) {
				JSONArray jwifi = new JSONArray(jowifi.toString());

				wifiInfoLst = new ArrayList<WifiInfo>();

				for (int i = 0; i < jwifi.length(); i++) {
					JSONObject obj = jwifi.getJSONObject(i);
					WifiInfo wifi = new WifiInfo();

					if (!obj.isNull("mac")) {
						wifi.mac = obj.getString("mac");
					}
					if (!obj.isNull("dBm")) {
						wifi.dBm = obj.getInt("dBm");
					}
					if (!obj.isNull("ssid")) {
						wifi.ssid = obj.getString("ssid");
					}

					wifiInfoLst.add(wifi);
				}
			}

			if (blnRequestLocation) {
				CellTask task = new CellTask();
				// Argument order is wifi list first, cell list second, as doInBackground reads
				// params[0] and params[1].
				task.execute(wifiInfoLst, cellInfoLst);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 通过谷歌获取设备具体位置
	 */
	public void cellWifiLoc() {
		HashMap<String, ArrayList> mapCellWifiInfo = null;
		if (hashmapCellWifiInfo.size() > 0) {
			mapCellWifiInfo = hashmapCellWifiInfo;
		} else {
			mapCellWifiInfo = getCellWifiInfo();
		}
		try {
			// If the scan failed before storing a key, get returns null. A null cell list makes
			// callGeolocation return null without a request.
			lstCellIdInfos = mapCellWifiInfo.get("cellInfo");
			lstWifi = mapCellWifiInfo.get("wifiInfo");
			if (blnRequestLocation) {
				CellTask task = new CellTask();
				task.execute(lstWifi, lstCellIdInfos);
			}
		} catch (Exception ex) {
			Log.d("debug", "获取基站和Wifi信息出错：" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * 获取当前基站这些信息
	 */
	private class CellIDInfoManager {
		/**
		 * lac, mcc and mnc are kept from the serving cell so that the neighbour entries below can
		 * reuse them.
		 */
		int lac;
		String mcc;
		String mnc;
		String current_ci;

		private TelephonyManager manager;
		private GsmCellLocation gsm;
		private CdmaCellLocation cdma;
		private PhoneStateListener listener;

		public CellIDInfoManager() {

		}

		// 获取移动联通的基站信息
		public ArrayList<CellIDInfo> getCellIDInfo(Context context) {
			// 获取TelephonyManager对象
			manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			listener = new PhoneStateListener();
			// LISTEN_NONE requests no events, so this listener never receives callbacks.
			manager.listen(listener, PhoneStateListener.LISTEN_NONE);

			// 获取基站信息
			ArrayList<CellIDInfo> CellID = new ArrayList<CellIDInfo>();
			CellIDInfo currentCell = new CellIDInfo();

			// 电信
			int type = manager.getNetworkType();
			// These CDMA-family types, and any other type (eHRPD, unknown) whose cell location is
			// a CdmaCellLocation, take the CDMA branch. The rest is handled as GSM.
			if (type == TelephonyManager.NETWORK_TYPE_CDMA
					|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
					|| type == TelephonyManager.NETWORK_TYPE_EVDO_A
					|| type == TelephonyManager.NETWORK_TYPE_EVDO_B
					|| type == TelephonyManager.NETWORK_TYPE_1xRTT
					|| manager.getCellLocation() instanceof CdmaCellLocation) {
				// 获取CdmaCellLocation
				cdma = (CdmaCellLocation) manager.getCellLocation();
				// 返回的类型CdmaCellLocation不为空
				if (cdma == null) {
					// No CDMA location means the whole scan returns null, not an empty list.
					return null;
				}

				// 获得基站和网络号码
				int cellIDs = cdma.getBaseStationId();
				// CDMA values are mapped onto the GSM-shaped fields: network id goes into
				// locationAreaCode and system id into mobileNetworkCode.
				int networkID = cdma.getNetworkId();
				int systemId = cdma.getSystemId();

				CellIDInfo info = new CellIDInfo();
				info.cellId = cellIDs;
				info.locationAreaCode = networkID;
				info.mobileNetworkCode = systemId + "";
				String operator = manager.getNetworkOperator();
				// MCC is the first three characters of the operator string, or "" when it is
				// shorter, e.g. when no operator is registered.
				info.mobileCountryCode = operator.length() >= 3 ? operator
						.substring(0, 3) : "";
				info.radioType = "cdma";
				info.networkCountryIso = manager.getNetworkCountryIso();
				info.isRoaming = manager.isNetworkRoaming();

				CellID.add(info);
			}
			// 移动和联通
			else {
				// 获取GsmCellLocation
				gsm = (GsmCellLocation) manager.getCellLocation();
				// 返回的类型GsmCellLocation不为空
				if (gsm == null) {
					// No GSM location means the whole scan returns null.
					return null;
				}

				// 获取lac
				lac = gsm.getLac();
				// 从运营商代码中取出MCC和MNC
				String operator = manager.getNetworkOperator();
				mcc = operator.length() >= 3 ? operator.substring(0, 3) : "";
				// The network operator string is MCC followed by MNC. For "31026" this gives mcc
				// "310" and mnc "26". Only two MNC digits are kept, so "310260" also gives "26".
				// Without a registered operator ("") both are empty.
				mnc = operator.length() >= 5 ? operator.substring(3, 5) : "";

				currentCell.networkCountryIso = manager.getNetworkCountryIso();
				currentCell.cellId = gsm.getCid();
				currentCell.mobileCountryCode = mcc;
				currentCell.mobileNetworkCode = mnc;
				currentCell.locationAreaCode = lac;
				currentCell.radioType = "gsm";
				currentCell.isRoaming = manager.isNetworkRoaming();

				CellID.add(currentCell);

				// 获取邻区基站信息
				List<NeighboringCellInfo> list = manager.getNeighboringCellInfo();
				// Without neighbour data, only the serving cell is returned.
				if (list == null) {
					return CellID;
				}
				int count = list.size();

				// Each neighbour copies the serving cell's LAC, MCC and MNC; only the cell id
				// comes from NeighboringCellInfo.
				for (int i = 0; i < count; i++) {
					CellIDInfo info = new CellIDInfo();
					int cellId = list.get(i).getCid();
					info.cellId = cellId;
					info.mobileCountryCode = mcc;
					info.mobileNetworkCode = mnc;
					info.locationAreaCode = lac;
					info.radioType = "gsm";

					CellID.add(info);
				}

			}
			return CellID;

		}
	}

	/**
	 * 返回当前连接的Wifi信息
	 */
	private class WifiInfoManager {
		WifiManager wm;

		public WifiInfoManager() {

		}

		/**
		 * Returns at most one entry, the currently connected access point, and an empty list while
		 * Wi-Fi is off.
		 */
		public ArrayList<WifiInfo> getWifiInfo(Context context) {
			ArrayList<WifiInfo> wifis = new ArrayList<WifiInfo>();
			wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (!wm.isWifiEnabled()) {
				return wifis;
			}

			WifiInfo currentWIFI = null;
			android.net.wifi.WifiInfo wifiConnection = wm.getConnectionInfo();
			// When not associated, the BSSID can be null. callGeolocation skips a first entry
			// whose mac is null.
			if (wifiConnection != null) {
				String bssid = wifiConnection.getBSSID();
				// getRssi gives the connection's signal in dBm.
				int rssi = wifiConnection.getRssi();
				String ssid = wifiConnection.getSSID();

				currentWIFI = new WifiInfo(bssid, rssi, ssid);
				wifis.add(currentWIFI);
			}

			return wifis;
		}
	}

	/**
	 * 调用百度定位
	 */
	public Location callBaiduLocation() {
		// Creates a new client on each call. The fix arrives later in the listener, so the
		// returned value is whatever location held at call time, either the previous fix or null.
		mLocationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setPriority(1);
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		// 500 ms between fixes; the listener stops the client after the first non-null fix.
		option.setScanSpan(500);
		mLocationClient.setLocOption(option);
		BDLocationListener bdLocationListener = new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdlocation) {
				// A null fix asks for an offline location and leaves location and the subclass
				// untouched.
				if (bdlocation == null) {
					mLocationClient.requestOfflineLocation();
					return;
				}
				// Converts the fix into an Android Location: the Baidu radius becomes accuracy,
				// and the time is the moment of receipt rather than the fix time.
				location = new Location(LocationManager.NETWORK_PROVIDER);
				location.setLatitude(bdlocation.getLatitude());
				location.setLongitude(bdlocation.getLongitude());
				location.setAccuracy(bdlocation.getRadius());
				location.setTime(System.currentTimeMillis());
				// 附加信息
				Bundle extdata = new Bundle();
				extdata.putString("address", bdlocation.getAddrStr());
				extdata.putInt("locType", bdlocation.getLocType());
				location.setExtras(extdata);

				// Stopping before notifying prevents further periodic fixes from reaching
				// onLocationChanged.
				mLocationClient.stop();
				onLocationChanged();
			}

			@Override
			public void onReceivePoi(BDLocation bdlocation) {
			}
		};
		mLocationClient.registerLocationListener(bdLocationListener);
		mLocationClient.start();
		Log.d("debug", "执行baidu定位");
		return location;
	}

	/**
	 * 后台请求google基站定位
	 */
	class CellTask extends AsyncTask {

		public CellTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Unchecked casts; the callers pass the wifi list first and the cell list second.
			ArrayList<WifiInfo> lstWifi = (ArrayList<WifiInfo>) params[0];
			ArrayList<CellIDInfo> lstCellIdInfos = (ArrayList<CellIDInfo>) params[1];

			Log.d("debug", "发送google基站定位请求");
			// Runs on the worker thread. callGeolocation also writes location itself when it
			// succeeds.
			location = callGeolocation(lstWifi, lstCellIdInfos);
			return location;
		}

		@Override
		protected void onPostExecute(Object loc) {
			// loc is the value returned by doInBackground. It is put back in the location field,
			// which a later lookup may have replaced, and gets the extras; tempID is read at the
			// time onPostExecute runs.
			if (loc != null) {
				location = (Location) loc;
				Log.d("debug", "返回google基站定位数据");
				// 附加信息
				Bundle extdata = new Bundle();
				extdata.putString("tempID", tempID);
				extdata.putString("address", "");
				// Results from this path get an empty address and a fixed locType of 11, while the
				// Baidu path stores the client's own address and locType.
				extdata.putInt("locType", 11);
				location.setExtras(extdata);

				onLocationChanged();
			} else {
				Log.d("debug", "没有google基站定位数据");
			}
		}

	}

	/**
	 * 调用GoogleMap接口定位
	 * 
	 * @param lstWifi
	 * @param lstCellID
	 */
	private Location callGeolocation(ArrayList<WifiInfo> lstWifi,
			ArrayList<CellIDInfo> lstCellID) {
		Location loc = null;
		// A null cell list returns null before any connection is made.
		if (lstCellID == null) {
			return null;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		String url = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY";
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/json");
		// 提交json格式的数据
		JSONObject holder = new JSONObject();

		try {
			JSONArray array;

			array = new JSONArray();
			// Element 0 is treated as the serving cell: its MCC, MNC and radio type become the
			// home values. Its signalStrength is a fixed -60, not a measured value.
			if (lstCellID.size() > 0) {
				holder.put("homeMobileCountryCode",
						lstCellID.get(0).mobileCountryCode);
				holder.put("homeMobileNetworkCode",
						lstCellID.get(0).mobileNetworkCode);
				holder.put("radioType", lstCellID.get(0).radioType);

				// 当前基站信息
				JSONObject current_data = new JSONObject();
				current_data.put("cellId", lstCellID.get(0).cellId);
				current_data
						.put("locationAreaCode", lstCellID.get(0).locationAreaCode);
				current_data.put("mobileCountryCode",
						lstCellID.get(0).mobileCountryCode);
				current_data.put("mobileNetworkCode",
						lstCellID.get(0).mobileNetworkCode);
				current_data.put("age", 0);
				current_data.put("signalStrength", -60);
				array.put(current_data);
			} else {
				// 没有基站信息时，上传默认的基站信息
				holder.put("homeMobileCountryCode", 460);
				holder.put("homeMobileNetworkCode", "00");
				holder.put("radioType", "gsm");
			}
			// 邻区基站信息：服务基站之外的每一个
			if (lstCellID.size() > 1) {
				// Neighbours start at index 1 and carry no signalStrength. A list of three gives
				// three towers: the serving cell plus two neighbours.
				for (int i = 1; i < lstCellID.size(); i++) {
					JSONObject data = new JSONObject();
					data.put("cellId", lstCellID.get(i).cellId);
					data.put("locationAreaCode", lstCellID.get(i).locationAreaCode);
					data.put("mobileCountryCode", lstCellID.get(i).mobileCountryCode);
					data.put("mobileNetworkCode", lstCellID.get(i).mobileNetworkCode);
					data.put("age", 0);
					array.put(data);
				}
			}
			holder.put("cellTowers", array);

			// Only the first wifi entry is sent, and only when its mac is non-null. signalStrength
			// is a constant 8, not the stored dBm.
			if (lstWifi.size() > 0 && lstWifi.get(0).mac != null) {
				JSONObject wifi_data = new JSONObject();
				wifi_data.put("macAddress", lstWifi.get(0).mac);
				wifi_data.put("signalStrength", 8);
				wifi_data.put("age", 0);
				array = new JSONArray();
				array.put(wifi_data);
				holder.put("wifiAccessPoints", array);
			}

			StringEntity se = new StringEntity(holder.toString());

			Log.d("debug", holder.toString());

			post.setEntity(se);
			// 发送请求
			HttpResponse resp = httpClient.execute(post);
			// 返回的状态
			int state = resp.getStatusLine().getStatusCode();
			// Any status other than 200 leaves loc null, so onPostExecute logs that no data was
			// returned.
			if (state == HttpStatus.SC_OK) {
				HttpEntity entity = resp.getEntity();

				String strJson = EntityUtils.toString(entity);
				Log.e("Locaiton receive", strJson);

				JSONObject jsonObject = new JSONObject(strJson);
				// lat and lng are read inside "location", while accuracy is read from the top
				// level via toString, so both integer and decimal accuracy values parse.
				JSONObject subObject = (JSONObject) jsonObject.get("location");
				loc = new Location(LocationManager.NETWORK_PROVIDER);
				loc.setLatitude((Double) subObject.get("lat"));
				loc.setLongitude((Double) subObject.get("lng"));
				loc.setAccuracy(Float.parseFloat(jsonObject.get("accuracy")
						.toString()));
				loc.setTime(System.currentTimeMillis());
				// 全局变量
				location = loc;
			}
		} catch (JSONException e) {
			// Every caught failure is only logged, and the method returns loc, which is still
			// null.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releases the connection, also when a non-200 answer was not read.
			httpClient.getConnectionManager().shutdown();
		}
		return loc;
	}

	/**
	 * 调用网络定位，参数为基站和Wifi信息
	 * 
	 * @param lstWifi
	 * @param lstCellID
	 */
	@SuppressWarnings("unused")
	private Location callGear(ArrayList<WifiInfo> lstWifi,
			ArrayList<CellIDInfo> lstCellID) {
		// Builds the request with snake_case keys and a "version" field. Element 0 of lstCellID is
		// read with no size check, so the list must be non-empty.
		if (lstCellID == null) {
			return null;
		}

		DefaultHttpClient client = new DefaultHttpClient();
		// 30-second connection and socket timeouts, whereas callGeolocation sets none.
		HttpConnectionParams
				.setConnectionTimeout(client.getParams(), 30 * 1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30 * 1000);

		HttpPost post = new HttpPost("http://www.google.com/loc/json");
		JSONObject holder = new JSONObject();
		try {
			holder.put("version", "1.1.0");
			holder.put("host", "maps.google.com");
			holder.put("home_mobile_country_code",
					lstCellID.get(0).mobileCountryCode);
			holder.put("home_mobile_network_code",
					lstCellID.get(0).mobileNetworkCode);
			holder.put("radio_type", lstCellID.get(0).radioType);
			holder.put("request_address", true);
			// The address language is chosen from the serving cell's MCC string: "460" gives
			// zh_CN, and anything else gives en_US.
			if ("460".equals(lstCellID.get(0).mobileCountryCode)) {
				holder.put("address_language", "zh_CN");
			} else {
				holder.put("address_language", "en_US");
			}

			JSONArray array = new JSONArray();

			JSONObject current_data = new JSONObject();
			current_data.put("cell_id", lstCellID.get(0).cellId);
			current_data.put("location_area_code",
					lstCellID.get(0).locationAreaCode);
			current_data.put("mobile_country_code",
					lstCellID.get(0).mobileCountryCode);
			current_data.put("mobile_network_code",
					lstCellID.get(0).mobileNetworkCode);
			current_data.put("age", 0);
			current_data.put("signal_strength", -60);
			current_data.put("timing_advance", 5555);
			array.put(current_data);

			// 邻区基站信息
			if (lstCellID.size() > 2) {
				for (int i = 1; i < lstCellID.size(); i++) {
					JSONObject data = new JSONObject();
					data.put("cell_id", lstCellID.get(i).cellId);
					data.put("location_area_code", lstCellID.get(i).locationAreaCode);
					data.put("mobile_country_code", lstCellID.get(i).mobileCountryCode);
					data.put("mobile_network_code", lstCellID.get(i).mobileNetworkCode);
					data.put("age", 0);
					array.put(data);
				}
			}

			holder.put("cell_towers", array);

			if (lstWifi.size() > 0 && lstWifi.get(0).mac != null) {
				JSONObject data = new JSONObject();
				data.put("mac_address", lstWifi.get(0).mac); // Wifi MAC地址
				data.put("signal_strength", 8);
				data.put("age", 0);

				array = new JSONArray();
				array.put(data);
				holder.put("wifi_towers", array);
			}
			StringEntity se = new StringEntity(holder.toString());
			
			Log.d("debug", holder.toString());
			
			post.setEntity(se);

			// 发送请求
			HttpResponse resp = client.execute(post);
			// The body is read whatever the status code, so an error page reaches the JSON parser
			// and ends in the JSONException branch.
			HttpEntity entity = resp.getEntity();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			StringBuffer sb = new StringBuffer();
			String result = br.readLine();
			while (result != null) {
				Log.e("Locaiton reseive", result);
				sb.append(result);
				result = br.readLine();
			}

			JSONObject jsonObject = new JSONObject(sb.toString());
			JSONObject subObject = (JSONObject) jsonObject.get("location");
			Location loc = new Location(LocationManager.NETWORK_PROVIDER);
			// Here latitude, longitude and accuracy are all read from inside "location", unlike
			// callGeolocation, which uses lat, lng and a top-level accuracy.
			loc.setLatitude((Double) subObject.get("latitude"));
			loc.setLongitude((Double) subObject.get("longitude"));
			loc.setAccuracy(Float.parseFloat(subObject.get("accuracy")
					.toString()));
			loc.setTime(System.currentTimeMillis());
			return loc;

		} catch (JSONException e) {
			// JSON errors return null directly. Other caught exceptions are logged and fall
			// through to the final return null.
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
