/*
 * Gathers the phone's serving and neighbouring cell towers and its connected Wi-Fi access point,
 * sends them to the Google Geolocation API on a background AsyncTask, and also offers a separate
 * fix through the Baidu location SDK. Readings come either from the device, through
 * getCellWifiInfo, which caches them in hashmapCellWifiInfo and publishes them as JSON in
 * GPSUtil.cellWifiInfos, or from a JSON string passed to cellWifiLocByJson. cellWifiLoc and
 * cellWifiLocByJson start a CellTask only while blnRequestLocation is true. The task calls
 * callGeolocation in the background, then on the main thread adds tempID extras and calls the
 * abstract onLocationChanged.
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

/**
 * Subclasses implement onLocationChanged and read the fix through getLocation, because the
 * callback carries no argument. It runs after the Baidu listener or a finished CellTask has stored
 * a fix in the location field.
 */
public abstract class CellWifiLocation {

    //定位对象
    private Location location = null;

    //是否请求定位
    private boolean blnRequestLocation = true;

    /**
     * Application context set by the constructor; every system service and the Baidu client are
     * obtained from it.
     */
    private Context context;
    /**
     * Created anew by each callBaiduLocation call; the listener stops it after the first non-null
     * fix.
     */
    LocationClient mLocationClient = null;


    /**
     * Copied into the extras of each Google-based fix when CellTask finishes, so the value in
     * place at delivery, not at request, is the one reported.
     */
    private String tempID = "";

    /**
     * Latest cell list with the serving cell first; it is replaced by getCellWifiInfo, cellWifiLoc
     * and the lazy getter, and is null when the phone reports no cell location.
     */
    ArrayList<CellIDInfo> lstCellIdInfos;
    ArrayList<WifiInfo> lstWifi;

    /**
     * Cache of the last device readings under the keys "cellInfo" and "wifiInfo"; while it is
     * non-empty, cellWifiLoc reuses it instead of reading the radios again.
     */
    private HashMap<String, ArrayList> hashmapCellWifiInfo = new HashMap<String, ArrayList>();

    public CellWifiLocation(Context context) {
        // Keeping the application context rather than the caller's means this object does not keep
        // an Activity alive for as long as it lives.
        this.context = context.getApplicationContext();
    }

    public HashMap<String, ArrayList> getHashmapCellWifiInfo() {
        return hashmapCellWifiInfo;
    }

    public void setHashmapCellWifiInfo(HashMap<String, ArrayList> hashmapCellWifiInfo) {
        this.hashmapCellWifiInfo = hashmapCellWifiInfo;
    }


    public String getTempID() {
        return tempID;
    }

    public void setTempID(String tempID) {
        this.tempID = tempID;
    }

    public ArrayList<CellIDInfo> getLstCellIdInfos() {
        // Reads the radios only when nothing is held; a null or empty result makes the next call
        // read again, and the result is not put into hashmapCellWifiInfo.
        if (lstCellIdInfos == null || lstCellIdInfos.size() == 0) {
            CellIDInfoManager cellInfoManager = new CellIDInfoManager();
            lstCellIdInfos = cellInfoManager.getCellIDInfo(context);
        }
        return lstCellIdInfos;
    }

