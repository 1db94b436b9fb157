/*
 * Answers three JavaScript actions: getCurPosition starts LocationService and blocks until
 * MyReceiver gets its location broadcast, corrects GPS-type fixes, stores them in GPSUtil and
 * wakes the waiting call through myHandler; correctCurPosition and saveCurCityinfo copy caller
 * values into GPSUtil and MemberInfo. The lat and lon fields and the synObj/woken pair are shared
 * between the calling thread and the receiver, so the receiver is registered before the service
 * starts and unregistered only after the wait. After a usable fix the service is stopped and a
 * background task fetches the timezone if none is cached yet.
 */
package com.melvavan.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.melvavan.service.location.LocationService;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.MemberInfo;

import java.util.Date;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordsLocationPlugin extends Plugin {

    public static final String ACTION = "com.melvavan.plugin.coordsLocation";

    /**
     * Lock shared by sleep and wakeUp; both read or write woken only while holding it.
     */
    private Object synObj = new Object();
    /** Set by wakeUp under synObj, so a wake-up that comes before the wait is not lost. */
    private boolean woken = false;
     /**
      * Last fix written by MyReceiver and read by execute after the wait; a pair holding
      * Double.MIN_VALUE, or both zero, is reported as an error.
      */
     double lat = 0;
     double lon = 0;

    // 接收广播
    MyReceiver receiver = new MyReceiver();
    Context context = null;


    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId) {
        PluginResult result = null;
        context = cordova.getActivity().getBaseContext();
        try {
            if(action.equals("getCurPosition")){
                // 注册广播
                IntentFilter filter = new IntentFilter();
                filter.addAction(CoordsLocationPlugin.ACTION);
                // Cleared before registering, so a flag left over from an earlier call cannot end
                // this wait before this request's broadcast arrives.
                woken = false;
                context.registerReceiver(receiver, filter);
                // 启动服务
                Intent intent1 = new Intent(context, LocationService.class);
                context.startService(intent1);

                // Blocks this call with no timeout until the handler runs wakeUp(). If the wait is
                // interrupted, lat and lon keep whatever values they already hold.
                sleep();

                // 取消广播
                context.unregisterReceiver(receiver);
                // A fix counts only if neither value is Double.MIN_VALUE and they are not both
                // zero: (0, 12.5) passes, while (0, 0) gives ERROR.
                if((lat != Double.MIN_VALUE && lon != Double.MIN_VALUE) && (lat!=0 || lon!=0)){
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("latitude", lat);
                    jsonObj.put("longitude", lon);
                    GPSUtil.curLat = lat;
                    GPSUtil.curLng = lon;
                    JSONObject retObj = new JSONObject();
                    retObj.put("coords", jsonObj);
                    result = new PluginResult(Status.OK , retObj);
                    // The service is stopped on both paths once the result is decided.
                    context.stopService(intent1);
                    // The timezone lookup runs on a background thread, so the position result is
                    // returned without waiting for it.
                    GetTimeZoneTask timeZoneTask = new GetTimeZoneTask();
                    timeZoneTask.execute();
                }else{
                    result = new PluginResult(Status.ERROR );
                    context.stopService(intent1);
                }
            }else if(action.equals("correctCurPosition")){  // 校正坐标
                // Expects data[0] to hold latitude and longitude; a missing key throws
                // JSONException and yields JSON_EXCEPTION.
                JSONObject jsonPosition = data.getJSONObject(0);
                // GPSUtil.correctCurPosition returns {lat, lng}, which becomes both the cached
                // position and the reply.
                double [] curPosition = GPSUtil.correctCurPosition(jsonPosition.getDouble("latitude"), jsonPosition.getDouble("longitude"));
                GPSUtil.curLat = curPosition[0];
                GPSUtil.curLng = curPosition[1];
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("latitude", curPosition[0]);
                jsonObj.put("longitude", curPosition[1]);
                JSONObject retObj = new JSONObject();
                retObj.put("coords", jsonObj);
                result = new PluginResult(Status.OK , retObj);
            } else if(action.equals("saveCurCityinfo")){  // 保存当前城市信息
                JSONObject jsonPosition = data.getJSONObject(0);
                String cityName = jsonPosition.getString("cityName");
                String cityFullName =  jsonPosition.getString("cityFullName");
                String cityCode = jsonPosition.getString("cityCode");
                // Kept in static MemberInfo fields, where JpegToolPlugin reads cityFullName,
                // cityCode and cityName for photo records.
                MemberInfo.cityName = cityName;
                MemberInfo.cityCode = cityCode;
                MemberInfo.cityFullName = cityFullName;
                result = new PluginResult(Status.OK);
            }
        }catch(JSONException e){
            result = new PluginResult(Status.JSON_EXCEPTION );
        }catch(IllegalArgumentException e){
            result = new PluginResult(Status.ERROR );
        }catch(Exception e){
            result = new PluginResult(Status.ERROR );
        }
        return result;
    }

    private void sleep(){

        try {

            synchronized(synObj){
                // Loops on the flag instead of a single wait, so a spurious wake-up goes back to
                // waiting; the flag is then cleared for the next call.
                while(!woken){
                    synObj.wait();
                }
                woken = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void wakeUp(){
        synchronized (synObj) {
            woken = true;
            synObj.notify();
        }
    }

    /**
     * Relays message 0 from the receiver to wakeUp; any other message code gets the default
     * Handler behaviour.
     */
    Handler myHandler = new Handler(){

        public void handleMessage(Message msg){
            switch (msg.what) {
                case 0:
                    wakeUp();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                double latT = bundle.getDouble("lat");
                double lngT = bundle.getDouble("lon");
                int locateType =  bundle.getInt("locateType");
                GPSUtil.address =  bundle.getString("address");
                // The locate time, in seconds since the epoch, is stamped only for a usable fix,
                // so JpegToolPlugin's one-minute cache check ignores empty broadcasts.
                if ((latT != Double.MIN_VALUE && lngT != Double.MIN_VALUE) && (latT!=0 || lngT!=0)){
                    GPSUtil.curLocateTime = new Date().getTime() / 1000;
                }
                // Only locateType 0 with a usable fix goes through GPSUtil.checkGPS; any other
                // fix, usable or not, is copied as received.
                if(locateType == 0&& (( latT != Double.MIN_VALUE && lngT != Double.MIN_VALUE) && (latT!=0 || lngT!=0))){ // gps 数据需要纠偏

                    double [] latlng = GPSUtil.checkGPS(latT, lngT);
                    GPSUtil.curLat = latlng[0];
                    GPSUtil.curLng = latlng[1];
                }else{ // 其他数据不纠偏
                    GPSUtil.curLat = latT;
                    GPSUtil.curLng = lngT;
                }
                // The fields are set before the message is sent, so execute sees the new values
                // when its wait ends.
                lat = GPSUtil.curLat;
                lon = GPSUtil.curLng;
                myHandler.sendEmptyMessage(0);
            } catch (Exception ex) {
                Log.d("debug", "接到广播数据出错");
                Log.d("debug", ex.getMessage());
            }
        }
    }

    class GetTimeZoneTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object... params) {
            // Looks up the timezone only while none is cached, passing longitude before latitude;
            // the returned value is not kept here.
            if(JauntwayTools.jsonCurTimezone==null) {
                JauntwayTools.getTimezoneByLatlng(GPSUtil.curLng, GPSUtil.curLat);
            }
            return null;
        }
    }
}
