/*
 * Runs a background location lookup and reports each outcome as a broadcast to this app's own
 * package. Starting the service, or receiving its ACTION broadcast, calls baiduOrGoogleLocation.
 * That method checks the first cell reported by CellWifiLocation and either asks it for a Baidu
 * lookup or falls back to gpsLocation. gpsLocation registers a GPS listener plus a 15-second
 * timeout; when the timeout fires, or GPS is off, the Handler runs a network lookup, or broadcasts
 * a failure if there is no network. The listener flag and the timers are shared state that each
 * new attempt resets first.
 */
package com.melvavan.service.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.melvavan.plugin.CoordsLocationPlugin;
import com.melvavan.util.GPSUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
	/**
	 * Intent action this service listens for; a broadcast carrying it starts a new locate cycle
	 * through MainReceiver.
	 */
	public  static final String ACTION="com.melvavan.service.location.LocationService";
	
	/**消息类型 ，开始采集基站数据*/
	private static final int MESSAGE_COLLECTING_CELL = 0x2;
	/**消息类型，开始定位*/
	private static final int MESSAGE_LOCATE = 0x3;
	/**
	 * Created in onCreate on the service's main thread, so work posted from Timer threads is
	 * handed back to that thread before the network lookup starts.
	 */
	private HandleCellLocation handleCellLocation;//地位时间回调类

	GsmCellLocation  gsmCelllocation = null;
	CdmaCellLocation cdmaCellLocation = null;
	MainReceiver receiver=new MainReceiver();
	/**
	 * Each Timer is cancelled on every new attempt; a cancelled Timer cannot schedule again, so a
	 * fresh one is built whenever a timeout is needed.
	 */
	private Timer timerCellLocation=null;	
	private Timer timerLocateTimeout=null;
	
	LocationManager locationManager=null;
	/**
	 * Last position seen by gpsLocation or the cell/wifi callback; reset to null at the start of
	 * each attempt.
	 */
	private Location curLocation=null;
	/**
	 * True while locationListener is registered with locationManager; prevents double registration
	 * and makes gpsLocation and onDestroy unregister only when needed.
	 */
	private boolean blnListencePosition=false;
	
	/**
	 * Created lazily by baiduOrGoogleLocation and then reused; its callback broadcasts the
	 * cell/wifi results.
	 */
	CellWifiLocation cellLocationManager=null;
	
	/**
	 * Seconds between tracked fixes; 5 gives a 5000 ms gate in onLocationChanged.
	 */
	private int _posInterval=5;//间隔时间
	/**
	 * Set when GPS listening starts, then advanced in trace mode each time the interval gate
	 * passes.
	 */
	private long currentTimeMillis=0;
	private boolean blnTrace=false;//是否跟踪定位
	/**
	 * Any value other than 1 arms the GPS timeout in gpsLocation.
	 */
	int isGpsAndNet=0;//优先使用GPS进行定位

	
	private LocationListener locationListener=new LocationListener(){

		@Override
		public void onLocationChanged(Location locat)
		{
			try
			{
				if(locat!=null)
				{
					// GPS fixes are broadcast with locateType 0, no address or cell/wifi data, and
					// locType 10.
					sendLocateBroadcast(locat.getLatitude(),locat.getLongitude(),0,"","",locat.getAccuracy(),10);
					// A fix arrived, so the 15-second fallback to network location is no longer
					// needed.
					if(timerLocateTimeout!=null){
						try{
							timerLocateTimeout.cancel();
							timerLocateTimeout.purge();
						}catch(Exception e){}
					}
					// In trace mode the listener stays registered; otherwise it is removed after
					// the first fix.
					if(blnTrace){
						// With _posInterval 5 the timestamp moves only once at least 5000 ms have
						// passed; the broadcast is sent for every fix either way.
						if(_posInterval*1000<=(System.currentTimeMillis()-currentTimeMillis)){
							currentTimeMillis =System.currentTimeMillis();
						}
					}else{
						locationManager.removeUpdates(locationListener);
						blnListencePosition=false;
					}
					
				}
			}
			catch(Exception ex)
			{
				Log.d("debug","GPS定位触发出错："+ex.getMessage());
			}
			
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Out of service or temporarily unavailable restarts the full cell-check flow;
			// available restarts gpsLocation, which unregisters and re-registers the listener.
			switch(status)
			{
			case LocationProvider.OUT_OF_SERVICE:
				baiduOrGoogleLocation();
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				baiduOrGoogleLocation();
				break;
			//Gps已经开启
			case LocationProvider.AVAILABLE:
				gpsLocation();
				break;
			}
			
		}
		
	};
	
	private MyBinder myBinder = new MyBinder();	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	    IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		// Registered only for ACTION and unregistered in onDestroy.
		registerReceiver(receiver, filter);
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		handleCellLocation = new HandleCellLocation();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start request begins a new locate attempt; the result arrives as a broadcast, not
		// through this return value.
		baiduOrGoogleLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public IBinder onBind(Intent intent) 
	{ 
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		handleCellLocation = new HandleCellLocation();
		return myBinder; 
	} 

	@Override
	public void onDestroy()
	{
		Log.d("debug","locationservice Destroy!");
		if(blnListencePosition)
		{
			locationManager.removeUpdates(locationListener);
			blnListencePosition=false;
		}
		// A timer that was never created is null here; the resulting exception is swallowed by the
		// empty catch.
		try{
			timerCellLocation.cancel();
			timerCellLocation=null;
		}catch(Exception e){}
		
		try{
			timerLocateTimeout.cancel();
			timerLocateTimeout=null;
		}catch(Exception e){}
		
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	/**
	 * Returned from onBind so bound clients can call the service's public methods directly.
	 */
	public class MyBinder extends Binder {
		
        public LocationService getService() {
            return LocationService.this;
        }
    }
	
	/**
	 * 判断手机网络是否开启
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise reports
        // whether the active network is available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
	
	/**
    *gps定位
    **/
   private Location gpsLocation()
   {
	   // The return value is the last known GPS position at call time and may be null; live fixes
	   // arrive through locationListener.
	   curLocation=null;
	   try
	   {
		   // The earlier registration and any pending timers are cleared first, so one attempt's
		   // listener and timeout do not overlap the next.
		   if(blnListencePosition)
		   {
			   Log.d("debug","设置超时处理1");
			   locationManager.removeUpdates(locationListener); 
			   blnListencePosition=false;
		   }
		   
		   try{
				if(timerCellLocation!=null){
					timerCellLocation.cancel();
					timerCellLocation.purge();
				}
			}catch(Exception e){}
		   
		   try{
			   if(timerLocateTimeout!=null){
					timerLocateTimeout.cancel();
					timerLocateTimeout.purge();
				}
			}catch(Exception e){}
		   
	   		Log.d("debug","执行GPS定位");
		   		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		   		{
		   			curLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		   			currentTimeMillis =System.currentTimeMillis();
		   		    if(!blnListencePosition){
	   					// Requests updates at least 5000 ms apart, with no minimum distance.
	   					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000,0, locationListener); 
		   		    	blnListencePosition=true;
		   		    	if(isGpsAndNet!=1){
				   			//开启GPS定位超时处理
				   			timerLocateTimeout=new Timer();
				   			// If no fix cancels this within 15000 ms, LocateTimeoutTask switches
				   			// to network location.
				   			timerLocateTimeout.schedule(new LocateTimeoutTask(), 15000);
		   		    	}
		   		    }
		   		}
		   		else
		   		{
		   			Log.d("debug", "GPS开关未打开，不能进行GPS定位,转为基站定位!");
		   			// GPS is disabled, so control goes straight to the Handler's network lookup
		   			// path.
		   			handleCellLocation.sendEmptyMessage(MESSAGE_COLLECTING_CELL);
		   		}
	   }
	   catch(Exception ex)
	   {
		   // Any failure here is reported as a zero-coordinate cell result with accuracy and
		   // locType -1.
		   Log.d("debug", "获取坐标出错："+ex.getMessage());
		   String jsonStr=GPSUtil.cellWifiInfos;
		   sendLocateBroadcast(0.0,0.0,1,"",jsonStr,-1,-1);
	   }
	   return curLocation;
   }
   
   /**
    * 百度或谷歌定位
    */
   public Location baiduOrGoogleLocation(){
	   // Returns curLocation, which is reset here, so the value is non-null only if the callback
	   // has already run before this method ends; the normal result is the broadcast sent from the
	   // callback.
	   curLocation=null;
	   try
	   {
		   //基站对象
		   if(cellLocationManager==null)
		   {
			   //定位回调处理
			   cellLocationManager = new CellWifiLocation(this) {
				   // Called by CellWifiLocation when a lookup finishes; the optional address and
				   // locType extras default to an empty string and -1.
				   public void onLocationChanged() {
					   Location locat=getLocation();
					   String jsonStr=GPSUtil.cellWifiInfos;
					   if(locat!=null){
						   Log.d("debug","定位数据："+locat.getLatitude()+","+locat.getLongitude()+" 精度："+locat.getAccuracy());
						   String address="";
						   int locType = -1;
						   //获取正式开地址
						   if(locat.getExtras()!=null){
							   if(locat.getExtras().getString("address")!=null)
								   address=locat.getExtras().getString("address");
							   if(locat.getExtras().containsKey("locType")){
								   locType = locat.getExtras().getInt("locType");
							   }
						   }
						   LocationService.this.curLocation=locat;

						   // Outside trace mode a result ends the cycle, so the cell timer is
						   // stopped.
						   if(!blnTrace){
							   if(timerCellLocation!=null){
									timerCellLocation.cancel();
									timerCellLocation.purge();
								}   
						   }
						   sendLocateBroadcast(locat.getLatitude(),locat.getLongitude(),1,address,jsonStr,locat.getAccuracy(),locType);
					   }else{
						   // A null location is broadcast as 0,0 with accuracy and locType -1.
						   sendLocateBroadcast(0.0,0.0,1,"",jsonStr,-1,-1);
					   }
				   }
			   };
		   }
		   
		   //取基站，判断是否是中国漫游基站
		   ArrayList<CellWifiLocation.CellIDInfo> lstCellInfo=(ArrayList<CellWifiLocation.CellIDInfo>)cellLocationManager.getCellWifiInfo().get("cellInfo");
		   // Only the first cell entry decides the route: code "460" with country ISO "cn" uses
		   // the Baidu lookup, and any other cell goes to GPS; with no cell data at all the Baidu
		   // lookup is still tried.
		   if(lstCellInfo!=null && lstCellInfo.size()>0)
		   {
			   CellWifiLocation.CellIDInfo cellinfo = lstCellInfo.get(0);
			   Log.d("debug","网络国家："+cellinfo.networkCountryIso+"   "+cellinfo.isRoaming);
			   if("460".equals(cellinfo.mobileCountryCode) && "cn".equalsIgnoreCase(cellinfo.networkCountryIso))
			   {
				   //百度调用
				   cellLocationManager.callBaiduLocation();
			   }
			   else
				   gpsLocation(); //走GPS定位
		   }else{
			   Log.d("debug","获取基站信息出错!");
			   cellLocationManager.callBaiduLocation();
		   }
		   
	   }catch(Exception ex){
			   Log.d("debug", "获取坐标出错："+ex.getMessage());
			   String jsonStr=GPSUtil.cellWifiInfos;
			   sendLocateBroadcast(0.0,0.0,1,"",jsonStr,-1,-1);
	   }
		return curLocation;
   }
   
   /**
    * 发起地址定位广播
    * @param posLat
    * @param posLng
    * @param locateType
    * @param address
    * @param jsonCellWifiInfo
    * @param accuracy
    * @param locType
    */
	private void sendLocateBroadcast(double posLat,double posLng,int locateType,String address,String jsonCellWifiInfo,double accuracy,int locType){
		// setPackage limits delivery to this app; receivers read lat, lon, locateType, address,
		// accuracy, locType and cellWifiInfo extras under the plugin's action.
		Intent intent=new Intent();
		//定位广播action
		intent.setAction(CoordsLocationPlugin.ACTION);
		intent.putExtra("lat", posLat);//纬度
		intent.putExtra("lon", posLng);//经度
		intent.putExtra("locateType", locateType);//定位类型： gps=0、基站=1
		intent.putExtra("address", address);//地址
		intent.putExtra("accuracy", accuracy);//精度
		intent.putExtra("locType", locType);//定位结果类型
		
		intent.putExtra("cellWifiInfo", jsonCellWifiInfo);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
   }
   
   
   /**
	 * 手机网络定位回调处理
	 *
	 */
	private class HandleCellLocation extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_COLLECTING_CELL:
					// With a network, cellWifiLoc starts a lookup whose result arrives through the
					// CellWifiLocation callback; without one, a failure result is broadcast at
					// once.
					boolean blnNetConn=isNetworkConnected(getApplicationContext());
					if(blnNetConn){
						Log.d("debug","google定位");
						cellLocationManager.cellWifiLoc();
					}
					else
					{
						String jsonStr=GPSUtil.cellWifiInfos;
						sendLocateBroadcast(0.0,0.0,1,"",jsonStr,-1,-1);
					}
					
					break;
					
				case MESSAGE_LOCATE:
					 baiduOrGoogleLocation();
					break;
			}
		}

	}
	
	/**
	 * Gps定位超时处理
	 *
	 */
  private class LocateTimeoutTask extends TimerTask
  {
	       /**
	        * Runs on the Timer's own thread, so it only posts a message and leaves the lookup to
	        * the Handler.
	        */
	       public void run()
	       {
                  //跳转到基站定位
                  handleCellLocation.sendEmptyMessage(MESSAGE_COLLECTING_CELL);
	      	} 
   }
  
  
	public class MainReceiver extends BroadcastReceiver
	{
		
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action= intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action))
				{
				}
				else if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
				{
					
				}
				else if(ACTION.equals(action))
				{
					// The service's own action starts a fresh locate attempt; exceptions are
					// logged, not rethrown.
					baiduOrGoogleLocation();
						
				}
			}
			catch(Exception ex)
			{
				Log.d("debug","LocationService接到广播数据出错");
				Log.d("debug", ex.getMessage());
			}
		}

	}
	
}
