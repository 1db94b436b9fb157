/*
 * Queues published travel records and their photos from the local database for upload, starts and
 * stops an upload loop as the network changes, and fills in missing photo coordinates from stored
 * cell and Wi-Fi data. Each start reads the network preference, clears the shared TransportManager
 * lists, schedules a timer that posts a periodic scan message, and registers one receiver for
 * Wi-Fi, connectivity and the class's own broadcasts. Timer ticks, broadcasts and location
 * callbacks all post messages to the single HandleUpload handler. That handler runs scans as
 * AsyncTasks, starts or stops the UploadThread, launches coordinate lookups and writes returned
 * coordinates. Scans mark queued rows with UploadStatus 1, and the first scan after each start
 * also re-queues rows already left at 1.
 */
package com.zallario;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.melvavan.mod.FragmentMod;
import com.melvavan.mod.TravelMod;
import com.melvavan.service.location.CellWifiLocation;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.galdeno.DatabaseHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer ticks, broadcasts and coordinate callbacks all post to the handler and use the database
 * helper that onStartCommand creates, so those fields stay null until the service has been started
 * once.
 */
@SuppressLint("HandlerLeak")
public class DataService extends Service {

	// 消息处理相关
	private final static int MESSAGE_canUpload = 2;
	/**
	 * Message codes dispatched in HandleUpload.handleMessage; the values only need to be distinct
	 * from each other.
	 */
	private final static int MESSAGE_cannotUpload = 3;
	private final static int MESSAGE_connOpen = 4;
	private final static int MESSAGE_connClose = 5;
	private final static int MESSAGE_timeScan = 10;
	private final static int MESSAGE_updateFragment = 11;

	// 服务器地址
	public static final String serverUrl = "http://app.upload-host.example/";

	// 广播：开始上传
	public static final String uploadBroadcast = "DataService_uploadBroadcast";

	// 广播：上传成功
	public static final String uploadFinishBroadcast = "DataService_uploadFinishBroadcast";

	// 广播：开始扫描
	public static final String uploadScanBroadcast = "DataService_uploadScanBroadcast";

	// 广播：上传设置发生变化
	public static final String uploadSetChange = "DataService_uploadSetChange";

	// 上传网络类型：0 仅在wifi下上传，其它值在任何网络下都上传
	public static int uploadNetworkType = 0;

	// 是否使用OSS平台
	public static boolean blnOSS = true;

	private String TAG = "dataService";

	/**
	 * Its thread only posts MESSAGE_timeScan; it is replaced on each start and cancelled in
	 * onDestroy.
	 */
	private Timer timerDealData = null;

	/**
	 * Constructed in onStartCommand, so its messages are handled on the looper of the thread that
	 * started the service; a new instance replaces it on every start.
	 */
	private HandleUpload handleUpload = null;
	private WifiManager wifiManager = null;
	private WifiStateReceiver wifiStateReceiver = null;
	/**
	 * Guard that makes a scan return at once while an earlier DoDataTask is still inside
	 * doTravelData; only doInBackground sets and clears it.
	 */
	private boolean blnExecDB = false;

	/**
	 * True until the first finished scan after a start, which then also picks up rows left at
	 * UploadStatus 1 whose queued copies were dropped when the lists were cleared.
	 */
	boolean blnFirst = true;

	DatabaseHelper dbHelper = null;
	/**
	 * The upload loop runs only while this field still points to its own thread, so assigning null
	 * or a new thread ends it after its current pass; volatile lets the loop thread see that
	 * change.
	 */
	volatile UploadThread uploadThread = null;

	/**
	 * False while requestPhotoCoords is running, so a GetCoordsTask launched meanwhile returns at
	 * once instead of queuing behind the synchronized method.
	 */
	boolean blnRequestCoords = true;

