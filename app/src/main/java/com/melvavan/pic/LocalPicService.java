/*
 * Keeps a local SQLite table of photo records (t_fragmentinfo) in step with the device's pictures,
 * running as a sticky background service. onCreate checks the schema, starts DataService, purges
 * rows whose files are gone, registers LocalPicReceiver, runs a first media-store scan and puts
 * recursive file observers on the DCIM/Camera folders and the default picture path. A new JPEG
 * seen by an observer reaches myHandler, which either starts LocationService and schedules a scan
 * six seconds later or scans at once; a deleted JPEG has its rows removed on a worker thread.
 * Location broadcasts update static fields in GPSUtil and MemberInfo. Overlapping scans are kept
 * apart by the shared JauntwayTools.isPicScanning flag and the synchronized scanMediaStore.
 */
package com.melvavan.pic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.melvavan.plugin.CoordsLocationPlugin;
import com.melvavan.plugin.JpegToolPlugin;
import com.melvavan.service.location.LocationService;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.MemberInfo;
import com.melvavan.util.RecursiveFileObserver;
import com.galdeno.DatabaseHelper;
import com.galdeno.SqliteDB;
import com.zallario.DataService;
import com.zallario.TransportManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ParserError")
public class LocalPicService extends Service{
	
	/**
	 * On this action the receiver stops the folder observers and has timerStartObserver reopen
	 * them 40 seconds later.
	 */
	public static final String ACTION = "com.melvavan.pic.LocalPicService";
	/**
	 * Matched in LocalPicReceiver, where it only logs.
	 */
	public static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";
	
