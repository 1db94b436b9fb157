/*
 * Locates the device either through a cell and Wi-Fi lookup in CellWifiLocation or through the GPS
 * provider, and broadcasts each result, or a zero-coordinate failure, to this app's package under
 * CoordsLocationPlugin.ACTION. Every start command, and every broadcast of this service's own
 * ACTION, runs baiduOrGoogleLocation, which chooses the lookup or GPS from the first cell's
 * country fields. The GPS path registers locationListener and, unless isGpsAndNet is 1, a
 * 15-second timer whose task posts MESSAGE_COLLECTING_CELL to the handler to fall back to the cell
 * and Wi-Fi lookup. blnListencePosition and the two timers are shared by every path and are
 * cleared before a new GPS attempt, so only one attempt runs at a time.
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
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定位服务
 */
public class LocationService extends Service {
	GsmCellLocation gsmCelllocation = null;
	CdmaCellLocation cdmaCellLocation = null;
	/**
	 * Registered in onCreate with a filter holding only ACTION, and unregistered in onDestroy.
	 */
	MainReceiver receiver = new MainReceiver();
	/**
	 * 广播定位数据
	 */
	public static final String ACTION = "com.melvavan.service.location.LocationService";
	private Timer timerCellLocation = null; // 轨迹定时器
	/**
	 * Started 15 s after GPS updates are requested; cancelled by the first GPS fix or by the next
	 * GPS attempt.
	 */
	private Timer timerLocateTimeout = null; // GPS定位超时跳转定时器
	LocationManager locationManager = null;
	private Location curLocation = null;
	/**
	 * True only while locationListener is registered, so removeUpdates runs only for a live
	 * registration.
	 */
	private boolean blnListencePosition = false;
	/**
	 * Created on the first baiduOrGoogleLocation call and reused afterwards.
	 */
	CellWifiLocation cellLocationManager = null;
	/**
	 * Built without a Looper argument, so it binds to the thread that creates it; timer tasks post
	 * here instead of doing the work on the Timer thread.
	 */
	private HandleCellLocation handleCellLocation;
	private final static int MESSAGE_COLLECTING_CELL = 2; // 收集附近基站信息
	private final static int MESSAGE_LOCATE = 3; // 重新定位
	/**
	 * In seconds; compared against a millisecond difference after multiplying by 1000, so the
	 * default 5 means 5000 ms.
	 */
	private int _posInterval = 5; // 定位点采集时间频率
	private long currentTimeMillis = 0l; // 连续定位点时间差的当前时间
	/**
	 * When false, the first GPS fix unregisters the listener, giving a single point.
	 */
	private boolean blnTrace = false; // 定位状态：是否为在采集轨迹，用于判断是点定位还是轨迹采集