    public void setLstCellIdInfos(ArrayList<CellIDInfo> lstCellIdInfos) {
        this.lstCellIdInfos = lstCellIdInfos;
    }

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
     * Returns the last fix from either source, or null before the first one; it is written on the
     * Google task's background thread as well as in callbacks.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * 获取wifi和基站信息
     */
    public HashMap<String, ArrayList> getCellWifiInfo() {
        // The shared cache is emptied first, so a failure part-way leaves only the entries stored
        // before the exception.
        hashmapCellWifiInfo.clear();
        // The returned map is a separate map holding the same list objects as the cache, so
        // changes to a list show in both.
        HashMap<String, ArrayList> mapCellWifiInfo = new HashMap<String, ArrayList>();
        try {

            //获取周围基站
            CellIDInfoManager cellInfoManager = new CellIDInfoManager();
            lstCellIdInfos = cellInfoManager.getCellIDInfo(context);
            mapCellWifiInfo.put("cellInfo", lstCellIdInfos);
            hashmapCellWifiInfo.put("cellInfo", lstCellIdInfos);

            //获取周围Wifi信息
            WifiInfoManager wifiInfoManager = new WifiInfoManager();
            lstWifi = wifiInfoManager.getWifiInfo(context);
            mapCellWifiInfo.put("wifiInfo", lstWifi);
            hashmapCellWifiInfo.put("wifiInfo", lstWifi);

            // Serializes the cache, which now holds both keys, into the JSON string kept in
            // GPSUtil for other code to read.
            GPSUtil.cellWifiInfos = JsonUtils.parseObj2Json(getHashmapCellWifiInfo());

            Log.d("debug", "获取基站和Wifi信息:" + GPSUtil.cellWifiInfos);

        } catch (Exception ex) {
            Log.d("debug", "获取基站和Wifi信息出错：" + ex.getMessage());
            ex.printStackTrace();
        }
        // After a failure the returned map holds whatever was put before the exception, possibly
        // nothing.
        return mapCellWifiInfo;
    }


    /**
     * Rebuilds cell and Wi-Fi lists from a JSON object shaped like the one getCellWifiInfo
     * publishes and starts a Google lookup with them. Both keys must be present: JSONObject.get
     * throws for a missing key, the catch swallows it and no task is started. A JSON null value
     * also ends in the catch, because its text does not parse as an array. The parsed lists go
     * straight to the task and do not replace lstCellIdInfos, lstWifi or the cache.
     */
    public void cellWifiLocByJson(String jsonStr) {
        try {
            JSONObject jsonobj = new JSONObject(jsonStr);

            //读取基站信息列表
            ArrayList<CellIDInfo> cellInfoLst = null;
            Object cellInfo = jsonobj.get("cellInfo");
            if (cellInfo != null) {
                cellInfoLst = new ArrayList<CellIDInfo>(); //基站信息列表
                // Re-parses the value's text so the element is read as an array whatever form get
                // returned.
                JSONArray ja = new JSONArray(cellInfo.toString());
                int length = ja.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = ja.getJSONObject(i);
                    CellIDInfo cell = new CellIDInfo();

                    // Each field is set only when present and non-null; missing ones keep the Java
                    // defaults, for example cellId 0, radioType null and isRoaming false.
                    if (!json.isNull("isRoaming")) {
                        cell.isRoaming = json.getBoolean("isRoaming");
                    }
                    if (!json.isNull("cellId")) {
                        cell.cellId = json.getInt("cellId");
                    }
                    if (!json.isNull("mobileCountryCode")) {
                        cell.mobileCountryCode = json.getString("mobileCountryCode");
                    }
                    if (!json.isNull("mobileNetworkCode")) {
                        cell.mobileNetworkCode = json.getString("mobileNetworkCode");
                    }
                    if (!json.isNull("locationAreaCode")) {
                        cell.locationAreaCode = json.getInt("locationAreaCode");
                    }
                    if (!json.isNull("radioType")) {
                        cell.radioType = json.getString("radioType");
                    }
                    cellInfoLst.add(cell);
                }
            }

            //读取Wifi信息列表
            ArrayList<WifiInfo> wifiInfoLst = null;
            Object wifiInfo = jsonobj.get("wifiInfo");
            if (wifiInfo != null) {
                JSONArray jaWifi = new JSONArray(wifiInfo.toString());
                wifiInfoLst = new ArrayList<WifiInfo>(); //Wifi信息列表
                int length = jaWifi.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = jaWifi.getJSONObject(i);
                    WifiInfo wifi = new WifiInfo();

                    // The same rule holds for Wi-Fi entries; an entry without "mac" keeps mac
                    // null, and callGeolocation then leaves it out when it is the first entry.
                    if (!json.isNull("mac")) {
                        wifi.mac = json.getString("mac");
                    }
                    if (!json.isNull("dBm")) {
                        wifi.dBm = json.getInt("dBm");
                    }
                    if (!json.isNull("ssid")) {
                        wifi.ssid = json.getString("ssid");
                    }
                    wifiInfoLst.add(wifi);
                }
            }