	/**
	 * 不支持绑定，返回null
	 * 
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 第一次初始化
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Cancelling stops further scan ticks, though messages already posted to the handler can
		// still be delivered.
		if (timerDealData != null) {
			timerDealData.cancel();
		}
		if (uploadThread != null) {
			// Thread.destroy() only throws; clearing the field ends the loop, the interrupt its sleep.
			uploadThread.interrupt();
			uploadThread = null;
		}
		// The receiver is registered in initWifiState during onStartCommand, so this step expects
		// at least one start to have happened.
		unregisterReceiver(wifiStateReceiver);
		wifiStateReceiver = null;// 注销网络广播接收；
	}

	/**
	 * 每次开启Service都会读取当前的上传模式，没有设置时默认为仅wifi上传；
	 * 开启后还要判断网络是否可用才开始上传
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reacquired and opened on every start; scans, coordinate lookups and the upload loop all
		// share this helper.
		dbHelper = DatabaseHelper.getInstance(this.getApplicationContext());
		dbHelper.open();

		SharedPreferences sharedata = this.getSharedPreferences(
				"jingwei_config", Context.MODE_PRIVATE);
		if (sharedata != null) {
			// A missing key yields 0, the Wi-Fi-only mode; the receiver rereads the same key on
			// every broadcast it gets.
			uploadNetworkType = sharedata.getInt("wifiUpload", 0);
		}
		handleUpload = new HandleUpload();
		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// Items queued by a previous start are dropped here; setting blnFirst below makes the next
		// scan queue their rows again, since those rows still have UploadStatus 1.
		TransportManager.clearList();

		if (timerDealData != null) {
			// A start replaces the timer of the previous start.
			timerDealData.cancel();
		}
		timerDealData = new Timer();
		blnFirst = true;
		DealDataTask dealDataTask = new DealDataTask();// 启动定时任务，第20秒开启，间隔10秒
		timerDealData.schedule(dealDataTask, 20000, 10000);

		// Must come after handleUpload is created, because every branch of the receiver posts to
		// that handler.
		initWifiState();

		// In Wi-Fi-only mode this checks only that the radio is enabled, not that it is connected.
		// Example: with uploadNetworkType 1 and mobile data up, MESSAGE_canUpload is sent at once,
		// and the handler checks the network again.
		int wifiState = wifiManager.getWifiState();
		// 是否仅wifi上传
		if (uploadNetworkType == 0) {
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				handleUpload.sendEmptyMessage(MESSAGE_canUpload);
			}
		} else {
			if (isNetworkConnected(getApplicationContext())) {
				handleUpload.sendEmptyMessage(MESSAGE_canUpload);
			}
		}

		Log.i(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Left empty; Service's default onStartCommand, called by super above, invokes this method, so
	 * nothing more happens through it.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
	}

	/**
	 * 注册网络状态及上传相关广播的接收
	 */
	private void initWifiState() {
		// Unregistering first keeps repeated starts from registering the same receiver a second
		// time.
		if (wifiStateReceiver == null) {
			wifiStateReceiver = new WifiStateReceiver();
		} else {
			unregisterReceiver(wifiStateReceiver);
		}
		IntentFilter netStateFilter = new IntentFilter();
		// 监听wifi状态
		netStateFilter
				.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// 监听网络连接变化
		netStateFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 开始扫描广播
		netStateFilter.addAction(uploadScanBroadcast);
		// 设置发生变化
		netStateFilter.addAction(uploadSetChange);
		// 上传开启广播
		netStateFilter.addAction(uploadBroadcast);
		// 上传完成广播
		netStateFilter.addAction(uploadFinishBroadcast);
		// Wi-Fi and connectivity changes plus the class's four own action strings all arrive at
		// this one receiver.
		registerReceiver(wifiStateReceiver, netStateFilter);
	}