	/**
	 * A value of 1 stops gpsLocation from scheduling the GPS timeout fallback.
	 */
	int isGpsAndNet = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter();
		// Lets other components trigger a fresh locate by broadcasting ACTION.
		intentFilter.addAction(ACTION);
		this.registerReceiver(receiver, intentFilter);
		this.locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		this.handleCellLocation = new HandleCellLocation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request triggers a new locate before the default start result is returned.
		this.baiduOrGoogleLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		this.handleCellLocation = new HandleCellLocation();
		return myBinder;
	}

	// 基站数据
	private class HandleCellLocation extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Reached when GPS is switched off or the GPS timeout fires. Online, it asks for a
			// cell and Wi-Fi fix; offline, it still broadcasts the cached cell and Wi-Fi JSON with
			// zero coordinates, accuracy -1 and locType -1.
			case MESSAGE_COLLECTING_CELL:
				boolean blnNetConn = isNetworkConnected(LocationService.this
						.getApplicationContext());
				if (blnNetConn) {
					Log.d("debug", "google定位");
					cellLocationManager.cellWifiLoc();
				} else {
					String jsonStr = GPSUtil.cellWifiInfos;
					sendLocateBroadcast(0.0, 0.0, 1, "", jsonStr, -1d, -1);
				}
				break;
			case MESSAGE_LOCATE:
				baiduOrGoogleLocation();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d("debug", "locationservice Destroy!");
		// Updates are removed only if registered, and the flag is cleared to match.
		if (this.blnListencePosition) {
			locationManager.removeUpdates(locationListener);
			this.blnListencePosition = false;
		}
		// Each timer is cancelled inside its own try, so a null timer does not stop the remaining
		// cleanup.
		try {
			this.timerCellLocation.cancel();
			this.timerCellLocation = null;
		} catch (Exception ex) {
		}
		try {
			timerLocateTimeout.cancel();
			timerLocateTimeout = null;
		} catch (Exception ex) {

		}
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 监听GPS相关事件 实现抽象方法
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Loss of GPS service switches to the network lookup; when GPS becomes available
			// again, gpsLocation removes the listener and registers it again.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE: // 超出服务范围
			case LocationProvider.TEMPORARILY_UNAVAILABLE: // 临时停止服务
				baiduOrGoogleLocation();
				break;
			case LocationProvider.AVAILABLE:
				gpsLocation();
				break;
			}
		}

		public void onProviderEnabled(String provider) {

		}

		public void onProviderDisabled(String provider) {

		}

		public void onLocationChanged(Location locat) {
			try {
				if (locat == null)
					return;
				// GPS fixes go out with locateType 0 and locType 10, unlike the cell and Wi-Fi
				// results, which use locateType 1.
				sendLocateBroadcast(locat.getLatitude(), locat.getLongitude(),
						0, "", "", locat.getAccuracy(), 10);
				// A fix arrived, so the timeout fallback must not fire afterwards.
				if (LocationService.this.timerLocateTimeout != null) {
					try {
						timerLocateTimeout.cancel();
						timerLocateTimeout.purge();
					} catch (Exception ex) {
					}
				}
				if (!blnTrace) {
					locationManager.removeUpdates(locationListener);
					blnListencePosition = false;
					return;
				} else {
					// 轨迹采集定位点方法
					if ((_posInterval * 1000 <= (System.currentTimeMillis() - currentTimeMillis))) {
						currentTimeMillis = System.currentTimeMillis();
						return;
					}
				}
			} catch (Exception ex) {
				Log.d("debug", "GPS定位触发出错：" + ex.getMessage());
			}
		}
	};

	/**
	 * 是否联网
	 */
	public static boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();

			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * GPS定位，获取位置
	 */
	private Location gpsLocation() {
		// Cleared first, so a failed attempt returns null instead of a stale fix.
		curLocation = null;
		try {
			// Clears any earlier listener and both timers before starting, so only one GPS attempt
			// and one timeout are live.
			if (blnListencePosition) {
				Log.d("debug", "设置超时处理1");
				locationManager.removeUpdates(locationListener);
				blnListencePosition = false;
			}
			try {
				if (timerCellLocation != null) {
					timerCellLocation.cancel();
					timerCellLocation.purge();
				}
			} catch (Exception ex) {
			}
			try {
				if (timerLocateTimeout != null) {
					timerLocateTimeout.cancel();
					timerLocateTimeout.purge();
				}
			} catch (Exception ex) {
			}
			Log.d("debug", "执行GPS定位");
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// Returns the last known GPS fix at once (possibly null), while new updates are
				// requested every 5000 ms with a minimum distance of 0.
				curLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				currentTimeMillis = System.currentTimeMillis();
				if (!blnListencePosition) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 5000, 0,
							locationListener);
					blnListencePosition = true;
					if (this.isGpsAndNet != 1) {
						// 超时处理方法
						timerLocateTimeout = new Timer();
						timerLocateTimeout.schedule(new LocateTimeoutTask(),
								15000L);
					}
				}
			} else {
				Log.d("debug",
						"GPS开关未打开，不能进行GPS定位,转为基站定位!");
				// GPS is off, so the handler runs the cell and Wi-Fi fallback.
				handleCellLocation.sendEmptyMessage(MESSAGE_COLLECTING_CELL);
			}
		} catch (Exception ex) {
			Log.d("debug", "获取坐标出错：" + ex.getMessage());
			String jsonStr = GPSUtil.cellWifiInfos;
			// Any failure still gives the receiver the cached cell and Wi-Fi data.
			sendLocateBroadcast(0.0, 0.0, 1, "", jsonStr, -1d, -1);
		}
		return curLocation;
	}

	/**
	 * wifi and cell 调用百度基站定位
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	public Location baiduOrGoogleLocation() {
		curLocation = null;
		try {
			if (cellLocationManager == null) {
				// The callback reads the optional "address" and "locType" extras, defaulting to ""
				// and -1, and stores the fix in curLocation before broadcasting it.
				cellLocationManager = new CellWifiLocation(this) {
					@Override
					public void onLocationChanged() {
						Location locat = this.getLocation();
						String jsonStr = GPSUtil.cellWifiInfos;
						if (locat != null) {
							Log.d("debug",
									"定位数据："
											+ locat.getLatitude()
											+ ","
											+ locat.getLongitude() + " 精度："
											+ locat.getAccuracy());
							String address = "";
							int locType = -1;
							if (locat.getExtras() != null) {
								if (locat.getExtras().getString("address") != null) {
									address = locat.getExtras().getString(
											"address");
								}
								if (locat.getExtras().containsKey("locType")) {
									locType = locat.getExtras().getInt(
											"locType");
								}
							}
							LocationService.this.curLocation = locat;
							// In single-point mode the cell timer is stopped once a fix arrives.
							if (!blnTrace) {
								if (LocationService.this.timerCellLocation != null) {
									LocationService.this.timerCellLocation
											.cancel();
									LocationService.this.timerCellLocation
											.purge();
								}
							}
							sendLocateBroadcast(locat.getLatitude(),
									locat.getLongitude(), 1, address, jsonStr,
									locat.getAccuracy(), locType);

						} else {
							sendLocateBroadcast(0.0, 0.0, 1, "", jsonStr, -1d,
									-1);
						}
					}
				};
			}
			HashMap<String, ArrayList> mapCellWifiInfo = cellLocationManager
					.getCellWifiInfo();
			ArrayList<CellWifiLocation.CellIDInfo> lstCellInfo = (ArrayList<CellWifiLocation.CellIDInfo>) mapCellWifiInfo
					.get("cellInfo");
			if (lstCellInfo != null && lstCellInfo.size() > 0) {
				CellWifiLocation.CellIDInfo cellinfo = lstCellInfo.get(0);
				Log.d("debug", "网络国家："+cellinfo.networkCountryIso+"   "+cellinfo.isRoaming);
				// The lookup is used only when the first cell reports mobile country code 460 and
				// network ISO cn; any other network goes to GPS.
				if ("460".equals(cellinfo.mobileCountryCode)
						&& "cn".equalsIgnoreCase(cellinfo.networkCountryIso)) {
					cellLocationManager.callBaiduLocation();
				} else {
					gpsLocation();
				}

			} else {
				// With no cell data, the lookup is still attempted, since it may use Wi-Fi alone.
				Log.d("debug", "获取基站信息出错!");
				cellLocationManager.callBaiduLocation();
			}
		} catch (Exception ex) {
			Log.d("debug", "获取坐标出错：" + ex.getMessage());
			String jsonStr = GPSUtil.cellWifiInfos;
			sendLocateBroadcast(0.0, 0.0, 1, "", jsonStr, -1d, -1);
		}
		// Returns whatever curLocation holds when the call ends; results that arrive later reach
		// receivers only through the broadcast.
		return this.curLocation;
	}

	/**
	 * 发送定位广播
	 */
	private void sendLocateBroadcast(double dblLat, double dblLon,
			int intLocateType, String address, String jsonCellWifiInfo,
			double accuracy, int locType) {
		Intent intent = new Intent();
		intent.setAction(CoordsLocationPlugin.ACTION);
		// Restricting the broadcast to this package keeps the fix inside the app.
		intent.setPackage(getPackageName());
		intent.putExtra("lat", dblLat);
		intent.putExtra("lon", dblLon);
		intent.putExtra("locateType", intLocateType);
		intent.putExtra("address", address);
		intent.putExtra("accuracy", accuracy);
		intent.putExtra("locType", locType);
		intent.putExtra("cellWifiInfo", jsonCellWifiInfo);
		sendBroadcast(intent);
	}

	public class MainReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// The battery and SMS branches do nothing; only ACTION starts a locate.
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				} else if (action
						.equals("android.provider.Telephony.SMS_RECEIVED")) {

				} else if (ACTION.equals(action)) {
					baiduOrGoogleLocation();
				}
			} catch (Exception ex) {
				Log.d("debug", "LocationService接到广播数据出错");
				Log.d("debug", ex.getMessage());
			}
		}
	}

	private class LocateTimeoutTask extends TimerTask {
		public void run() {
			// Runs on the Timer thread and hands the fallback to the handler's thread.
			handleCellLocation.sendEmptyMessage(MESSAGE_COLLECTING_CELL);
		}
	}

	public class MyBinder extends Binder {
		/**
		 * Gives bound clients a direct reference, so they can call baiduOrGoogleLocation
		 * themselves.
		 */
		public LocationService getService() {
			return LocationService.this;
		}
	}

	private MyBinder myBinder = new MyBinder();
}