            // With blnRequestLocation false the input is still parsed but no request is sent. The
            // Wi-Fi list goes first and the cell list second, the order doInBackground reads them
            // in.
            if (blnRequestLocation) {
                CellTask task = new CellTask();
                task.execute(wifiInfoLst, cellInfoLst);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 发送请求，根据基站或者wifi数据进行定位
     */
    public void cellWifiLoc() {
        HashMap<String, ArrayList> mapCellWifiInfo;
        // Any non-empty cache is reused as is, so the readings stay those of the last
        // getCellWifiInfo call until that method runs again or the setter replaces the map.
        if (hashmapCellWifiInfo.size() > 0) {
            mapCellWifiInfo = hashmapCellWifiInfo;
        } else {
            mapCellWifiInfo = getCellWifiInfo();
        }
        // The unchecked casts rely on the map holding the list types that getCellWifiInfo stores
        // under each key.
        try {
            //读取基站信息列表
            lstCellIdInfos = (ArrayList<CellIDInfo>) mapCellWifiInfo.get("cellInfo");
            //读取Wifi信息列表
            lstWifi = (ArrayList<WifiInfo>) mapCellWifiInfo.get("wifiInfo");

            // Same gate and argument order as in cellWifiLocByJson: Wi-Fi list first, cell list
            // second.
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
     * 调用百度定位
     */
    public Location callBaiduLocation() {

        // The fix for this request is delivered through the listener and onLocationChanged, not
        // through the return value, which is the location field as it stands when start returns.
        mLocationClient = new LocationClient(context);

        // Options: GPS enabled, coordinates in gcj02, GPS given priority, address and POI extras
        // requested, and requests repeated every 500 ms until the client is stopped.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("gcj02");//坐标类型

        option.setPriority(1); //设置定位优先级（GPS优先）
        option.setPoiExtraInfo(true);
        option.setAddrType("all");
        option.setScanSpan(500);
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdlocation) {
                // A null result asks the SDK for an offline fix and leaves location and the
                // client's running state unchanged.
                if (bdlocation == null) {
                    mLocationClient.requestOfflineLocation(); //离线定位
                    return;
                }
                // The fix is labelled with the network provider name; accuracy is the SDK's
                // radius, and the time comes from the device clock at receipt, not from the SDK.
                location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(bdlocation.getLatitude()); //设置纬度
                location.setLongitude(bdlocation.getLongitude());//设置经度
                location.setAccuracy(bdlocation.getRadius());//设置精度
                location.setTime(System.currentTimeMillis());//设置时间戳
                Bundle extras = new Bundle();
                extras.putString("address", bdlocation.getAddrStr());
                extras.putInt("locType", bdlocation.getLocType());
                location.setExtras(extras);
                // Stopping after the first real fix ends the 500 ms periodic requests, so they do
                // not keep delivering fixes after this one.
                mLocationClient.stop();
                onLocationChanged();
            }

            // POI callbacks are ignored, so the POI extra info requested in the options is not
            // used here.
            @Override
            public void onReceivePoi(BDLocation location) {
            }
        });

        mLocationClient.start();

        Log.d("debug", "执行baidu定位");

        return location;
    }


    /**
     * Runs callGeolocation off the main thread; params[0] must be the Wi-Fi list and params[1] the
     * cell list. onPostExecute runs on the main thread, so subclasses are notified there.
     */
    class CellTask extends AsyncTask {

        public CellTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            ArrayList<WifiInfo> lstWifi = (ArrayList<WifiInfo>) params[0];
            ArrayList<CellIDInfo> lstCellIdInfos = (ArrayList<CellIDInfo>) params[1];
            Log.d("debug", "发送google基站定位请求");
            // A null result, when no request was sent or it failed, also sets the shared location
            // field to null.
            location = callGeolocation(lstWifi, lstCellIdInfos);
            return location;
        }