	/**
	 * 判断当前是否有可用的网络
	 * 
	 * @param context
	 * @return
	 */
	private boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network; otherwise it
		// reports isAvailable, not whether the network is actually connected.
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
	 * 此方法发送GET请求
	 * 
	 * @param path
	 *            地址
	 * @return
	 * @throws Exception
	 */
	public static boolean sendGetRequest(String path) throws Exception {
		// Returns true only for HTTP 200, and any other code gives false. Errors while connecting
		// are thrown to the caller, and the connection is disconnected in every case.
		StringBuilder sb = new StringBuilder(path);
		URL url = new URL(sb.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		try {
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			conn.disconnect();
		}
	}

	/*
	 * 检查游记数据库，准备上传
	 */
	private void doTravelData(DatabaseHelper dbHelper, boolean blnFirst) {
		// The first pass after a start takes rows at UploadStatus 0 and 1, and later passes take
		// only 0, because each queued row is set to 1 below; unpublished rows are never read.
		String strSql = "select * from t_travelsinfo where ";
		if (blnFirst) {
			strSql += "IsPublish=1 and( UploadStatus=0 or UploadStatus=1)";
		} else {
			strSql += "IsPublish=1 and UploadStatus=0";
		}
		Cursor travelsInfoWaitToUpload = dbHelper.excuteSelect(strSql, null);
		try {
			// On an empty result moveToFirst is false and no travel is built.
			if (travelsInfoWaitToUpload != null
					&& travelsInfoWaitToUpload.moveToFirst()) {
				while (travelsInfoWaitToUpload.isAfterLast() == false) {
					TravelMod travelMod = new TravelMod();
					travelMod.setTravelsID(travelsInfoWaitToUpload
							.getInt(travelsInfoWaitToUpload
									.getColumnIndex("TravelsID")));
					travelMod.setLocalPicName(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("LocalPicName")));
					travelMod.setBeginTime(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("BeginTime")));
					travelMod.setEndTime(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("EndTime")));
					// Overwritten below with IDs gathered from the travel's photos when it has
					// any; if it has none, this column's value stays.
					travelMod
							.setFragmentInfoIDs(travelsInfoWaitToUpload
									.getString(travelsInfoWaitToUpload
											.getColumnIndex("ServerFragmentInfoID")));
					travelMod.setMemberNo(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("MemberNo")));
					travelMod.setPhotoCount(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("PhotoCount")));
					travelMod.setTravelCover(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("TravelCover")));
					travelMod.setTravelCoverFrom(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("TravelCoverFrom")));

					travelMod.setTravelDesc(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("TravelDesc")));
					travelMod.setTravelName(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("travelName")));
					travelMod.setIsUpdate(travelsInfoWaitToUpload
							.getInt(travelsInfoWaitToUpload
									.getColumnIndex("IsUpdate")));
					travelMod.setServerTravelID(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("ServerTravelID")));
					travelMod.setCoverUrl(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("CoverUrl")));
					travelMod.setUploadStatus(travelsInfoWaitToUpload
							.getInt(travelsInfoWaitToUpload
									.getColumnIndex("UploadStatus")));

					// Unlike the other reads, a missing TravelStatus column throws here; the outer
					// catch then ends the whole pass and the finally closes the cursor.
					travelMod.setTravelStatus(travelsInfoWaitToUpload
							.getInt(travelsInfoWaitToUpload
									.getColumnIndexOrThrow("TravelStatus")));
					travelMod.setUniqueID(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("UniqueID")));
					travelMod.setPublishTime(travelsInfoWaitToUpload
							.getString(travelsInfoWaitToUpload
									.getColumnIndex("PublishTime")));

					// Photos are linked through the travel's UniqueID, not its numeric TravelsID.
					String strSql1 = "select * from v_fragmentinfo where travelsid='"
							+ travelMod.getUniqueID() + "'";
					Cursor curFragment = dbHelper.excuteSelect(strSql1, null);
					try {
						StringBuffer serverFragmentids = new StringBuffer();
						if (curFragment != null && curFragment.moveToFirst()) {
							while (curFragment.isAfterLast() == false) {
								FragmentMod fragmentMod = getFragmentByCursor(curFragment);
								// Collects server IDs of photos already uploaded. Example:
								// FramentID values 12, 0, null and 34 build 12_34_, which is
								// trimmed below to 12_34. A photo with a server ID and operation
								// type 1 or 3 lands in this string and in the upload list.
								if (fragmentMod.getFramentID() != null
										&& !fragmentMod.getFramentID().equals(
												"0")
										&& !fragmentMod.getFramentID().equals(
												"")
										) {
									serverFragmentids.append(
											fragmentMod.getFramentID()).append(
											"_");
								}
								// 操作类型 1、3 或尚无服务器编号的照片需要上传
								if (fragmentMod.getOperationType() == 1
										|| fragmentMod.getOperationType() == 3
										|| fragmentMod.getFramentID() == null
										|| fragmentMod.getFramentID().equals(
												"0")
										|| fragmentMod.getFramentID().equals("")) {
									travelMod.getLstFragment()
											.add(fragmentMod);
								}
								curFragment.moveToNext();
							}
							String strFragmentids = serverFragmentids.toString();
							// Drops the trailing underscore; an empty buffer is left empty, so no
							// substring is taken on a zero length.
							if (!strFragmentids.equals("")) {
								strFragmentids = strFragmentids.substring(0,
										strFragmentids.length() - 1);
							}
							travelMod.setFragmentInfoIDs(strFragmentids);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (curFragment != null) {
							curFragment.close();
						}
					}
					// Setting UploadStatus to 1 right after queuing keeps later passes, which read
					// only status 0, from queuing the same travel twice; the argument is the row's
					// TravelsID read back as a string.
					TransportManager.addTravelToList(travelMod);
					dbHelper.excuteSql(
							"update t_travelsinfo set UploadStatus=1 where TravelsID={0}",
							new String[] { travelsInfoWaitToUpload
									.getString(travelsInfoWaitToUpload
											.getColumnIndex("TravelsID")) });
					travelsInfoWaitToUpload.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (travelsInfoWaitToUpload != null) {
				travelsInfoWaitToUpload.close();
			}
		}
	}

	/**
	 * 处理照片信息
	 * 
	 * @param dbHelper
	 * @param blnFirst
	 */
	private void doFragmentData(DatabaseHelper dbHelper, boolean blnFirst) {
		// Applies the same status rule as doTravelData to single rows of t_fragmentInfo, queuing
		// each photo and setting its UploadStatus to 1 by its ID.
		String strSql = "select * from t_fragmentInfo where ";
		if (blnFirst) {
			strSql += "IsPublish=1 and (UploadStatus=0 or UploadStatus=1)";
		} else {
			strSql += "IsPublish=1 and UploadStatus=0";
		}

		Cursor fragmentInfoWaitToUpload = dbHelper.excuteSelect(strSql, null);
		try {
			if (fragmentInfoWaitToUpload != null) {
				// The result of moveToFirst is not checked; on an empty cursor isAfterLast is
				// already true, so the loop does not run.
				fragmentInfoWaitToUpload.moveToFirst();
				while (fragmentInfoWaitToUpload.isAfterLast() == false) {
					String id = fragmentInfoWaitToUpload
							.getString(fragmentInfoWaitToUpload
									.getColumnIndex("ID"));
					FragmentMod fragment = getFragmentByCursor(fragmentInfoWaitToUpload);
					TransportManager.addFragmentToList(fragment);

					dbHelper.excuteSql(
							"update t_fragmentinfo set UploadStatus={0} where ID={1}",
							new String[] { "1", id });
					fragmentInfoWaitToUpload.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fragmentInfoWaitToUpload != null) {
				fragmentInfoWaitToUpload.close();
			}
		}
	}

	/**
	 * 通过遍历数据库，获得将Fragment信息转化为[照片信息]
	 * 
	 * @param curFragment
	 * @return FragmentMod fragmentMod
	 */
	private FragmentMod getFragmentByCursor(Cursor curFragment) {
		// Maps one row from either t_fragmentInfo or v_fragmentinfo, so both must supply every
		// column read here; the column spelled FramentID holds the server ID that doTravelData
		// tests.
		FragmentMod fragmentMod = new FragmentMod();
		fragmentMod.setPhotoName(curFragment.getString(curFragment
				.getColumnIndex("photoName")));
		fragmentMod.setPhotoType(curFragment.getInt(curFragment
				.getColumnIndex("PhotoType")));
		fragmentMod.setID(curFragment.getInt(curFragment.getColumnIndex("ID")));
		fragmentMod.setPhotoPath(curFragment.getString(curFragment
				.getColumnIndex("PhotoPath")));
		fragmentMod.setOrgPhotoName(curFragment.getString(curFragment
				.getColumnIndex("OrgPhotoName")));
		fragmentMod.setIsPublish(curFragment.getInt(curFragment
				.getColumnIndex("IsPublish")));
		fragmentMod.setLatitude(curFragment.getDouble(curFragment
				.getColumnIndex("Latitude")));
		fragmentMod.setLongitude(curFragment.getDouble(curFragment
				.getColumnIndex("Longitude")));
		fragmentMod.setMemberNo(curFragment.getString(curFragment
				.getColumnIndex("MemberNo")));
		fragmentMod.setPhotoAddress(curFragment.getString(curFragment
				.getColumnIndex("PhotoAddress")));
		fragmentMod.setPhotoDesc(curFragment.getString(curFragment
				.getColumnIndex("PhotoDesc")));
		fragmentMod.setPhotoTime(curFragment.getString(curFragment
				.getColumnIndex("PhotoTime")));
		fragmentMod.setSource(curFragment.getInt(curFragment
				.getColumnIndex("Source")));
		fragmentMod.setUploadStatus(curFragment.getInt(curFragment
				.getColumnIndex("UploadStatus")));
		fragmentMod.setFramentID(curFragment.getString(curFragment
				.getColumnIndex("FramentID")));
		fragmentMod.setSmallPicPath(curFragment.getString(curFragment
				.getColumnIndex("SmallPicPath")));
		fragmentMod.setUniqueID(curFragment.getString(curFragment
				.getColumnIndex("UniqueID")));
		fragmentMod.setPhotoWidth(curFragment.getInt(curFragment
				.getColumnIndex("photoWidth")));
		fragmentMod.setPhotoHeight(curFragment.getInt(curFragment
				.getColumnIndex("photoHeight")));
		fragmentMod.setPhotoDirection(curFragment.getInt(curFragment
				.getColumnIndex("photoDirection")));
		fragmentMod.setDestCode(curFragment.getString(curFragment
				.getColumnIndex("DestCode")));
		fragmentMod.setDestName(curFragment.getString(curFragment
				.getColumnIndex("DestName")));
		fragmentMod.setCellWifiInfo(curFragment.getString(curFragment
				.getColumnIndex("CellWifiInfo")));
		fragmentMod.setOperationType(curFragment.getInt(curFragment
				.getColumnIndex("OperationType")));
		return fragmentMod;
	}

	/**
	 * 从照片文件名中分离出经纬度数据（文件名中的经纬度乘以了1000000）
	 * 
	 * @param fileName
	 * @return
	 */
	public double[] getLongAndLat(String fileName) {
		// Expects at least seven parts split on underscores: part 5 is longitude and part 6, cut
		// at its first dot, is latitude, both scaled by 1000000. Example:
		// a_b_c_d_e_116397000_39908000.jpg gives {116.397, 39.908}. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		double[] result = new double[2];
		double number = 1000000;
		String[] nameparts = fileName.split("_");
		String longStr = nameparts[5];
		String latStr = nameparts[6].split("\\.")[0];
		double longD = Double.valueOf(longStr) / number;
		double latD = Double.valueOf(latStr) / number;
		// Longitude comes first here, unlike the {lat, lng} order used with GPSUtil in
		// requestPhotoCoords.
		result[0] = longD;
		result[1] = latD;
		return result;
	}

	/**
	 * 处理照片的名称，返回新的名字
	 * 
	 * @param fileName
	 * @return 新的fileName
	 */
	public static String getNewName(String fileName) {
		// Keeps the first five parts joined by underscores plus the extension, dropping the two
		// coordinate parts. Example: a_b_c_d_e_116397000_39908000.jpg becomes a_b_c_d_e.jpg.
		String[] nameparts = fileName.split("_");
		String s = "";
		for (int i = 0; i < 5; i++) {
			if (i == 4) {
				s += nameparts[i];
			} else {
				s += nameparts[i] + "_";
			}
		}
		// The extension is the piece after the first dot of part 6; with 39908000.tar.gz only tar
		// is kept, and a part with no dot throws.
		return s + "." + nameparts[6].split("\\.")[1];
	}

	/**
	 * 请求照片坐标<br>
	 * 只处理没有坐标且requestTimes小于3的照片，每请求一次requestTimes加1；<br>
	 * requestTimes达到3时，说明多次请求仍没有获取到位置
	 */
	private synchronized void requestPhotoCoords() {
		// Cleared for the whole pass and set back at the end, even after an exception, because the
		// catch below handles any Exception thrown inside.
		blnRequestCoords = false;
		// Picks photos with no usable coordinates (both zero, or either one null) whose cell and
		// Wi-Fi data is longer than 30 characters and that have had fewer than three lookups.
		String strSql = "select id,cellwifiinfo from t_fragmentinfo where "
				+ "(cellwifiinfo<>''  and length(cellwifiinfo)>30 and requestTimes<3) "
				+ "and ((longitude=0 and latitude=0)or longitude is null or latitude is null )";
		Cursor curFragment = dbHelper.excuteSelect(strSql, null);
		try {
			ArrayList<HashMap<String, String>> lstFragments = null;
			if (curFragment != null && curFragment.moveToFirst()) {
				lstFragments = new ArrayList<HashMap<String, String>>();
				while (curFragment.isAfterLast() == false) {
					HashMap<String, String> mapFragment = new HashMap<String, String>();
					mapFragment.put("id", curFragment.getString(0));
					mapFragment.put("cellwifiinfo", curFragment.getString(1));
					lstFragments.add(mapFragment);
					curFragment.moveToNext();
				}
			}
			// Rows are copied into maps and the cursor is closed before the lookups and their long
			// sleeps begin.
			if (curFragment != null) {
				curFragment.close();
			}
			if (lstFragments != null && lstFragments.size() > 0) {
				for (int i = 0; i < lstFragments.size(); i++) {
					// One locator per photo. Its callback can fire after this loop has moved on,
					// so the photo's id is attached with setTempID, and the handler reads it back
					// as tempID from the location's extras.
					CellWifiLocation cellWifiLocation = new CellWifiLocation(
							this) {
						@Override
						public void onLocationChanged() {
							Location locat = this.getLocation();
							if (locat != null) {
								// The location's own extras bundle becomes the message data, so
								// the tempID key the handler needs must already be in it.
								Bundle extdata = locat.getExtras();
								Log.d("debug", "Google定位返回" + locat.getLatitude()
										+ "," + locat.getLongitude());
								double[] latlng = new double[] {
										locat.getLatitude(),
										locat.getLongitude() };
								// If the correction throws, the raw latitude and longitude set
								// just above are stored instead.
								try {
									latlng = GPSUtil.checkGPS(
											locat.getLatitude(),
											locat.getLongitude());
								} catch (Exception ex) {
									Log.d("debug", "坐标偏移计算出错");
									ex.printStackTrace();
								}
								extdata.putDouble("lat", latlng[0]);
								extdata.putDouble("lng", latlng[1]);

								// Posting moves the database update onto the handler's thread
								// instead of the locator's callback.
								Message message = new Message();
								message.what = MESSAGE_updateFragment;
								message.setData(extdata);
								DataService.this.handleUpload.sendMessage(message);
							}
						}
					};
					String jsonStr = lstFragments.get(i).get("cellwifiinfo");
					cellWifiLocation
							.setTempID(lstFragments.get(i).get("id"));
					// The query already excludes empty strings; this test only skips the lookup,
					// and the counter below is still raised.
					if (!jsonStr.equals("")) {
						cellWifiLocation.cellWifiLocByJson(jsonStr);
					}
					// Every attempt is counted, whether or not a location comes back, so a photo
					// is tried at most three times over all passes.
					String sql = "update t_fragmentinfo set requestTimes=requestTimes+1 where id="
							+ lstFragments.get(i).get("id");
					dbHelper.excuteSql(sql, null);
					// Ten seconds per photo, so six photos keep this pass busy for about a minute;
					// this is why GetCoordsTask runs on the thread pool.
					Thread.sleep(10000);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		blnRequestCoords = true;
	}

	public HandleUpload getHandleUpload() {
		return handleUpload;
	}

	/**
	 * 任务：检查数据
	 * 
	 */
	private class DealDataTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread and only posts the message; the scan task is started from
		 * the handler.
		 */
		@Override
		public void run() {
			// 周期性扫描
			handleUpload.sendEmptyMessage(MESSAGE_timeScan);
		}
	}

	/**
	 * 处理上传信息task
	 * 
	 */
	class DoDataTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Skips the pass while another one is still running, and the finally below always
			// clears the flag again.
			if (!blnExecDB) {
				blnExecDB = true;
				try {
					doTravelData(dbHelper, blnFirst);
					// The first pass to get here clears the flag, so every later pass queues only
					// rows at UploadStatus 0.
					if (blnFirst) {
						blnFirst = false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					blnExecDB = false;
				}
			}
			return null;
		}

	}

	/*
	 * 获取照片坐标的TASK
	 */
	class GetCoordsTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			if (blnRequestCoords) {
				requestPhotoCoords();
			}
			return null;
		}
	}

	/*
	 * #01、监听wifi通知事件
	 */
	private final class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras are read only in the Wi-Fi state branch; the class's own broadcasts need
			// none.
			Bundle bundle = intent.getExtras();
			String action = intent.getAction();
			// Reading the preference again here lets a change take effect on the next broadcast,
			// such as uploadSetChange.
			SharedPreferences sharedata = DataService.this
					.getSharedPreferences("jingwei_config", Context.MODE_PRIVATE);
			if (sharedata != null) {
				uploadNetworkType = sharedata.getInt("wifiUpload", 0);
			}
			// Wi-Fi radio events matter only in Wi-Fi-only mode; in any-network mode only the
			// connectivity branch below acts.
			if (uploadNetworkType == 0) {
				if (action
						.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// 判断wifi状态
					int statusInt = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
					switch (statusInt) {
					// Delayed by 3 s; when handled, MESSAGE_canUpload still checks for a network
					// and does nothing without one.
					case WifiManager.WIFI_STATE_ENABLED:
						// wifi开启
						handleUpload.sendEmptyMessageDelayed(MESSAGE_canUpload,
								3 * 1000);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						Log.i(TAG, "网络打开，系统将处于在线状态！");
						break;
					case WifiManager.WIFI_STATE_DISABLED:
						// wifi关闭
						Log.i(TAG, "网络关闭");
						break;
					// Inside this branch uploadNetworkType is always 0, so both outcomes below
					// send MESSAGE_cannotUpload, and the loop stops whether or not another network
					// is connected.
					case WifiManager.WIFI_STATE_DISABLING:
						Log.i(TAG, "网络关闭，系统将处于离线状态！");
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo[] info = connManager.getAllNetworkInfo();
						boolean blnConn = false;
						if (info != null) {
							for (int i = 0; i < info.length; i++) {
								if (info[i].getState() == NetworkInfo.State.CONNECTED) {
									blnConn = true;
									break;
								}
							}
						}
						if (!blnConn) {
							handleUpload
									.sendEmptyMessage(MESSAGE_cannotUpload);
						} else {
							if (uploadNetworkType == 0) {
								handleUpload
										.sendEmptyMessage(MESSAGE_cannotUpload);
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// 网络连接状态发生变化
			if (action
					.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)
					|| action.equalsIgnoreCase(uploadSetChange)) {
				// 判断当前网络是否可连接
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// A network counts as Wi-Fi only by its type name. Example: in Wi-Fi-only mode
				// with only mobile data connected, blnConn is true and blnWifiConn false, so the
				// loop is stopped after 1 s.
				NetworkInfo[] info = connManager.getAllNetworkInfo();
				boolean blnConn = false;
				boolean blnWifiConn = false;
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							if (info[i].getTypeName().equalsIgnoreCase("WIFI")) {
								blnWifiConn = true;
							}
							blnConn = true;
						}
					}
				}
				// 有网络连接
				if (blnConn) {
					// 连接开始时，请求坐标
					handleUpload.sendEmptyMessageDelayed(MESSAGE_connOpen, 1000);
					// Any connection also starts a coordinate pass after 1 s in either mode; after
					// that, mode 0 needs a connected Wi-Fi network, while any other mode accepts
					// any connected network.
					if (uploadNetworkType != 0) {
						handleUpload.sendEmptyMessageDelayed(MESSAGE_canUpload,
								2 * 1000);
					} else {
						if (!blnWifiConn) {
							handleUpload.sendEmptyMessageDelayed(
									MESSAGE_cannotUpload, 1 * 1000);
						} else {
							handleUpload.sendEmptyMessageDelayed(
									MESSAGE_canUpload, 2 * 1000);
						}
					}
				} else {
					handleUpload.sendEmptyMessageDelayed(MESSAGE_cannotUpload,
							1 * 1000);
				}
			} else if (action.equalsIgnoreCase(uploadScanBroadcast)) {
				// #扫描上传
				handleUpload.sendEmptyMessage(MESSAGE_timeScan);
			} else if (action.equalsIgnoreCase(uploadBroadcast)) {
				// 强制上传
				Log.d("debug", "强制上传");
				// The forced upload goes through MESSAGE_canUpload, which runs only the handler's
				// general network check and not the Wi-Fi-only rule.
				handleUpload.sendEmptyMessageDelayed(MESSAGE_canUpload, 1 * 1000);
			} else if (action.equalsIgnoreCase(uploadFinishBroadcast)) {
				// Only logged; finishing an upload changes no state here.
				Log.d("debug", "上传完成=====");// #上传完成
			}
		}
	}

	/*
	 * #02、上传图片
	 */
	class UploadThread extends Thread {
		@Override
		public void run() {
			super.run();
			Thread thisThread = Thread.currentThread(); // 保存当前指向此对象的线程
			// The interrupt sent in onDestroy only cuts a sleep short; it is this check that ends
			// the loop once the field no longer holds this thread.
			while (uploadThread == thisThread) {// 处于运行状态的线程类与设定为正在运行的线程类相同
				try {
					// Each pass hands the database helper to TransportManager, which works through
					// the shared lists that the scans fill.
					TransportManager
							.doUpload(dbHelper, getApplicationContext());// 进行上传
					// 当存储照片的为0,上传游记信息也为0
					if (TransportManager.getUploadFragmentList().size() == 0
							&& TransportManager.getUploadTravelList().size() == 0) {
						// The loop waits 6 s when both queues are empty and 2 s while work
						// remains.
						Thread.sleep(1000 * 6); // 线程暂停6秒，单位毫秒
					} else {
						Thread.sleep(1000 * 2); // 线程暂停2秒，单位毫秒
					}
				} catch (InterruptedException e) {
					// An interrupt is only logged, and the loop condition decides whether another
					// pass runs.
					e.printStackTrace();
				}
			}
			Log.d("debug", "关闭上传线程");
		}
	}

	/*
	 * #03、Handler：处理上传相关消息
	 */
	private class HandleUpload extends Handler {

		// 扫一遍相关表，把待上传内容加入上传列表
		private void timeScan() {
			// A new task is built each time because an AsyncTask can be executed only once;
			// execute uses the default executor, unlike GetCoordsTask.
			DoDataTask doDataTask = new DoDataTask();
			doDataTask.execute();
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			try {
				switch (message.what) {
				case MESSAGE_timeScan: // 周期性扫描
					timeScan();
					break;
				case MESSAGE_cannotUpload: // 停止上传
					// Only drops the reference; the running loop sees this on its next check and
					// exits after its current upload and sleep.
					uploadThread = null;
					break;
				case MESSAGE_canUpload:// 可以上传
					// A fresh thread is started only when the field is null, so the field
					// references at most one loop at a time.
					if (JauntwayTools.isNetworkConnected(getApplicationContext())) {
						timeScan();// 扫描待上传数据
						if (uploadThread == null) {
							uploadThread = new UploadThread();
							uploadThread.start();
						}
						Log.d("debug", "执行uploadThread");
					}
					break;
				case MESSAGE_connOpen://## 连接开始时
					GetCoordsTask getCoordsTask = new GetCoordsTask();
					// Its pass sleeps between requests, so it runs beside the serial data scans.
					getCoordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case MESSAGE_connClose://## 连接结束时
					break;
				case MESSAGE_updateFragment://## 坐标返回后，更新照片坐标
					Bundle extdata = message.getData();
					// tempID arrives as a string from the locator's bundle; a missing or
					// non-numeric value throws and is caught below, so that photo gets no
					// coordinates from this reply.
					int id = Integer.parseInt(extdata.getString("tempID"));
					double lat = extdata.getDouble("lat");
					double lng = extdata.getDouble("lng");
					Log.d("debug", "Google获取坐标偏移后：" + lat + "," + lng);
					// lat and lng are the corrected pair built in onLocationChanged, written
					// straight into the row named by tempID.
					String sql = "update t_fragmentinfo set longitude=" + lng
							+ ",latitude=" + lat + " where id=" + id;
					dbHelper.excuteSql(sql, null);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