	public static int curTimezone=8;
	/**
	 * Also runs the ScanTimesTask that myHandler schedules 6000 ms after starting LocationService,
	 * which gives the location broadcast time to arrive before the scan.
	 */
	private Timer timerScan=null;//扫描图片
	private Timer timerStartObserver=null;//开启监控线程
	/**
	 * Keys used: "dateinfo" (last successful scan, milliseconds), "hasScan" (0 until a scan has
	 * inserted rows, then 1) and "updateDestInfoDate" (last destination refresh, seconds).
	 */
	SharedPreferences sharedata2 =null;	
	private LocalPicReceiver receiver = null;
	ContentResolverObserver resolverObserver=null;//内容观察者
	/**
	 * Set true once a locateType 0 fix has been offset by GPSUtil.checkGPS; while true, later
	 * non-GPS fixes do not overwrite curLat/curLng. Every new-picture event resets it to false.
	 */
	boolean blnGpsReturn=false;
	/**
	 * Holds the LocationService start intent so the first location broadcast can stop that service
	 * and clear this field.
	 */
	Intent intentLocation=null;
	/**
	 * Singleton from DatabaseHelper.getInstance, shared by onCreate, the scan and the async tasks.
	 */
	DatabaseHelper dbhelper=null;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(0, null);
		sharedata2 = this.getSharedPreferences("jingwei_dateinfo", Context.MODE_PRIVATE);
		if(JauntwayTools.jingweiPath.equals(""))
		{
			JauntwayTools.getSDPath();
			JauntwayTools.createPrjDir();
		}
		// Cleared before any ScanTask starts, because a flag left true would keep ScanTask's wait
		// loop sleeping forever.
		JauntwayTools.isPicScanning=false;
		try
		{
		
			dbhelper=DatabaseHelper.getInstance(getApplicationContext());
			// Fewer than two tables, or no result row, is treated as an uninitialised database:
			// the helper is closed, the file is deleted and SqliteDB.initDatabase rebuilds it.
			Cursor cursor = dbhelper.excuteSelect("select count(*) from sqlite_master where type='table'",null);
			if(cursor!=null&&cursor.moveToFirst())
			{
				int count= cursor.getInt(0);
				if(count<2){
					dbhelper.close();
					SqliteDB sqlitedb= new SqliteDB(getApplicationContext());
					SqliteDB.delDatabase();
					sqlitedb.initDatabase();
				}
			}
			else{
				dbhelper.close();
				SqliteDB sqlitedb= new SqliteDB(getApplicationContext());
				SqliteDB.delDatabase();
				sqlitedb.initDatabase();
			}
			if(cursor!=null){
				cursor.close();
			}
			GPSUtil.getOffsetDataFromRaw(this);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try
		{
			
			Intent intentUpload=new Intent();
			intentUpload.setClass(this,com.zallario.DataService.class);
			startService(intentUpload);
			// Both values are in seconds, matching what UpdateDestTask stores.
			long updateDestInfoDate = sharedata2.getLong("updateDestInfoDate", 0);
			long curtime = (new Date().getTime())/1000;
			// Closing and reopening gives the helper a fresh connection, including when the
			// rebuild branch above has replaced the database file.
			dbhelper.close();
		
			dbhelper.open();
			DelFragmentNoPicTask delFragmentNopicTask=new DelFragmentNoPicTask();
			delFragmentNopicTask.execute();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION);
			filter.addAction(CoordsLocationPlugin.ACTION);
			filter.addAction("com.melvavan.pic.LocalPicServiceStart");
			// A receiver already registered is unregistered first, so it is never registered
			// twice.
			if(receiver==null){
				receiver = new LocalPicReceiver();
			}else{
				this.unregisterReceiver(receiver);
			}
			this.registerReceiver(receiver, filter);
			timerScan=new Timer();
			timerStartObserver=new Timer();
			ScanTask task=new ScanTask();
			task.execute();
			//监控影像媒体文件
			stopObserver();
			observerDCIM();
			String strDefaultPath = FileScan.getDefaultPicPath(this);
			// Skipped by addObserver when this path lies under a folder already watched.
			addObserver(strDefaultPath);
			// Destination data is fetched whenever the table is empty, otherwise only after
			// 48*60*60 = 172800 seconds; for example 100000 seconds since the last update skips it
			// and 200000 refreshes.
			Cursor cur = dbhelper.excuteSelect("select count(*) from t_destinationinfo", null);
			if(cur != null && cur.moveToFirst()){
				if(cur.getInt(0) == 0){
					UpdateDestTask desttask=new UpdateDestTask();
					desttask.execute();
				}else{
					if(curtime - updateDestInfoDate > 48*60*60){
						UpdateDestTask desttask=new UpdateDestTask();
						desttask.execute();
					}
				}
				cur.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	//清理没有图片的日记Fragment
	private void delFragmentNoPic(){
		Cursor cursor=null;
		try
		{
			// Selects top-level rows (framentid=0) that carry a path and file name; the two are
			// joined as PhotoPath+OrgPhotoName, so PhotoPath must end with a separator.
			String sql="select id,PhotoPath,OrgPhotoName from t_fragmentinfo  where framentid=0 and ((PhotoPath<>'' and OrgPhotoName<>'') or (PhotoPath is not null and OrgPhotoName is not null))";
			cursor = dbhelper.excuteSelect(sql, null);
			String ids="";
			if(cursor!=null&&cursor.moveToFirst())
			{
				while(!cursor.isAfterLast()){
					String filename=cursor.getString(1)+cursor.getString(2);
					if(!filename.equals("")){
						File file = new File(filename);
						if (!file.exists()) {
							ids+=cursor.getString(0)+",";
						}
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			// Ids gather as "3,7," and the trailing comma is cut to "3,7", so every row with a
			// missing file goes in one DELETE ... IN statement.
			if(!ids.equals("")){
				ids=ids.substring(0,ids.length()-1);
				sql="delete from t_fragmentinfo where id in ("+ids+")";
				dbhelper.excuteSql(sql, null);
				Log.d("debug", "图库同步完毕");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor!=null&&!cursor.isClosed()){
				cursor.close();
			}
			
		}
	}
	
	/*
	 * 扫描媒体库，按照上次扫描媒体库日期
	 */
	public synchronized void scanMediaStore(){	
		// The flag is set here and cleared at the end even after an exception, since the catch
		// block falls through to the reset.
		JauntwayTools.isPicScanning=true;
		try
		{
			long lastScanDate=sharedata2.getLong("dateinfo", 0);
			Log.d("cola","dateinfo=="+lastScanDate);
			int  hasScan = sharedata2.getInt("hasScan", 0);
			// With hasScan still 0 the saved date is ignored, so the starting point is rebuilt
			// from the table.
			if(hasScan==0){
				lastScanDate=0;
			}
			//第一次扫描   取表内最大日期
			if(lastScanDate==0){
				// The newest stored PhotoTime, parsed as "yyyy-MM-dd HH:mm:ss" into milliseconds,
				// becomes the lower bound; an empty table gives "0" and the scan starts from 0.
				Cursor cursor = dbhelper.excuteSelect("select ifnull(max(PhotoTime),0) from t_fragmentinfo", null);
				if(cursor!=null&&cursor.moveToFirst())
				{
					String dateTemp = cursor.getString(0);
					if("0".equals(dateTemp)){
						lastScanDate=0;
					}else{	
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date d1=sdf.parse(dateTemp);
						lastScanDate=d1.getTime();
						Log.d("debug", dateTemp+"  "+lastScanDate);
					}
				}
				if(cursor!=null){
					cursor.close();
				}
			}
			// Taken before scanning, so pictures added while the scan runs are newer than the
			// saved mark and get picked up by the next scan.
			long curDate=(new Date()).getTime();//记录开始时间
			boolean bln=insertPicinfo2Sqlite(lastScanDate);
			// The mark moves only when rows were inserted; an empty result or a failure leaves
			// "dateinfo" and "hasScan" as they were, so the same window is scanned again.
			if(bln){
				//修改日期为系统当前日期
				SharedPreferences.Editor sharedata = sharedata2.edit();
				sharedata.putLong("dateinfo", curDate);
				sharedata.putInt("hasScan", 1);
				sharedata.commit();
				Log.d("debug", "结束扫描媒体库");
			}else{
				Log.d("debug", "没有图片或扫描媒体库出错");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		JauntwayTools.isPicScanning=false;
	}
	/**
	 * 将媒体库影像写入Sqlite
	 */
	private boolean insertPicinfo2Sqlite(Long date)throws Exception{
		// Returns true only when FileScan found at least one picture and every insert committed.
		boolean bln=false;
		ArrayList<HashMap<String, String>> list=FileScan.scanMediaStore(this,date);
		if(list!=null&&list.size()>0){	
			SQLiteDatabase objDb=null;
			try{
				objDb=dbhelper.open();
				// All rows go in one transaction: an exception is rethrown and endTransaction runs
				// without setTransactionSuccessful, so the whole batch rolls back.
				objDb.beginTransaction();
				StringBuffer sql =new StringBuffer();	
				for(HashMap<String, String> map : list){
					String strUUID = JauntwayTools.getUniqueID((new Date()).getTime());
					sql=new StringBuffer();
					sql.append("insert into t_fragmentinfo (photoName,MemberNo,PhotoTime,RealTime,Longitude,Latitude,Source,SmallPicPath,PhotoPath" +
						",OrgPhotoName,PhotoAddress,CellWifiInfo,PhotoType,locType,accuracy,DestCode,DestName,UniqueID,photoWidth,photoHeight,photoDirection) values (");
					// Nineteen placeholders plus the literals Source=1 and PhotoType=0 fill the 21
					// columns, so bindArgs must keep exactly this order.
					sql.append("?,?,?,?,?,?,1,?,?,?,?,?,0,?,?,?,?,?,?,?,?");
					sql.append(")");
					String photoTime;
					// PhotoTime takes the time-zone-adjusted "curZoneTime" when present, otherwise
					// "pdate"; RealTime always keeps "pdate".
					if(map.get("curZoneTime")!=null){
						photoTime=String.valueOf(map.get("curZoneTime"));//图片拍摄时间，如加拿大时区
					}else{
						photoTime=String.valueOf(map.get("pdate"));
					}
					// Values wrapped in String.valueOf become the text "null" when a key is
					// missing; locType, accuracy, DestCode, photoWidth, photoHeight and
					// photoDirection are bound as the map holds them.
					Object[] bindArgs=new Object[]{
						String.valueOf(map.get("photoname")),
						String.valueOf(MemberInfo.memberNo),
						photoTime,
						String.valueOf(map.get("pdate")),//图片真实拍摄日期
						String.valueOf(map.get("long")),
						String.valueOf(map.get("lan")),
						String.valueOf(map.get("smallpicpath")),//smallPicPath
						String.valueOf(map.get("photopath")),
						String.valueOf(map.get("orgphotoname")),
						String.valueOf(map.get("address")),
						String.valueOf(map.get("cellwifiinfo")),
						map.get("locType"),
						map.get("accuracy"),
						map.get("DestCode"),
						String.valueOf(map.get("DestName")),
						strUUID,
						map.get("photoWidth"),
						map.get("photoHeight"),
						map.get("photoDirection")
					};
					objDb.execSQL(sql.toString(), bindArgs);
				}
				objDb.setTransactionSuccessful();
				bln=true;
			}catch(Exception e){ 
				throw e;
			}finally{
				if(objDb!=null && objDb.isOpen() && objDb.inTransaction()){
					objDb.endTransaction();//事务提交
				}
			}
		}		
		return bln;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// purge drops any ScanTimesTask still queued after the cancel.
		if(timerScan!=null){
			timerScan.cancel();
		    timerScan.purge();
		}
		if(timerStartObserver!=null){
			timerStartObserver.cancel();
		}
		
		stopObserver();
		
		if(dbhelper!=null){
			dbhelper.close();
		}
		
		this.unregisterReceiver(receiver);
		receiver=null;
		if(resolverObserver!=null){
			this.getContentResolver().unregisterContentObserver(resolverObserver);
		}
		// Asks for a new instance right after teardown, so a destroy is followed by a fresh
		// onCreate.
		Intent mBootIntent = new Intent(getBaseContext(), LocalPicService.class);
		startService(mBootIntent);
	}
		
	//监控Sdcard文件夹
	ArrayList<RecursiveFileObserver> lstObserver=new ArrayList<RecursiveFileObserver>();
    // 监控列表在主线程和Timer线程里都会改动
    private synchronized void observerDCIM(){
    	// Without a known mount list the SD card root alone is used, and each mount gets its /DCIM
    	// and /Camera folders watched.
    	if(JauntwayTools.lstMount==null||JauntwayTools.lstMount.size()==0){
    		JauntwayTools.lstMount=new ArrayList<String>();
    		JauntwayTools.lstMount.add(JauntwayTools.sdDir);
    	}
    	for(int i=0;i<JauntwayTools.lstMount.size();i++){
    		addObserver(JauntwayTools.lstMount.get(i)+"/DCIM");
    		addObserver(JauntwayTools.lstMount.get(i)+"/Camera");
    	}
    }
    
    private synchronized void addObserver(String obsPath){
    	for (int i = 0; i < lstObserver.size(); i++) {
    		// Any path containing an already watched path is skipped; with "/sdcard/DCIM" watched,
    		// "/sdcard/DCIM/Camera" is not added again.
    		if (obsPath.indexOf(lstObserver.get(i).getmPath()) > -1) return;
		}
    	File file=new File(obsPath);
    	// Folders that do not exist get no observer; they are only tried again on the next
    	// observerDCIM call.
    	if (file.exists()) {
    		 RecursiveFileObserver observer= new RecursiveFileObserver(obsPath) {
					@Override
					public void onEvent(int event, String file) {
						// Only files ending in .jpg or .jpeg, all lower or all upper case, count;
						// the handler message moves the work onto the thread that created
						// myHandler.
						if(event==FileObserver.CREATE&&(file.endsWith(".jpg")||file.endsWith(".JPG")||file.endsWith(".jpeg")||file.endsWith(".JPEG"))){
							blnGpsReturn=false;
							myHandler.sendEmptyMessage(1);
						}else if(event==FileObserver.DELETE&&(file.endsWith(".jpg")||file.endsWith(".JPG")||file.endsWith(".jpeg")||file.endsWith(".JPEG"))){
							//开线程处理删除
							final String f= file;
							// Deletion does database and file work, so it runs on its own thread
							// instead of the observer's event thread.
							new Thread(){
								@Override
								public void run() {
									super.run();
									delpic(f);
								}
								
							}.start();
						}
					}
    		 };
    		 observer.startWatching();
    		 lstObserver.add(observer);
    		 
    	}
    }
    
    private synchronized void stopObserver(){
    	for (int i = 0; i < lstObserver.size(); i++) {
    		if(lstObserver.get(i)!=null){
    			lstObserver.get(i).stopWatching();
    		}
		}
    	lstObserver.clear();
    }
    
    /**
     * 删除图片
     */
    private void delpic(String file){
    	try
    	{
    		// Only the last path segment is used as the key, and single quotes are doubled for the
    		// SQL literals below.
    		String[] aFilenameParts = file.split("/");
			String filename=aFilenameParts[aFilenameParts.length-1];
			String sqlFilename=filename.replace("'", "''");
			DatabaseHelper dbhelper = DatabaseHelper.getInstance(getApplicationContext());
			dbhelper.open();
			
			//删除（id||）中的元素
			String sql="select TravelsID,LocalPicName from  t_travelsinfo where LocalPicName like '%"+sqlFilename+"%'";
			Cursor cursor=dbhelper.excuteSelect(sql, null);
			try
			{
				if(cursor!=null&&cursor.moveToFirst())
				{
					while(!cursor.isAfterLast()){
						String localPicname = cursor.getString(1);
						int travelsid = cursor.getInt(0);
						// LocalPicName holds "|"-separated names: removing "b.jpg" from
						// "a.jpg|b.jpg|c.jpg" first drops "b.jpg|", giving "a.jpg|c.jpg".
						localPicname=localPicname.replace(filename+"|", "").replace(filename,"");
						String sql1 = "update t_travelsinfo set LocalPicName='"+localPicname.replace("'", "''") +"' where TravelsID="+travelsid;
						dbhelper.excuteSql(sql1, null);
						cursor.moveToNext();
					}
				}
				cursor.close();
				//删除t_fragmentinfo
				sql="select smallPicPath from t_fragmentinfo where orgPhotoName='"+sqlFilename+"'";
				cursor=dbhelper.excuteSelect(sql, null);
				if(cursor!=null&&cursor.moveToFirst())
				{
						String smallPicPath = cursor.getString(0);
						File f=new File(smallPicPath);
						if(f.exists()){
							f.delete();
						}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				cursor.close();
			}
			
			sql="delete from t_fragmentinfo where orgPhotoName='"+sqlFilename+"'";
			dbhelper.excuteSql(sql, null);
			Log.d("debug", "删除"+file);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
	/**
	 * 观察ContentResolver
	 */
	private void observerContentResolver(){
		// Watches the external images table and all its descendants; onChange resets blnGpsReturn
		// and sends message 1 like a file event.
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        resolverObserver = new ContentResolverObserver(myHandler);
        this.getContentResolver()
                .registerContentObserver(uri, true, resolverObserver);
	}
	
	class ContentResolverObserver extends ContentObserver {
        Handler handler;
        public ContentResolverObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }
        @Override
        public void onChange(boolean selfChange) {
        	blnGpsReturn=false;
        	handler.sendEmptyMessage(1);
        }
    }
	
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				
			switch (msg.what) {
			//app拍照后发图片已建好广播(针对plugin)
			case 0:
				Intent intent=new Intent();
				intent.setAction(JpegToolPlugin.ACTION);
				LocalPicService.this.sendBroadcast(intent);
				break;
			case 1:{
				try
				{
					// For other pictures a location fix is requested and the scan waits 6000 ms;
					// when blnAppTakephoto is set the scan runs at once, and ScanTask then clears
					// the flag and sends message 0.
					if(!blnAppTakephoto){
						Log.d("debug", "发送定位请求");
						intentLocation=new Intent(LocalPicService.this.getApplicationContext(), LocationService.class);
						LocalPicService.this.getApplicationContext().startService(intentLocation);
						timerScan.schedule(new ScanTimesTask(), 6000);
					}else{
						ScanTask task=new ScanTask();
						task.execute();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			}
			default:
				super.handleMessage(msg);
				break;
			}
			
		}
	};
	private boolean blnAppTakephoto=false;
	 private class LocalPicReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				
				try
				{
					String action = intent.getAction();
					if(action.equalsIgnoreCase(ACTION_NEW_PICTURE)){
					   Log.d("debug", "拍了一张照");
					   
					}else if(LocalPicService.ACTION.equals(action)){
						//app拍照完成
						stopObserver();
						timerStartObserver.schedule(new StartObserverTimesTask(), 40000);
						
					}else if(action.equalsIgnoreCase("com.melvavan.pic.LocalPicServiceStart")){
						Log.d("debug", "打开监控");
						// A cancelled Timer cannot schedule again, so the pending 40-second reopen
						// is dropped with it and observers restart at once.
						if(timerStartObserver!=null){
							try{
								timerStartObserver.cancel();
							}catch(Exception ex){}
							// 取消后的Timer不能再用，下次暂停监控时用新的Timer延时重开
							timerStartObserver=new Timer();
						}
						stopObserver();
						observerDCIM();
					}else if(action.equalsIgnoreCase(CoordsLocationPlugin.ACTION)){	
						Bundle bundle=intent.getExtras();
						double lat = bundle.getDouble("lat");
						double lng = bundle.getDouble("lon");
						int locateType=bundle.getInt("locateType");
						GPSUtil.address=bundle.getString("address");
						String destinfo="";
						// A destination lookup runs when no city is known yet, or when the new
						// address does not contain the current city name; the result is split as
						// code, name, full name.
						if(MemberInfo.cityName.equals("")){
							if(!GPSUtil.address.equals("")){
								destinfo=JauntwayTools.getDestInfo(GPSUtil.address,dbhelper);
							}
						}else{
							if(!GPSUtil.address.equals("") && GPSUtil.address.indexOf(MemberInfo.cityName)==-1){
								destinfo=JauntwayTools.getDestInfo(GPSUtil.address,dbhelper);
							}
						}
						
						if(!destinfo.equals("")){
							String[] adest=destinfo.split(",");
							MemberInfo.cityCode=adest[0];
							MemberInfo.cityName=adest[1];
							MemberInfo.cityFullName=adest[2];
						}
						
						GPSUtil.cellWifiInfos=bundle.getString("cellWifiInfo");
						GPSUtil.accuracy=bundle.getDouble("accuracy");
						GPSUtil.locType=bundle.getInt("locType");
						// A fix counts as valid when neither coordinate is Double.MIN_VALUE and
						// they are not both zero; only then is curLocateTime refreshed, in
						// seconds.
						if((lat!=Double.MIN_VALUE && lng!=Double.MIN_VALUE)&&(lat!=0||lng!=0)){
							GPSUtil.curLocateTime=(new Date().getTime())/1000;
						}
						// A GPS fix (locateType 0) is offset and wins; a network fix arriving
						// afterwards is ignored until the next picture event resets blnGpsReturn.
						if(locateType==0&&((lat!=Double.MIN_VALUE && lng!=Double.MIN_VALUE)&&(lat!=0||lng!=0))){
							double[] latlng=GPSUtil.checkGPS(lat, lng);
							Log.d("debug","返回的坐标已做偏移！");
							GPSUtil.curLat=latlng[0];
							GPSUtil.curLng=latlng[1];
							blnGpsReturn=true;
						}else if(!blnGpsReturn){
							GPSUtil.curLat=lat;
							GPSUtil.curLng=lng;
						}
						
						Log.d("debug", "LocalPicService接到定位返回广播");
		    			// The first location broadcast after a request stops LocationService.
		    			if(intentLocation!=null){
		    				LocalPicService.this.stopService(intentLocation);
		    				intentLocation=null;
		    			}
					}
				}catch(Exception ex){
					Log.d("debug", "LocalPicService接到广播数据出错");
					Log.d("debug", ex.getMessage());
				}
				
			}

	    }
	
	class ScanTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... arg0) {
			
            try
            {
	            // Waits in 500 ms steps while another scan holds the flag; scanMediaStore being
	            // synchronized covers the gap between this check and the flag being set.
	            while(JauntwayTools.isPicScanning)
	            {
	            	Thread.sleep(500);
	            }
				scanMediaStore();
				if(blnAppTakephoto){
					blnAppTakephoto = false;
					myHandler.sendEmptyMessage(0);
				}
				return null;
            } catch (InterruptedException e)
            {
	           
	            e.printStackTrace();
            }
			return null;
		}
	}
	
	/**
	 * 打开监控线程
	 */
	private class StartObserverTimesTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the Timer thread, which is why the observer list methods are synchronized.
			stopObserver();
			observerDCIM();
		}
	}
	
	/**
	 * 扫描线程
	 */
	private class ScanTimesTask extends TimerTask{
		public void run() {
			ScanTask task=new ScanTask();
			task.execute();
		}
	}
	
	/**
	 * 删除没有图片的日记
	 */
	class DelFragmentNoPicTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			delFragmentNoPic();
			return null;
		}
		
	}
	
	/**
	 * 处理目的地信息
	 */
	class UpdateDestTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			try
			{
				// The last refresh time in seconds is passed on; only a successful fetch stores
				// the new time that onCreate compares against the 48-hour limit.
				long updateDestInfoDate = sharedata2.getLong("updateDestInfoDate", 0);
				boolean blnSuccess = TransportManager.getAllDestinationInfo(dbhelper,updateDestInfoDate);
				if (blnSuccess) {
					SharedPreferences.Editor sharedata = sharedata2.edit();
					sharedata.putLong("updateDestInfoDate", (new Date()).getTime()/1000);
					sharedata.commit();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
		
	}
	
}