        @Override
        protected void onPostExecute(Object loc) {
            if (loc != null) {
                // This task's own fix, even if a later lookup has replaced or cleared the field.
                location = (Location) loc;
                //增加基站的extra信息，这样在直接基站定位的时候，能够返回tempID
                Log.d("debug", "返回google基站定位数据");
                // These extras replace any already on the fix and carry tempID as read now, an
                // empty address and a locType of 11.
                Bundle extdata = new Bundle();
                extdata.putString("tempID", tempID);
                extdata.putString("address", "");
                extdata.putInt("locType", 11);
                location.setExtras(extdata);
                onLocationChanged();

            } else {
                Log.d("debug", "没有google基站定位数据");
            }
        }
    }


    /**
     * 调用google定位
     *
     * @param lstWifi
     * @param lstCellID
     */
    private Location callGeolocation(ArrayList<WifiInfo> lstWifi, ArrayList<CellIDInfo> lstCellID) {
        // Posts one request to the Google Geolocation API and turns a 200 answer into a Location,
        // also storing it in the location field. A null cell list returns null without any
        // request. An empty list sends only home codes and an empty cellTowers array. A non-200
        // answer returns null.
        Location loc = null;
        if (lstCellID == null) {
            return loc;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY");

        post.addHeader("Content-Type", "application/json");

        JSONObject holder = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            // The first list entry is taken as the serving cell and also supplies the home country
            // code, network code and radio type; with an empty list the fixed home codes in the
            // else branch are sent and no tower is listed.
            if (lstCellID.size() > 0) {
                holder.put("homeMobileCountryCode", lstCellID.get(0).mobileCountryCode);
                holder.put("homeMobileNetworkCode", lstCellID.get(0).mobileNetworkCode);
                holder.put("radioType", lstCellID.get(0).radioType);

                JSONObject current_data = new JSONObject();
                current_data.put("cellId", lstCellID.get(0).cellId);
                current_data.put("locationAreaCode", lstCellID.get(0).locationAreaCode);
                current_data.put("mobileCountryCode", lstCellID.get(0).mobileCountryCode);
                current_data.put("mobileNetworkCode", lstCellID.get(0).mobileNetworkCode);
                // Age and signal strength are fixed values, not measured ones; neighbour entries
                // below carry no signal strength at all.
                current_data.put("age", 0);
                current_data.put("signalStrength", -60);
                array.put(current_data);

            } else {
                //中国大陆
                holder.put("homeMobileCountryCode", 460);
                holder.put("homeMobileNetworkCode", "00");
                holder.put("radioType", "gsm");
            }

            // Neighbour cells, every entry from index 1 on, are sent whenever the list holds
            // more than the serving cell.
            if (lstCellID.size() > 1) {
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

            // Only the first access point is sent, with a fixed signal strength; when its mac is
            // null the wifiAccessPoints key is left out entirely.
            if (lstWifi.size() > 0 && lstWifi.get(0).mac != null) {
                JSONObject data = new JSONObject();
                data.put("macAddress", lstWifi.get(0).mac);
                data.put("signalStrength", 8);
                data.put("age", 0);
                JSONArray array1 = new JSONArray();
                array1.put(data);
                holder.put("wifiAccessPoints", array1);

            }

            StringEntity se = new StringEntity(holder.toString());
            Log.d("debug", holder.toString());

            post.setEntity(se);

            // Blocks the calling thread, which is CellTask's background thread when the call comes
            // through cellWifiLoc or cellWifiLocByJson.
            HttpResponse resp = httpClient.execute(post);

            final int code = resp.getStatusLine().getStatusCode();
            // The answer holds a location object with lat and lng, and accuracy at the top level,
            // which is parsed from its text so that both 20 and 20.5 are accepted.
            if (code == HttpStatus.SC_OK) {
                String strJson = EntityUtils.toString(resp.getEntity());
                Log.e("Locaiton receive", strJson);
                JSONObject data = new JSONObject(strJson);

                JSONObject data1 = (JSONObject) data.get("location");
                loc = new Location(LocationManager.NETWORK_PROVIDER);

                loc.setLatitude((Double) data1.get("lat"));
                loc.setLongitude((Double) data1.get("lng"));
                loc.setAccuracy(Float.parseFloat(data.get("accuracy")
                        .toString()));
                loc.setTime(System.currentTimeMillis());
                location = loc;
            }

        } catch (JSONException e) {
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
     * 调用google旧版定位接口
     *
     * @param lstWifi
     * @param lstCellID
     */
    private Location callGear(ArrayList<WifiInfo> lstWifi, ArrayList<CellIDInfo> lstCellID) {
        // Older Google request format with snake_case keys and 30-second connect and read
        // timeouts. The cell list must hold at least one entry, since its first entry is read
        // without a size check. The body is read whatever the status; JSON failures return null,
        // and encoding or I/O failures print a trace and return null.
        if (lstCellID == null) {
            return null;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
        HttpPost post = new HttpPost("http://www.google.com/loc/json");

        JSONObject holder = new JSONObject();

        try {
            try {
                holder.put("version", "1.1.0");
                holder.put("host", "maps.google.com");
                holder.put("home_mobile_country_code", lstCellID.get(0).mobileCountryCode);
                holder.put("home_mobile_network_code", lstCellID.get(0).mobileNetworkCode);
                holder.put("radio_type", lstCellID.get(0).radioType);
                holder.put("request_address", true);
                // MCC "460" selects Chinese address text; any other code, an empty one included,
                // selects English.
                if ("460".equals(lstCellID.get(0).mobileCountryCode)) {
                    holder.put("address_language", "zh_CN");
                } else {
                    holder.put("address_language", "en_US");
                }

                JSONArray array = new JSONArray();

                JSONObject current_data = new JSONObject();
                current_data.put("cell_id", lstCellID.get(0).cellId);
                current_data.put("location_area_code", lstCellID.get(0).locationAreaCode);
                current_data.put("mobile_country_code", lstCellID.get(0).mobileCountryCode);
                current_data.put("mobile_network_code", lstCellID.get(0).mobileNetworkCode);
                current_data.put("age", 0);
                current_data.put("signal_strength", -60);
                current_data.put("timing_advance", 5555);
                array.put(current_data);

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
                    data.put("mac_address", lstWifi.get(0).mac);
                    data.put("signal_strength", 8);
                    data.put("age", 0);
                    JSONArray array2 = new JSONArray();
                    array2.put(data);
                    holder.put("wifi_towers", array2);
                }

                StringEntity se = new StringEntity(holder.toString());
                Log.d("debug", holder.toString());

                post.setEntity(se);

                HttpResponse resp = httpClient.execute(post);

                HttpEntity entity = resp.getEntity();
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
                StringBuffer sb = new StringBuffer();
                // Lines are joined without separators before parsing, which JSON tolerates.
                for (String result = br.readLine(); result != null; result = br.readLine()) {
                    Log.e("Locaiton reseive", result);
                    sb.append(result);
                }

                JSONObject data = new JSONObject(sb.toString());
                // Here accuracy is read from inside the location object, unlike the top-level
                // field callGeolocation reads.
                JSONObject data1 = (JSONObject) data.get("location");
                Location loc = new Location(LocationManager.NETWORK_PROVIDER);
                loc.setLatitude((Double) data1.get("latitude"));
                loc.setLongitude((Double) data1.get("longitude"));
                loc.setAccuracy(Float.parseFloat(data1.get("accuracy").toString()));
                loc.setTime(System.currentTimeMillis());
                return loc;
            } catch (JSONException e) {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 基站电信服务运营商信息
     */
    private class CellIDInfoManager {
        String mcc;                // 移动国家代码（中国的为460）
        String mnc;                // 移动网络号码
        String current_ci;
        int lac;                    // 位置区域码
        private PhoneStateListener listener;
        private TelephonyManager manager;
        private GsmCellLocation gsm;
        private CdmaCellLocation cdma;

        public CellIDInfoManager() {
        }

        /**
         * 获取基站信息
         */
        public ArrayList<CellIDInfo> getCellIDInfo(Context context) {
            // Returns the serving cell first and, on GSM-style networks, its neighbours after it;
            // it returns null when the phone reports no cell location, so callers must handle null
            // as well as an empty list.
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            listener = new PhoneStateListener();
            // LISTEN_NONE subscribes to no events, so this listener receives no callbacks.
            manager.listen(listener, PhoneStateListener.LISTEN_NONE); //允许监听指定类型的电话状态。
            ArrayList<CellIDInfo> CellID;
            CellID = new ArrayList<CellIDInfo>(); // 当前基站信息
            CellIDInfo currentCell = new CellIDInfo();
            int type = manager.getNetworkType();

            // All remaining network types, LTE and UMTS among them, are read as GSM locations.
            if (type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_EVDO_0 || type == TelephonyManager.NETWORK_TYPE_EVDO_A || type == TelephonyManager.NETWORK_TYPE_1xRTT || type == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || manager.getCellLocation() instanceof CdmaCellLocation) { //此字段返回手机的无线接入技术类型；其它类型（如eHRPD）的CDMA基站也按CDMA读取。
                cdma = (CdmaCellLocation) manager.getCellLocation();
                if (cdma == null) {
                    CellID = null;
                } else {
                    // CDMA ids are mapped onto the GSM-shaped fields: base station id as cell id,
                    // network id as area code, and system id, as text, as network code. Only the
                    // serving station is returned; no neighbours are read.
                    int cellIDs = cdma.getBaseStationId();
                    int networkID = cdma.getNetworkId();
                    int systemId = cdma.getSystemId();
                    CellIDInfo info = new CellIDInfo();
                    info.cellId = cellIDs; //基站编号
                    info.locationAreaCode = networkID;
                    info.mobileNetworkCode = systemId + "";
                    String operator = manager.getNetworkOperator(); //返回当前注册的网络运营商。
                    // MCC is the first three characters of the operator code, or empty if it is
                    // shorter; for example "46003" gives "460".
                    info.mobileCountryCode = operator.length() >= 3 ? operator.substring(0, 3) : "";
                    info.radioType = "cdma";
                    info.networkCountryIso = manager.getNetworkCountryIso(); //返回当前网络运营商的国家代码。
                    info.isRoaming = manager.isNetworkRoaming(); //返回手机是否正在漫游。
                    CellID.add(info);
                }
            } else {
                gsm = (GsmCellLocation) manager.getCellLocation(); //返回手机的当前位置。
                if (gsm == null) {

                    CellID = null;
                } else {
                    //mcc:mobile country code,mnc:mobile Network code,lac:local area code,cid:cell id
                    lac = gsm.getLac();
                    // MCC is the first three characters of the operator code and MNC the next two.
                    // For example, "46001" gives mcc "460" and mnc "01", and any further digits
                    // are dropped. Without a registered operator ("") both are empty.
                    String operator = manager.getNetworkOperator();
                    mcc = operator.length() >= 3 ? operator.substring(0, 3) : "";
                    mnc = operator.length() >= 5 ? operator.substring(3, 5) : "";
                    // is:Iso country code equivalent
                    currentCell.networkCountryIso = manager.getNetworkCountryIso();
                    currentCell.cellId = gsm.getCid();
                    currentCell.mobileCountryCode = mcc;
                    currentCell.mobileNetworkCode = mnc;
                    currentCell.locationAreaCode = lac;
                    currentCell.radioType = "gsm";
                    currentCell.isRoaming = manager.isNetworkRoaming();
                    CellID.add(currentCell);

                    // Each neighbour gets only its cell id from the platform; MCC, MNC and area
                    // code are copied from the serving cell, and roaming and country ISO keep
                    // their defaults.
                    List<NeighboringCellInfo> list = manager.getNeighboringCellInfo();
                    if (list != null) {
                        int count = list.size();
                        for (int i = 0; i < count; i++) {
                            CellIDInfo cell = new CellIDInfo();
                            cell.cellId = list.get(i).getCid(); //获取邻区基站标识（cellid）
                            cell.mobileCountryCode = mcc;
                            cell.mobileNetworkCode = mnc;
                            cell.locationAreaCode = lac;
                            cell.radioType = "gsm";
                            CellID.add(cell);
                        }
                    }
                }
            }
            return CellID;
        }
    }

    /**
     * Plain holder filled both from device readings and from JSON input; unset fields keep the
     * Java defaults (0, null, false). As a non-static inner class, it needs an enclosing
     * CellWifiLocation to be created.
     */
    public class CellIDInfo {
        public int cellId; //基站编号
        public String mobileCountryCode; //移动国家代码（中国的为460）
        public String mobileNetworkCode; //移动网络号码
        public int locationAreaCode; //位置区域码
        public String radioType;    //手机无线接入技术类型
        public String networkCountryIso; //返回当前网络运营商的国家代码
        public boolean isRoaming; //返回手机是否正在漫游
    }

    /**
     * wifi简单信息
     */
    private class WifiInfoManager {
        WifiManager wm;

        public WifiInfoManager() {
        }

        /**
         * 获取wifi信息
         */
        public ArrayList<WifiInfo> getWifiInfo(Context context) {
            // Reports only the access point the phone is connected to, never scan results; the
            // list is empty when Wi-Fi is switched off.
            ArrayList<WifiInfo> wifis = new ArrayList<WifiInfo>();
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            //获取是否启用Wifi
            if (wm.isWifiEnabled()) {
                android.net.wifi.WifiInfo wifiConnection = wm.getConnectionInfo(); //获取当前Wifi链接信息
                if (wifiConnection != null) {
                    // With Wi-Fi on but no network connected, the platform reports no BSSID, so
                    // mac may be null here.
                    String bssid = wifiConnection.getBSSID(); //获取路由器 MAC Address
                    int rssi = wifiConnection.getRssi(); //获取接收到的信号强度
                    String ssid = wifiConnection.getSSID(); //返回SSID  service set identifier
                    WifiInfo currentWIFI = new WifiInfo(bssid, rssi, ssid);
                    wifis.add(currentWIFI);
                }
            }
            return wifis;
        }

    }

    /**
     * Holds one access point; the three-argument and ScanResult constructors fill every field, and
     * the empty one, used by the JSON reader, leaves mac and ssid null and dBm 0.
     */
    public class WifiInfo {
        public String mac; //路由器 MAC Address
        public int dBm;  //获取接收到的信号强度
        public String ssid; //返回SSID  service set identifier

        public WifiInfo() {

        }

        public WifiInfo(String macAddress, int rssi, String networkName) {
            mac = macAddress;
            dBm = rssi;
            ssid = networkName;
        }

        public WifiInfo(ScanResult scanResult) {
            mac = scanResult.BSSID;
            dBm = scanResult.level;
            ssid = scanResult.SSID;
        }

        /**
         * Two entries are equal when both signal strength and MAC match, and SSID is ignored; the
         * same MAC seen at -50 and at -60 dBm counts as two different entries.
         */
        @Override
        public boolean equals(Object obj) {

            boolean blnEqual = false;
            if (obj == this) {
                blnEqual = true;
            } else if (obj instanceof WifiInfo) {
                WifiInfo wifiinfo = (WifiInfo) obj;
                if (wifiinfo.dBm == this.dBm && wifiinfo.mac.equals(this.mac)) {
                    blnEqual = true;
                }
            }
            return blnEqual;
        }

    }

    /**
     * 定位成功后调用
     */
    public abstract void onLocationChanged();
}
