/*
 * Serves photo actions for the JavaScript side. getSmallPic takes a picture file and picks a
 * position from its EXIF data, from a fix cached within the last minute, or from cell/Wi-Fi
 * readings. It then shifts the shot time to that position's timezone, writes a thumbnail, moves
 * the original into the image folder, inserts a t_fragmentinfo row, records the scan time in
 * shared preferences and returns the newest row. getMemberSmallPic opens the system crop screen
 * and blocks until a broadcast with this class's ACTION reaches JpegToolReceiver, which wakes the
 * call through myHandler, then reports Constant.memberPicPath. Other actions send start/stop
 * broadcasts to the background picture service, save the member's picture path or report the
 * scanning flag.
 */
package com.melvavan.plugin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.melvavan.mod.FragmentMod;
import com.melvavan.pic.FileScan;
import com.melvavan.pic.LocalPicService;
import com.melvavan.service.location.CellWifiLocation;
import com.melvavan.util.Constant;
import com.melvavan.util.DateUtils;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.JpegTools;
import com.melvavan.util.JsonUtils;
import com.melvavan.util.MemberInfo;
import com.galdeno.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JpegToolPlugin extends Plugin{
	
	public static final String ACTION = "com.melvavan.plugin.JpegToolPlugin";
	
	Context context = null;
	/**
	 * Created on first need and kept in a static field, so every plugin instance reuses the same
	 * cell/Wi-Fi reader.
	 */
	private static CellWifiLocation cellWifiLocation = null;
	private Object synObj = new Object();
	// wakeUp在synObj下置位，先到的唤醒不会丢失
	private boolean woken = false;
	
	// 非默认时区时，重新查询时区的剩余次数
	private static int checkTimezones = 1;
	
	// 接收广播
	JpegToolReceiver receiver = new JpegToolReceiver();
	
	@SuppressLint("ParserError")
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		
		PluginResult result = null;
		context = cordova.getActivity().getBaseContext();
		
		try {
			
			if(action.equalsIgnoreCase("saveSmallPic") || action.equalsIgnoreCase("takePicture")){   // 拍照
				
			}else if(action.equalsIgnoreCase("stopObserver")){  // 通知后台不再处理图片
				Intent intent = new Intent();
				intent.setAction(LocalPicService.ACTION);
				context.sendBroadcast(intent);
			}else if(action.equalsIgnoreCase("startObserver")){ // 通知后台继续处理图片
				Intent intent = new Intent();
				intent.setAction("com.melvavan.pic.LocalPicServiceStart");
				context.sendBroadcast(intent);
			}else if(action.equalsIgnoreCase("getSmallPic")){   // 获取小图
				
				// Seconds since the epoch, the same unit as GPSUtil.curLocateTime, so curTime -
				// curLocateTime < 61 means a fix at most 60 seconds old.
				long curTime = new Date().getTime() / 1000;

				JSONObject obj = data.getJSONObject(0);
				String strPath = obj.getString("FilePath");
				File oldFile = new File(strPath);
				// The file's modification time, formatted as local yyyy-MM-dd HH:mm:ss, is stored
				// as RealTime and is also the PhotoTime unless a timezone shift applies.
				Long lastmodified = oldFile.lastModified();
				SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(lastmodified);
			    String pdate2 = formatDate.format(cal.getTime());
			    ExifInterface exifReader = new ExifInterface(strPath);
			    float[] lanlong = new float[2];
			    exifReader.getLatLong(lanlong);
			    double dblLat = 0;
			    double dblLng = 0;
			    String address = MemberInfo.cityFullName;
			    String cellwifiinfo = "";
			    String curZoneTime = pdate2;
			    // -1 marks accuracy and locType as unknown unless a recent cached fix supplies
			    // them.
			    double accuracy = -1;
			    int locType = -1;
			    
			    // 获取Exif中的坐标
			    if((lanlong[0]!=0 && lanlong[1]!=0)){
					// Both EXIF values must be non-zero, so a position with a zero latitude or a
					// zero longitude is treated as absent.
					dblLat = lanlong[0];
					dblLng = lanlong[1];
			    }
			    
			    // 如果Exif坐标有值
			    if((dblLat != 0 && dblLng != 0) && (dblLat != Double.MIN_VALUE && dblLng != Double.MIN_VALUE)){
			    	Log.d("debug",dblLat+"    "+dblLng);
			    	// EXIF coordinates get the same GPSUtil.checkGPS correction that the location
			    	// receiver applies to GPS fixes.
			    	double [] latlng = GPSUtil.checkGPS(dblLat, dblLng);
			    	dblLat = latlng[0];
			    	dblLng = latlng[1];
			    	
			    	// 如果一分钟内定位过，并且地址不为空，则直接取缓存变量
			    	if((curTime-GPSUtil.curLocateTime<61) && !GPSUtil.address.equals("")){
			    		// Keeps the EXIF position but takes address, accuracy and locType from a
			    		// fix under a minute old; otherwise the member's city name stays as the
			    		// address.
			    		address = GPSUtil.address;
			    		accuracy = GPSUtil.accuracy;
			    		locType = GPSUtil.locType;
			    	}
			    }else if(curTime - GPSUtil.curLocateTime < 61){ // Exif坐标不存在则取一分钟内缓存坐标
			    	// Without EXIF data, a fix under a minute old supplies both the position and
			    	// the address.
			    	dblLat = GPSUtil.curLat;
		    		dblLng = GPSUtil.curLng;
		    		address = GPSUtil.address;
			    	accuracy = GPSUtil.accuracy;
			    	locType = GPSUtil.locType;
		    	}else{ // 如果Exif坐标不存在则取基站Wifi数据
		    		try {
		    			if(cellWifiLocation == null){
			    			cellWifiLocation = new CellWifiLocation(context){
				    			public void onLocationChanged() { 
								
				    			}
			    			};
		    			}
		    			// A Looper is prepared on this thread only for the query and quit right
		    			// after it; the coordinates stay 0, so the timezone step is skipped and
		    			// only the cell/Wi-Fi JSON is stored.
		    			Looper.prepare();
						HashMap<String, ArrayList> mapCellWifiInfo = cellWifiLocation.getCellWifiInfo();
						Looper.myLooper().quit();	
						if (mapCellWifiInfo.size() > 0) {
							String jsonStr = JsonUtils.parseObj2Json(mapCellWifiInfo);
							Log.d("debug",jsonStr);
							cellwifiinfo = jsonStr;
						}
		    		 } catch (Exception e) {
						e.printStackTrace();
		    		 }
		    	}
				
			    // 如果有坐标信息则计算时区
			    if((dblLat != 0 && dblLng != 0) && (dblLat != Double.MIN_VALUE && dblLng != Double.MIN_VALUE) 
			    		&& JauntwayTools.jsonCurTimezone != null){
			    	// Starts from the cached timezone, which must be non-null to reach this point.
			    	String timezoneId = JauntwayTools.jsonCurTimezone.getString("timeZoneId");
			    	int rawoffset = JauntwayTools.jsonCurTimezone.getInt("rawOffset");
			    	// 如果非默认时区则通过时区名称来更改时间
			    	if(rawoffset != JauntwayTools.defaultTimezoneOffset){
			    		// checkTimezones is static, starts at 1 and drops only when a lookup
			    		// returns non-null, so at most one fresh lookup succeeds while the class
			    		// stays loaded; a null reply leaves it at 1 and keeps the cached id.
			    		if(checkTimezones > 0){
			    			JSONObject jsonTimezone = JauntwayTools.getTimezoneByLatlng(dblLng, dblLat);
			    			if(jsonTimezone != null){
			    				checkTimezones--;
			    				timezoneId = jsonTimezone.getString("timeZoneId");
			    			}
			    		}
					    // Converts pdate2 to the chosen zone only when rawOffset differs from the
					    // default offset; otherwise curZoneTime stays the file's local time.
					    curZoneTime = DateUtils.string2TimezoneDefault(pdate2, timezoneId);
			    	}
			    }
			    
				// The new base name comes from the modification time; the thumbnail is written as
				// <name>_s0.JPG in the image folder.
				String newName =  FileScan.getPicName(lastmodified, false);
				String newPath = JauntwayTools.jingweiPath + "/image/";
				String smallPicfile = newPath + newName + "_s0.JPG";
				FragmentMod fragment = new FragmentMod();
				// fragment is filled by saveSmallPic and later supplies photoWidth, photoHeight
				// and photoDirection for the insert.
				boolean isSuccessed = JpegTools.saveSmallPic(strPath, smallPicfile, 240, 320, 0, 0, fragment);
				
				if(isSuccessed){
					newName = newName + ".JPG";
					File fnew=new File(newPath + newName);  
					// The original moves into the image folder as <name>.JPG, the name stored as
					// both OrgPhotoName and photoname.
					oldFile.renameTo(fnew);
					if(curZoneTime == null || curZoneTime.equals("") )
						curZoneTime = pdate2;
					// Passes the current time in milliseconds to getUniqueID for the UniqueID
					// column.
					String strUUID = JauntwayTools.getUniqueID(new Date().getTime());
					DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			    	//保存到数据库
					
					String strSql = "insert into t_fragmentinfo (Longitude,Latitude,SmallPicPath,PhotoType," +
							"PhotoTime,PhotoAddress,OrgPhotoName,CellWifiInfo,RealTime,photoname,photopath,locType,accuracy,DestCode,DestName,UniqueID,photoWidth,photoHeight,photoDirection, MemberNo)" +
							" values (" +dblLng+","+dblLat+",'" + smallPicfile + "',"+0+",'"+curZoneTime+"','"+escapeSql(address)+"','"+newName+"','"+escapeSql(cellwifiinfo)+"','"+pdate2+"','"+newName+"','" +
							newPath + "',"+locType+","+ accuracy +","+sqlLiteral(MemberInfo.cityCode)+",'"+ escapeSql(MemberInfo.cityName)+"','"+strUUID+"',"+fragment.getPhotoWidth()+","
							+fragment.getPhotoHeight()+","+fragment.getPhotoDirection()+","+sqlLiteral(MemberInfo.memberNo)+")";

					// Text values go through escapeSql or sqlLiteral so embedded quotes stay
					// inside their literals; numbers are concatenated as they are, and PhotoType
					// is always 0 on this path.
					dbHelper.excuteSql(strSql, null);
					// Stores the current time plus 2 seconds, in milliseconds: at 1000 s the saved
					// dateinfo is 1002000, with hasScan set to 1.
					curTime = new Date().getTime() / 1000;
					curTime = curTime + 2;
					sharedata2 = context.getSharedPreferences("jingwei_dateinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedata = sharedata2.edit();
					sharedata.putLong("dateinfo", curTime*1000);
					sharedata.putInt("hasScan", 1);
					sharedata.commit();
					
					JSONObject jsonObj = new JSONObject();
					Cursor cursor = null;
					try{
						// Reads back the row with the highest id, the one the insert just made, so
						// the reply carries its generated id.
						String sql = "select id,Longitude,Latitude,SmallPicPath,PhotoDesc,PhotoType,PhotoTime,PhotoAddress,OrgPhotoName,UniqueID,photoDirection from t_fragmentinfo where id=(select max(id) from t_fragmentinfo)";
						cursor = dbHelper.excuteSelect(sql, null);
						if(cursor!=null&&cursor.moveToFirst()){
							dblLng = cursor.getDouble(1);
							dblLat = cursor.getDouble(2);
							jsonObj.put("id", cursor.getInt(0));
							jsonObj.put("Longitude", dblLng);
							jsonObj.put("Latitude", dblLat);
							jsonObj.put("SmallPicPath", cursor.getString(3));
							jsonObj.put("PhotoDesc", cursor.getString(4));
							jsonObj.put("PhotoType", cursor.getInt(5));
							jsonObj.put("PhotoTime", cursor.getString(6));
							jsonObj.put("PhotoAddress", cursor.getString(7));
							jsonObj.put("OrgPhotoName", cursor.getString(8));
							jsonObj.put("UniqueID", cursor.getString(9));
							
							// picHeight uses integer math before Math.round: with phoneWidth 720,
							// direction 1 gives 720*24/32 = 540 and any other direction gives
							// 720*32/24 = 960; phoneWidth is required in data[0].
							int phoneWidth = obj.getInt("phoneWidth");
							int direction = cursor.getInt(cursor.getColumnIndex("photoDirection"));
							if(direction==1){
								jsonObj.put("picHeight", Math.round((phoneWidth*24)/32));
							}else{
								jsonObj.put("picHeight", Math.round((phoneWidth*32)/24));
							}

							Log.d("debug","最新照片："+cursor.getString(8));
						}
						cursor.close();
						result = new PluginResult(Status.OK , jsonObj);
					}catch(Exception e){
						e.printStackTrace();
						result = new PluginResult(Status.ERROR);
						if(cursor != null && !cursor.isClosed()){
							cursor.close();
						}
					}
				}else{
					result = new PluginResult(Status.ERROR);
				}

				// Sent after both success and failure, telling the background service to resume
				// picture handling.
				Intent intent = new Intent();
				intent.setAction("com.melvavan.pic.LocalPicServiceStart");
				context.sendBroadcast(intent);
				
			}else if(action.equalsIgnoreCase("getSmallPic2")){
				
				
			}else if(action.equalsIgnoreCase("getMemberSmallPic")){   // 选择照片
				
				JSONObject obj = data.getJSONObject(0);
				String strPath = obj.getString("FilePath");
				

				// 注册广播
				IntentFilter filter = new IntentFilter();
				filter.addAction(JpegToolPlugin.ACTION);
				
				
				Uri uri;   
				// Content URIs are used as given; any other path loses its first eight characters
				// before it becomes a file URI.
				if (strPath.startsWith("content")) {   
				    uri = Uri.parse(strPath);   
				} else { 
					int tmpIndex = strPath.length();
					String strNew = strPath.substring(8,tmpIndex);
					File mImageFile = new File(strNew);   
				    uri = Uri.fromFile(mImageFile);   
				}   
				System.out.println("图片路径Uri"+uri);   
				// 调用系统function 裁剪图片
				System.out.println("图片路径Uri"+uri);   
				// Asks the system crop activity for a square 1:1 crop scaled to 300 by 300, with
				// the image returned in the result.
				Intent intent2 = new Intent("com.android.camera.action.CROP");   
				intent2.setDataAndType(uri, "image/*");   
				intent2.putExtra("crop", "true"); 
				intent2.putExtra("aspectX", 1); 
				intent2.putExtra("aspectY", 1); 
				intent2.putExtra("outputX", 300);   
				intent2.putExtra("outputY", 300);
				intent2.putExtra("return-data", true);   
				// Registered before the crop starts, so the wake-up broadcast is caught, and
				// unregistered whatever happens after.
				woken = false;
				context.registerReceiver(receiver, filter);
				try {
					// App sets the path again only when it has saved the cropped picture.
					Constant.memberPicPath = null;
					cordova.getActivity().startActivityForResult(intent2, 3);
					// 等待照片裁剪完毕
					sleep();

					JSONObject jsonObj = new JSONObject();
					// The object is built before the null check; if no path was set, it is
					// discarded and ERROR is returned.
					jsonObj.put("SmallPicPath", "file://" + Constant.memberPicPath);
					// A cancelled crop, or a picture that could not be saved, leaves no path.
					result = Constant.memberPicPath == null ? new PluginResult(Status.ERROR) : new PluginResult(Status.OK , jsonObj);
				} finally {
					// 取消广播
					context.unregisterReceiver(receiver);
				}
			}else if(action.equalsIgnoreCase("saveMemberSmallPicPath")){   // 保存成员小头像
				
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
				String strSql = "delete from t_memberpic where memberNo =" + sqlLiteral(MemberInfo.memberNo);
				dbHelper.excuteSql(strSql, null);
				strSql = "insert into t_memberpic (memberNo,SmallPicPath) values (" + sqlLiteral(MemberInfo.memberNo) + ",'" + "file://" + Constant.memberPicPath + "')";
				dbHelper.excuteSql(strSql, null);
				result = new PluginResult(Status.OK);
				
			}else if("isPicScanning".equalsIgnoreCase(action)){

				JSONObject jsonObj = new JSONObject();
				jsonObj.put("isPicScanning", JauntwayTools.isPicScanning);
				result = new PluginResult(Status.OK , jsonObj);
				
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			result = new PluginResult(Status.ERROR);
		}
		
		return result;

	}
	
	private void sleep(){

		try {

			synchronized(synObj){
				// Waits in a loop until woken is set, then clears it so the next crop request
				// blocks again; an interrupt ends the wait early and the path is read anyway.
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

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote, so it's becomes it''s; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	// 将字符串转为SQL字面量，null 对应 SQL 的 null
	private static String sqlLiteral(String value){
		// A value ab becomes 'ab' with quotes, while null becomes the bare keyword null.
		return value == null ? "null" : "'" + escapeSql(value) + "'";
	}

	/**
	 * Turns message 0 from JpegToolReceiver into wakeUp, which ends the wait in getMemberSmallPic.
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
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {   
		// Only passes the result to the base class; memberPicPath is not set here.
		super.onActivityResult(requestCode, resultCode, intent);
    }

	private class JpegToolReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				
				// Only this class's ACTION wakes the waiting call; any other intent is ignored.
				if(JpegToolPlugin.ACTION.equals(action)){
					Log.d("debug", "JpegToolPlugin接到定位广播");
					myHandler.sendEmptyMessage(0);
				}
				
	        } catch (Exception ex) {
	        	Log.d("debug", "接到广播数据出错");
	        	Log.d("debug", ex.getMessage());
	        }  
		}
	}

	/**
	 * Holds the preferences opened by getSmallPic after each successful insert; null until then.
	 */
	SharedPreferences sharedata2 = null;
}
