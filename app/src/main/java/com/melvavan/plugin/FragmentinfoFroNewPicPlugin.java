/*
 * Serves a PhoneGap plugin that the web layer calls by action name to store and read photos
 * (t_fragmentInfo), travel records (t_travelsinfo) and their link rows (t_travelsdetail) in a
 * local SQLite database. execute opens the shared DatabaseHelper, routes the action to one private
 * handler and returns that handler's PluginResult synchronously. Write actions then broadcast an
 * intent to DataService's actions so the upload side notices the change. Every travel writer first
 * passes each fragment through saveFragmentInfo, then writes link rows whose TravelsID column
 * holds the travel's UniqueID string rather than its numeric id. Handlers catch their own
 * exceptions and answer with an ERROR result.
 */
package com.melvavan.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.UniqueIdHandler;
import com.galdeno.DatabaseHelper;
import com.zallario.DataService;
import com.zallario.TransportManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentinfoFroNewPicPlugin extends Plugin{
	double lat = 0.0;
	double lon = 0.0;
	/**
	 * context and dbHelper are reassigned at the start of every execute call and then read by all
	 * handlers, so a handler relies on execute having run first in the same call.
	 */
	Context context = null;
	DatabaseHelper dbHelper = null;
	/**
	 * Shared formatter for the PublishTime of link rows; it uses the device default locale, while
	 * saveFragmentInfo builds its own formatter with Locale.CHINA.
	 */
	SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Matches the action case-insensitively, so "SAVETRAVELSINFO" reaches the same branch as
	 * "saveTravelsInfo". Only the first element of args is read by the handlers that take
	 * parameters. An action matching no branch, or one of the two empty branches, returns null
	 * instead of a PluginResult.
	 */
	@SuppressLint({ "ParserError", "ParserError", "ParserError" })
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// The base context is reused by later handlers to send broadcasts and to pass to
		// UniqueIdHandler.
		context = this.cordova.getActivity().getBaseContext();	
		PluginResult plResult=null;
		dbHelper = DatabaseHelper.getInstance(context);
		try
		{
			// The helper is opened on every call and not closed here; all handlers then reach the
			// database through getWritableDatabase or excuteSelect.
			dbHelper.open();			
			// Leaves plResult null, so the caller receives a null result for this action.
			if ("saveFragmentInfo".equalsIgnoreCase(action)) {
				// no action
			}else if("getUpLoadedTravelByUniqueID".equalsIgnoreCase(action)){
				plResult = getUpLoadedTravelByUniqueID(args);
			}
			else if ("updateLocalTravelsInfo".equalsIgnoreCase(action)) {
				plResult = updateLocalTravelsInfo(args);
				// The broadcast is sent after the handler returns whatever its status, so an ERROR
				// from the update still wakes the upload side.
				Intent intent = new Intent();  
				intent.setAction(DataService.uploadBroadcast);
				context.sendBroadcast(intent); 
			}
			else if ("updateServerTravelsInfo".equalsIgnoreCase(action)) {
				//插入网络数据
				//如果存在，则更新，否则插入
				plResult = updateServerTravelsInfo(args);
				Intent intent = new Intent();  
				intent.setAction(DataService.uploadBroadcast);
				context.sendBroadcast(intent); 
			}
			else if("saveTravelsInfo".equalsIgnoreCase(action)){
				//保存游记和游记明细到数据库
				plResult = saveTravelsInfo(args);
				//唤醒UPLoadServce
				Intent intent = new Intent();  
				// Saving a new travel sends uploadSetChange instead of the uploadBroadcast used by
				// the two update actions.
				intent.setAction(DataService.uploadSetChange);
				context.sendBroadcast(intent);
			}
			else if ("getLocalFragMengInfoForTravels".equalsIgnoreCase(action)) {
				// no action
			}
			//获取收藏图片数量和最后一次拍照时间
			else if ("getPhotosAndLastCaptureTime".equalsIgnoreCase(action)) {
				plResult = getPhotosAndLastCaptureTime(args);
			}
			//获取某一时间段内的本地图片
			else if ("getLocalAllFragMengInfo".equalsIgnoreCase(action)) {
				plResult = getLocalAllFragMengInfo(args);
			}
			//获取上传列表状态
			else if("getUploadStatus".equalsIgnoreCase(action)){
				plResult = getUploadStatus(args);
			}
			//取消上传
			else if("cancelUpload".equalsIgnoreCase(action)){
				plResult = cancelUpload(args);
			}
			//获取未上传的游记
			else if("getUnUploadTravels".equalsIgnoreCase(action)){
				plResult = getUnUploadTravels(args);
			}
			//获取某本游记的照片列表
			else if("getLocalTravelFragments".equalsIgnoreCase(action)){
				plResult = getLocalTravelFragments(args);
			}
			//获取某本游记
			else if("getTravelByUniqueID".equalsIgnoreCase(action)){
				plResult = getTravelByUniqueID(args);
			}
			else if("modifyTravelStatus".equalsIgnoreCase(action)){
				plResult = modifyTravelStatus(args);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();

			// Reached only for exceptions thrown outside the handlers, such as from open() or the
			// broadcast, since each handler catches its own and returns ERROR itself.
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		catch (Exception e) {
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		// Null when no branch assigned a result.
		return plResult;
	}
	
	
	// 保存图片信息
	private JSONObject saveFragmentInfo(JSONObject jsonPrams) throws Exception {
		// Upserts one photo row keyed by UniqueID and returns an object holding its local id. When
		// a row exists it is updated and the returned id is the caller's own "id" field; otherwise
		// a new row is inserted and the id is read back from the table. Any failure is rethrown so
		// the travel handler calling it reports ERROR.
		int queryCount = 0;
		JSONObject jsonObj = new JSONObject();
		try {
			String uniqueId=jsonPrams.getString("UniqueID");
			String idCondition=" uniqueid=?";
			String idValue=uniqueId;
			// An aggregate without GROUP BY always yields exactly one row in SQLite, so
			// moveToFirst succeeds even with no match; count(*) is then 0 and photoname is only
			// read when the count is positive.
			Cursor curFragment=dbHelper.getWritableDatabase().rawQuery("select count(*),uniqueid,photoname from t_fragmentInfo where "+idCondition, new String[] { idValue });
			String photoName="";
			if(null!=curFragment){
				if(curFragment.moveToFirst()){
					queryCount=curFragment.getInt(0);
					if(queryCount>0)
					{
						photoName=curFragment.getString(2);
					}
				}
			}
			
			// The lookup above already ran with the original id, so a missing id is replaced only
			// for the insert branch or for the update that rewrites the uniqueid column.
			if("".equals(uniqueId)||"null".equals(uniqueId)||null==uniqueId){
				uniqueId=JauntwayTools.getUniqueID((new Date()).getTime());
			}
			// Closed before the writes below so the cursor is not held open across them.
			curFragment.close();//关闭游标
			
			if (queryCount > 0) {
				// PublishTime is stamped with the current time whenever an existing photo is
				// updated, and IsPublish is forced to 1.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date curDate = new Date(System.currentTimeMillis());//获取当前系统时间
				String strDate = formatter.format(curDate);
				
				// An id beginning with an underscore gets MemberNo in front: with MemberNo "1001"
				// and uniqueId "_abc" the stored value becomes "1001_abc". The stored photo name
				// read from the row is treated the same way.
				if(null!=uniqueId&&uniqueId.startsWith("_")){
					uniqueId=jsonPrams.getString("MemberNo")+uniqueId;
				}
				if(null!=photoName&&photoName.startsWith("_")){
					photoName=jsonPrams.getString("MemberNo")+photoName;
				}else if(null==photoName){
					photoName="";
				}
				
				// The where clause binds idValue, the id as first received, so the row found by
				// the lookup is the row updated even though uniqueid itself may be rewritten.
				dbHelper.getWritableDatabase().execSQL("update t_fragmentInfo set PhotoType=?,PhotoDesc=?,PhotoAddress=?,IsPublish=?,PublishTime=?,Longitude=?,Latitude=?,MemberNo=?,uniqueid=?,photoName=?,operationType=? where "+idCondition,
						new Object[] { sqlValue(jsonPrams.get("PhotoType")), jsonPrams.getString("PhotoDesc"), jsonPrams.getString("PhotoAddress"), 1, strDate,
								sqlValue(jsonPrams.get("Longitude")), sqlValue(jsonPrams.get("Latitude")), jsonPrams.getString("MemberNo"),uniqueId,photoName,sqlValue(jsonPrams.get("OperationType")), idValue });
				
				// getString throws if the caller sent no "id", which fails the whole save.
				jsonObj.put("id", jsonPrams.getString("id"));
				
			} else {
				
				// PhotoPath is always written as an empty string and IsPublish as 1; sqlValue
				// turns JSON null into SQL NULL for the numeric-like fields.
				dbHelper.getWritableDatabase().execSQL("insert into t_fragmentinfo(photoName,MemberNo,PhotoType,PhotoDesc,PhotoAddress,PhotoTime,Longitude,Latitude,Source,PhotoPath,SmallPicPath,IsPublish,FramentID,OrgPhotoName,operationType,uniqueid) values (?,?,?,?,?,?,?,?,?,'',?,?,?,?,?,?)",
								new Object[] {
								jsonPrams.getString("PhotoName"),
								sqlValue(jsonPrams.get("MemberNo")),
								sqlValue(jsonPrams.get("PhotoType")),
								jsonPrams.getString("PhotoDesc"),
								jsonPrams.getString("PhotoAddress"),
								jsonPrams.getString("PhotoTime"),
								sqlValue(jsonPrams.get("Longitude")),
								sqlValue(jsonPrams.get("Latitude")),
								sqlValue(jsonPrams.get("Source")),
								jsonPrams.getString("SmallPicPath"),
								1,
								sqlValue(jsonPrams.get("FramentId")),
								jsonPrams.getString("OrgPhotoName"),
								sqlValue(jsonPrams.get("OperationType")),
								uniqueId });
				
				// Returns the highest id in t_fragmentinfo as the id of the row just inserted.
				Cursor cursor = dbHelper.excuteSelect("select max(id) as id from t_fragmentinfo",null);
				if(null != cursor){
					if (cursor.moveToFirst()){		
						jsonObj.put("id", cursor.getInt(0));
					}
				}
				if(null != cursor){
					cursor.close();cursor=null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return jsonObj;
	}
	//更新游记
	private PluginResult updateLocalTravelsInfo(JSONArray data) {
		// Rewrites an existing local travel: saves each fragment, adds or updates its link row by
		// OperationType, drops link rows for fragments no longer listed, then overwrites the
		// travel row and resets IsUpdate and UploadStatus to 0. The fragments array is optional
		// here; without it the link rows are left untouched.
		PluginResult plResult = null;
		try {
			JSONObject jsonObj = data.getJSONObject(0);
			
			String uniqueID = jsonObj.getString("UniqueID");
			String strsql="";
			if (jsonObj.has("fragments")) {
				JSONArray items = jsonObj.getJSONArray("fragments");
				// Collects the fragment ids that stay linked; OperationType 2 is left out, so its
				// link row is removed by the delete below.
				List<String> fragIds = new ArrayList<String>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject)items.get(i);
					int operationType = item.getInt("OperationType");
					if(operationType != 2){
						fragIds.add(item.getString("UniqueID"));
					}
					// Every fragment is saved, including OperationType 2 ones, before its link row
					// is handled.
					this.saveFragmentInfo(item);
					String strsql1;
					//如果是新插入的，则连同游记明细一起插入
					if (operationType == 1) {
						strsql1 = "insert into t_travelsdetail (TravelsID,FragmentID,PhotoDesc,PublishTime,IsPublish,UploadStatus)" + "values(?,?,?,?,1,0)";
						Object[] params = new Object[] {uniqueID,item.getString("UniqueID"),
								item.getString("PhotoDesc"),
								formatDate.format(new Date())};
						dbHelper.getWritableDatabase().execSQL(strsql1, params);
					}
					//如果已经更改，则更新明细
					else if(operationType == 3){
						strsql1 = "update t_travelsdetail set photodesc=?,ispublish=1,uploadstatus=0,publishtime=? where travelsid=? and fragmentid=?";
						dbHelper.getWritableDatabase().execSQL(strsql1, new Object[] {item.getString("PhotoDesc"),
								formatDate.format(new Date()), uniqueID, item.getString("UniqueID")});
					}
				}
				
				// Builds one placeholder per kept id: with ids "a" and "b" the SQL ends "not
				// in(?,?)" and the arguments are {uniqueID, "a", "b"}.
				strsql="delete from t_travelsdetail where travelsid=? and fragmentid not in("+placeholders(fragIds.size())+")";
				List<Object> deleteArgs = new ArrayList<Object>();
				deleteArgs.add(uniqueID);
				deleteArgs.addAll(fragIds);
				dbHelper.getWritableDatabase().execSQL(strsql, deleteArgs.toArray());
			}
				
			// The travel row is matched by the caller's TravelsID, while the link rows above were
			// keyed by UniqueID.
			strsql = "update t_travelsinfo set ServerFragmentInfoID=?,"+
							"LocalPicName=?,"+
							"TravelName=?,"+
							"TravelDesc=?,"+
							"TravelCover=?,"+
							"PhotoCount=?,"+
							"BeginTime=?,"+
							"EndTime=?,"+
							"TravelCoverFrom=?,"+
							"IsPublish=?,"+
							"IsUpdate=0, UploadStatus=0," +
							"CoverUrl=?,TravelStatus=?, TravelsTime=?"
							+ " where TravelsID=?";
			// The order of this array must match the thirteen placeholders of the update plus the
			// final TravelsID. String.valueOf stores BeginTime, EndTime and CoverUrl as text
			// whatever JSON type arrives, so a number 5 becomes "5".
			Object[] travelArgs = new Object[] {
							jsonObj.getString("ServerFragmentInfoID"),
							jsonObj.getString("LocalPicName"),
							jsonObj.getString("TravelName"),
							jsonObj.getString("TravelDesc"),
							jsonObj.getString("TravelCover"),
							sqlValue(jsonObj.get("PhotoCount")),
							String.valueOf(jsonObj.get("BeginTime")),
							String.valueOf(jsonObj.get("EndTime")),
							sqlValue(jsonObj.get("TravelCoverFrom")),
							sqlValue(jsonObj.get("IsPublish")),
							String.valueOf(jsonObj.get("CoverUrl")),
							sqlValue(jsonObj.get("TravelStatus")),
							sqlValue(jsonObj.get("TravelsTime")),
							sqlValue(jsonObj.get("TravelsID"))};
		
			dbHelper.getWritableDatabase().execSQL(strsql, travelArgs);
			plResult = new PluginResult(PluginResult.Status.OK);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	/**
	 * Upserts a travel received from the server: saves its fragments, then updates the travel
	 * found by UniqueID or inserts it with its link rows in one transaction. Both paths leave
	 * IsUpdate at 1 and UploadStatus at 0.
	 */
	private PluginResult updateServerTravelsInfo(JSONArray data){
		PluginResult plResult = null;
		try {
			JSONObject jsonObj = data.getJSONObject(0);
			// getJSONArray throws when "fragments" is missing, so unlike the local update this
			// action requires it.
			JSONArray items = jsonObj.getJSONArray("fragments");
			List<String> fragIds = new ArrayList<String>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject)items.get(i);
				if(item.getInt("OperationType")!=2){
				fragIds.add(item.getString("UniqueID"));
				}
				this.saveFragmentInfo(item);
			}
			// A missing or empty UniqueID gets a generated one, so the lookup below then finds no
			// row and the insert branch runs.
			String uniqueID="";
			if(jsonObj.has("UniqueID")){
				 uniqueID = jsonObj.getString("UniqueID");
				 if("".equals(uniqueID)||null==uniqueID)
				 {
					 uniqueID=JauntwayTools.getUniqueID((new Date()).getTime());
				 }
			}else{
				uniqueID=JauntwayTools.getUniqueID((new Date()).getTime());
			}
			//先查询是否存在本游记，如果存在，则update
			int countTravel=0;
			String strsql = "select count(*) from t_travelsinfo where uniqueid=?";
			// Counts existing travels with this UniqueID to pick between the update and insert
			// branches.
			Cursor cursorTravel = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {uniqueID});
			if(cursorTravel!=null && cursorTravel.moveToFirst()){
				countTravel=cursorTravel.getInt(0);
			}
			cursorTravel.close();
			if(countTravel>0){
				//delete detail whose is not in ids array
				strsql="delete from t_travelsdetail where travelsid=? and fragmentid not in("+placeholders(fragIds.size())+")";
				List<Object> deleteArgs = new ArrayList<Object>();
				deleteArgs.add(uniqueID);
				deleteArgs.addAll(fragIds);
				dbHelper.getWritableDatabase().execSQL(strsql, deleteArgs.toArray());
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = (JSONObject)items.get(i);
					String strsql1;
					if(item.getInt("OperationType")!=2){
						strsql1= "select * from t_travelsdetail where travelsid=? and fragmentid=?";
						Cursor cursorDetail = dbHelper.getWritableDatabase().rawQuery(strsql1, new String[] {uniqueID, item.getString("UniqueID")});
						// Existence is taken from whether the query returns any row; the cursor is
						// closed before the write that follows.
						boolean detailExists = cursorDetail!=null && cursorDetail.moveToFirst();
						cursorDetail.close();
						if(detailExists){
							strsql1="update t_travelsdetail set photodesc=?,ispublish=1,uploadstatus=0,publishtime=? where travelsid=? and fragmentid=?";
							dbHelper.getWritableDatabase().execSQL(strsql1, new Object[] {item.getString("PhotoDesc"),
									formatDate.format(new Date()), uniqueID, item.getString("UniqueID")});
						}
						else{
							strsql1 = "insert into t_travelsdetail (TravelsID,FragmentID,PhotoDesc,PublishTime,IsPublish,UploadStatus)" + "values(?,?,?,?,1,0)";
							Object[] params = new Object[] {uniqueID,item.getString("UniqueID"),
									item.getString("PhotoDesc"),
									formatDate.format(new Date())};
							dbHelper.getWritableDatabase().execSQL(strsql1, params);
						}
					}
				}
				// Matches by uniqueid and sets IsUpdate to 1, unlike the local update which sets
				// it to 0 and matches by TravelsID.
				strsql = "update t_travelsinfo set ServerFragmentInfoID=?,"+
						"LocalPicName=?,"+
						"TravelName=?,"+
						"TravelDesc=?,"+
						"TravelCover=?,"+
						"PhotoCount=?,"+
						"BeginTime=?,"+
						"EndTime=?,"+
						"TravelCoverFrom=?,"+
						"IsPublish=?,"+
						"CoverUrl=?,"+
						"IsUpdate=1,UploadStatus=0,TravelStatus=?, TravelsTime=?"
						+ " where uniqueid=?";
				dbHelper.getWritableDatabase().execSQL(strsql, new Object[] {
						jsonObj.getString("ServerFragmentInfoID"),
						jsonObj.getString("LocalPicName"),
						jsonObj.getString("TravelName"),
						jsonObj.getString("TravelDesc"),
						jsonObj.getString("TravelCover"),
						sqlValue(jsonObj.get("PhotoCount")),
						String.valueOf(jsonObj.get("BeginTime")),
						String.valueOf(jsonObj.get("EndTime")),
						sqlValue(jsonObj.get("TravelCoverFrom")),
						sqlValue(jsonObj.get("IsPublish")),
						String.valueOf(jsonObj.get("CoverUrl")),
						sqlValue(jsonObj.get("TravelStatus")),
						sqlValue(jsonObj.get("TravelsTime")),
						uniqueID});
			}else{
				dbHelper.getWritableDatabase().beginTransaction();
				// Inside the transaction the travel row is inserted first, taking ServerTravelID
				// from the JSON TravelsID, and then one link row per fragment whose OperationType
				// is not 2. The fragments saved earlier are outside this transaction and stay
				// written even if it rolls back.
				try{
					//先插入游记，再插入明细
					dbHelper.getWritableDatabase().execSQL("insert into t_travelsinfo (ServerFragmentInfoID,LocalPicName,MemberNo,TravelName,TravelDesc,TravelCover,PublishTime,"
							+ "PhotoCount,BeginTime,EndTime,TravelCoverFrom,IsPublish,IsUpdate,ServerTravelID,CoverUrl,TravelStatus,TravelsTime,UniqueID) " 
							+ "values(?,?,?,?,?,?,?,?,?,?,?,?,1,?,?,?,?,?)",
							new Object[] {
								jsonObj.getString("ServerFragmentInfoID"),
								jsonObj.getString("LocalPicName"),
								sqlValue(jsonObj.get("MemberNo")),
								jsonObj.getString("TravelName"),
								jsonObj.getString("TravelDesc"),
								jsonObj.getString("TravelCover"),
								jsonObj.getString("PublishTime"),
								sqlValue(jsonObj.get("PhotoCount")),
								jsonObj.getString("BeginTime"),
								jsonObj.getString("EndTime"),
								sqlValue(jsonObj.get("TravelCoverFrom")),
								sqlValue(jsonObj.get("IsPublish")),
								sqlValue(jsonObj.get("TravelsID")),
								jsonObj.getString("CoverUrl"),
								sqlValue(jsonObj.get("TravelStatus")),
								sqlValue(jsonObj.get("TravelsTime")),
								uniqueID});
							
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = (JSONObject)items.get(i);
						if(item.getInt("OperationType")!=2){
							String strsql1 = "insert into t_travelsdetail (TravelsID,FragmentID,PhotoDesc,PublishTime,IsPublish,UploadStatus)" + "values(?,?,?,?,1,0)";
							Object[] params = new Object[] {uniqueID,item.getString("UniqueID"),
									item.getString("PhotoDesc"),
									formatDate.format(new Date())};
							dbHelper.getWritableDatabase().execSQL(strsql1, params);
						}
					}
					// Without this mark endTransaction rolls back, so an exception thrown above
					// undoes the travel and link inserts together.
					dbHelper.getWritableDatabase().setTransactionSuccessful();
				}catch(Exception e){
					e.printStackTrace();
					throw e;
				}finally{
					// The exception is rethrown after the rollback, reaching the outer catch that
					// returns ERROR.
					if (dbHelper.getWritableDatabase().inTransaction()) dbHelper.getWritableDatabase().endTransaction();
				}
			}
			plResult = new PluginResult(PluginResult.Status.OK);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	//保存游记
	private PluginResult saveTravelsInfo(JSONArray data){
		// Creates a brand-new travel every time with a freshly generated UniqueID, IsUpdate 0 and
		// UploadStatus 0, and returns its numeric TravelsID together with that UniqueID. There is
		// no transaction, so a failure part way leaves earlier rows written.
		PluginResult plResult = null;
		String strsql;
		try {
			JSONObject jsonObj = data.getJSONObject(0);
			
			//返回本地游记ID
			JSONObject jsonTemp = new JSONObject();
			
			// Fragments are saved before the travel insert, so their rows exist when the link rows
			// refer to them.
			JSONArray items = jsonObj.getJSONArray("fragments");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject)items.get(i);
				this.saveFragmentInfo(item);
			}
			
			// The generated id becomes the travel's UniqueID and the TravelsID value of every link
			// row written below.
			String strUUID=JauntwayTools.getUniqueID((new Date()).getTime());
			Log.d("UUID", "保存游记时生成的UUID:"+strUUID);
			//先插入游记，再插入明细
			dbHelper.getWritableDatabase().execSQL("insert into t_travelsinfo (ServerFragmentInfoID,LocalPicName,MemberNo,TravelName,TravelDesc,TravelCover,PublishTime, PhotoCount," +
						"BeginTime,EndTime,TravelCoverFrom,IsPublish,IsUpdate,CoverUrl,UploadStatus,TravelStatus,TravelsTime, UniqueID) " +
						"values(?,?,?,?,?,?,?,?,?,?,?,?,0,?,0,?,?,?)",
						new Object[] {
							jsonObj.getString("ServerFragmentInfoID"),
							jsonObj.getString("LocalPicName"),
							sqlValue(jsonObj.get("MemberNo")),
							jsonObj.getString("TravelName"),
							jsonObj.getString("TravelDesc"),
							jsonObj.getString("TravelCover"),
							jsonObj.getString("PublishTime"),
							sqlValue(jsonObj.get("PhotoCount")),
							jsonObj.getString("BeginTime"),
							jsonObj.getString("EndTime"),
							sqlValue(jsonObj.get("TravelCoverFrom")),
							sqlValue(jsonObj.get("IsPublish")),
							jsonObj.getString("CoverUrl"),
							sqlValue(jsonObj.get("TravelStatus")),
							sqlValue(jsonObj.get("TravelsTime")),
							strUUID,
			});
			
			
			
			// OperationType 2 fragments are saved as photos but get no link row.
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject)items.get(i);
				if(item.getInt("OperationType")!=2){
					strsql = "insert into t_travelsdetail (TravelsID,FragmentID,PhotoDesc,PublishTime,IsPublish,UploadStatus)" + "values(?,?,?,?,1,0)";
					Object[] params = new Object[] {strUUID,item.getString("UniqueID"),
							item.getString("PhotoDesc"),
							formatDate.format(new Date())};
					dbHelper.getWritableDatabase().execSQL(strsql, params);
				}
			}
			// The largest TravelsID in the table is returned as the id of the travel just
			// inserted; if the cursor has no row, the result object stays empty.
			Cursor cursor = dbHelper.excuteSelect("select max(TravelsID) as TravelsID from t_travelsinfo",null);
			if(null != cursor){
				if (cursor.moveToFirst()){					
					jsonTemp.put("TravelsID", cursor.getInt(0));
					jsonTemp.put("UniqueID", strUUID);
				}
			}
			if(null != cursor){
				cursor.close();cursor=null;
			}
			
			plResult = new PluginResult(PluginResult.Status.OK, jsonTemp);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	/**
	 * Converts JSONObject.NULL to Java null so it binds as SQL NULL; every other value, such as an
	 * Integer or String, is passed through unchanged.
	 */
	private static Object sqlValue(Object value) {
		return JSONObject.NULL.equals(value) ? null : value;
	}
	
	/**
	 * Returns comma-separated question marks: count 3 gives "?,?,?", count 1 gives "?", count 0
	 * gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}
	
	//获取某一时间段内的本地图片
	private PluginResult getLocalFragMengInfoForTravels(JSONArray data) {
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			JSONObject jsonPrams = data.getJSONObject(0);
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();	
			
			strsql = "select  * from t_fragmentInfo where PhotoTime>=datetime(?)"
                    +" and PhotoTime<=datetime(?)"
                    +" and (FramentID is null or FramentID=0) and SmallPicPath <> '' "
                    +" order by PhotoTime asc ";
            cursor = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {jsonPrams.getString("beginTime"), jsonPrams.getString("endTime")});
            
            if(cursor!=null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					JSONObject temp = new JSONObject();
					temp.put("id", cursor.getString(cursor.getColumnIndex("ID")));
					temp.put("PhotoName", cursor.getString(cursor.getColumnIndex("photoName")));
					temp.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
					temp.put("PhotoType", cursor.getString(cursor.getColumnIndex("PhotoType")));
					temp.put("PhotoDesc", cursor.getString(cursor.getColumnIndex("PhotoDesc")));
					temp.put("PhotoTime", cursor.getString(cursor.getColumnIndex("PhotoTime")));
					temp.put("Longitude", cursor.getString(cursor.getColumnIndex("Longitude")));
					temp.put("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));	
					temp.put("FramentId", cursor.getString(cursor.getColumnIndex("FramentID")));	
					temp.put("Source", cursor.getString(cursor.getColumnIndex("Source")));	
					temp.put("SmallPicPath", cursor.getString(cursor.getColumnIndex("SmallPicPath")));
					temp.put("PhotoAddress", cursor.getString(cursor.getColumnIndex("PhotoAddress")));
					temp.put("OrgPhotoName", cursor.getString(cursor.getColumnIndex("OrgPhotoName")));
					temp.put("IsPublish", cursor.getString(cursor.getColumnIndex("IsPublish")));
					temp.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
					jsonArray.put(temp);
					cursor.moveToNext();
				}
			}
            if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			jsonObj.put("data", jsonArray);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	//获取收藏图片数量和最后一次拍照时间
	private PluginResult getPhotosAndLastCaptureTime(JSONArray data){
		// Counts photos with a non-empty OrgPhotoName and, only when that count is positive, reads
		// their latest PhotoTime; with none it answers Photos 0 and LastCaptureTime "".
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			JSONObject jsonObj = new JSONObject();
			int nPhotos = 0;
			String strLastCaptureTime = "";
			
			//获取图片数量
			strsql = "SELECT  count(*) as cnt FROM t_fragmentInfo WHERE OrgPhotoName <> '' and OrgPhotoName is not null";
            // The WHERE clause excludes rows where OrgPhotoName is NULL as well as empty, and the
            // second query uses the same filter so both figures describe the same rows.
            cursor = dbHelper.excuteSelect(strsql,null);
            if(cursor!=null){
				cursor.moveToFirst();
				nPhotos = cursor.getInt(cursor.getColumnIndex("cnt"));																										
			}
            if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
            
            // Skipping the max query on zero avoids reading a NULL maximum from an empty set.
            if(nPhotos>0){
            	strsql = "SELECT max(PhotoTime) as PhotoTime FROM t_fragmentInfo WHERE OrgPhotoName <> '' and OrgPhotoName is not null ";
            	cursor = dbHelper.excuteSelect(strsql,null);
                if(cursor!=null){
    				cursor.moveToFirst();
    				strLastCaptureTime = cursor.getString(cursor.getColumnIndex("PhotoTime"));																										
    			}
                if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
                
                jsonObj.put("Photos", nPhotos);
    			jsonObj.put("LastCaptureTime", strLastCaptureTime);
            }
            else{
            	jsonObj.put("Photos", 0);
    			jsonObj.put("LastCaptureTime", "");
            }
            
            plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}	
	
	//获取某一时间段内的本地图片
	private PluginResult getLocalAllFragMengInfo(JSONArray data){
		// Lists photos taken between beginTime and endTime in ascending PhotoTime order, each with
		// a display height derived from the caller's screen width and the photo's photoDirection.
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			// Runs on every call before the query is built.
			UniqueIdHandler.handlerPhotoUniqueId(context);
			
			JSONObject jsonPrams = data.getJSONObject(0);
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();	
			
			// datetime(?) normalises both bounds in SQLite, so a date-only bound becomes midnight
			// of that day; the range includes both ends, and rows with empty or NULL OrgPhotoName
			// are left out.
			strsql = "select  * from t_fragmentInfo where  PhotoTime>=datetime(?)"
                    +" and  PhotoTime<=datetime(?) and OrgPhotoName <> '' order by PhotoTime asc ";
            String[] timeArgs = new String[] {jsonPrams.getString("beginTime"), jsonPrams.getString("endTime")};
            // getInt throws if phoneWidth is absent, which fails the whole listing.
            int phoneWidth=jsonPrams.getInt("phoneWidth");/*获取本屏幕宽度，用于调整照片缩略图高度*/
            cursor = dbHelper.getWritableDatabase().rawQuery(strsql, timeArgs);
            if(cursor!=null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					JSONObject temp = new JSONObject();
					temp.put("id", cursor.getString(cursor.getColumnIndex("ID")));
					temp.put("PhotoName", cursor.getString(cursor.getColumnIndex("photoName")));
					temp.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
					temp.put("PhotoType", cursor.getString(cursor.getColumnIndex("PhotoType")));
					temp.put("PhotoDesc", cursor.getString(cursor.getColumnIndex("PhotoDesc")));
					temp.put("PhotoTime", cursor.getString(cursor.getColumnIndex("PhotoTime")));
					temp.put("Longitude", cursor.getString(cursor.getColumnIndex("Longitude")));
					temp.put("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));	
					temp.put("FramentId", cursor.getString(cursor.getColumnIndex("FramentID")));	
					temp.put("Source", cursor.getString(cursor.getColumnIndex("Source")));	
					temp.put("SmallPicPath", cursor.getString(cursor.getColumnIndex("SmallPicPath")));
					temp.put("PhotoAddress", cursor.getString(cursor.getColumnIndex("PhotoAddress")));
					temp.put("OrgPhotoName", cursor.getString(cursor.getColumnIndex("OrgPhotoName")));
					temp.put("IsPublish", cursor.getString(cursor.getColumnIndex("IsPublish")));
					temp.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
					int picDirection=cursor.getInt(cursor.getColumnIndex("photoDirection"));
					// Integer division happens before Math.round: phoneWidth 720 gives 720*24/32 =
					// 540 for direction 1 and 720*32/24 = 960 otherwise, while 721 gives 17304/32
					// = 540 with the fraction already dropped.
					int picHeight=picDirection==1?Math.round(phoneWidth*24/32):Math.round(phoneWidth*32/24); 
					temp.put("picHeight", picHeight);
					jsonArray.put(temp);
					cursor.moveToNext();
				}
			}
            if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			jsonObj.put("data", jsonArray);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		
			
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	private PluginResult getUploadStatus(JSONArray data){
		// Broadcasts a scan request, waits, and then returns the list TransportManager holds as
		// "data".
		PluginResult plResult = null;
		try {
			JSONObject jsonObj = new JSONObject();
			Intent intent = new Intent();  
			intent.setAction(DataService.uploadScanBroadcast);
			context.sendBroadcast(intent);
			// Half a second passes between sending the scan broadcast and reading the upload list;
			// without it the list is read right after the broadcast is sent.
			Thread.sleep(500);
		
			JSONArray jsonArray = TransportManager.getUploadListJson();
			jsonObj.put("data", jsonArray);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	private PluginResult cancelUpload(JSONArray data){
		PluginResult plResult = null;
		try {
			JSONObject jsonobj = data.getJSONObject(0);
			int resId = jsonobj.getInt("id");
			String upType = jsonobj.getString("uptype");
			// The integer returned by TransportManager is passed back unchanged under "data", and
			// the status is OK even when that value reports a failure.
			int ret = TransportManager.cancelUpload(resId, upType,this.dbHelper);
			JSONObject retJsonobj = new JSONObject();
			retJsonobj.put("data", ret);
			plResult = new PluginResult(PluginResult.Status.OK,retJsonobj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}	

	
	//获取未发表和发表失败的游记
	private PluginResult getUnUploadTravels(JSONArray data){
		// Lists the member's travels with TravelStatus 0 or 1 whose UploadStatus is not 2, each
		// tagged Comefrom "local".
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			// Runs on every call before the travel query.
			UniqueIdHandler.handlerTravelUniqueId(context);
			
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();	
			JSONObject jsonPrams = data.getJSONObject(0);
			// rawQuery binds arguments as text, so CAST(? AS NUMERIC) lets the member number
			// compare as a number; rows whose UploadStatus is NULL also fail the <> 2 test.
			strsql = "select  * from t_travelsinfo where (travelStatus=0 or travelStatus=1)  and UploadStatus<>2 and MemberNo=CAST(? AS NUMERIC)";
			cursor = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {jsonPrams.getString("MemberNo")});
			
			if(cursor!=null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					JSONObject temp = new JSONObject();
					temp.put("TravelsID", cursor.getInt(cursor.getColumnIndex("TravelsID")));
					temp.put("LocalPicName", cursor.getString(cursor.getColumnIndex("LocalPicName")));
					temp.put("BeginTime", cursor.getString(cursor.getColumnIndex("BeginTime")));
					temp.put("EndTime", cursor.getString(cursor.getColumnIndex("EndTime")));
					temp.put("ServerFragmentInfoID", cursor.getString(cursor.getColumnIndex("ServerFragmentInfoID")));
					temp.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
					temp.put("PhotoCount", cursor.getInt(cursor.getColumnIndex("PhotoCount")));
					temp.put("TravelCover", cursor.getString(cursor.getColumnIndex("TravelCover")));	
					temp.put("TravelCoverFrom", cursor.getString(cursor.getColumnIndex("TravelCoverFrom")));	
					temp.put("TravelDesc", cursor.getString(cursor.getColumnIndex("TravelDesc")));	
					temp.put("travelName", cursor.getString(cursor.getColumnIndex("travelName")));	
					temp.put("IsUpdate", cursor.getInt(cursor.getColumnIndex("IsUpdate")));	
					temp.put("ServerTravelID", cursor.getInt(cursor.getColumnIndex("ServerTravelID")));	
					temp.put("CoverUrl", cursor.getString(cursor.getColumnIndex("CoverUrl")));
					temp.put("UploadStatus", cursor.getInt(cursor.getColumnIndex("UploadStatus")));
					// This second put replaces the string TravelCoverFrom written above with its
					// integer value, so the client receives a number.
					temp.put("TravelCoverFrom", cursor.getInt(cursor.getColumnIndex("TravelCoverFrom")));
					temp.put("PublishTime", cursor.getString(cursor.getColumnIndex("PublishTime")));	
					temp.put("IsPublish", cursor.getInt(cursor.getColumnIndex("IsPublish")));
					temp.put("TravelStatus", cursor.getInt(cursor.getColumnIndex("TravelStatus")));
					temp.put("TravelsTime", cursor.getInt(cursor.getColumnIndex("TravelsTime")));
					temp.put("Comefrom", "local");
					temp.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
					jsonArray.put(temp);
					cursor.moveToNext();
				}
			}
			if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			jsonObj.put("data", jsonArray);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}	
	
	//获取某本游记的照片列表
	private PluginResult getLocalTravelFragments(JSONArray data){
		// Resolves a travel's UniqueID from either its local or server id and lists the photos
		// linked to it from v_fragmentinfo, oldest first, each with a fixed display height.
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			UniqueIdHandler.handlerPhotoUniqueId(context);
			
			JSONObject jsonPrams = data.getJSONObject(0);
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();	
			// idType 0 looks the travel up by travelsid, any other value by serverTravelid.
			int idType = jsonPrams.getInt("idType"); //0 travelid,1 servertravelid
			int travelid = jsonPrams.getInt("travelid");
			//取得uniqueid用来查询
			strsql = "select ServerFragmentInfoID,localPicname,uniqueid from t_travelsinfo  where ";
			// travelid is an int read by getInt, so only a number is joined into the SQL text.
			if(idType==0){
				strsql+="travelsid="+travelid;
			}else{
				strsql+="serverTravelid="+travelid;
			}
			cursor = dbHelper.excuteSelect(strsql,null);
			String travelUid="";
			// Only the first matching row is used, and column 2 is uniqueid in the select list
			// above.
			if(cursor!=null && cursor.moveToFirst()){
				travelUid=cursor.getString(2);
			}
			cursor.close();
			// The view is filtered by the travel's UniqueID, matching how link rows store the
			// travel id.
			strsql = "select * from v_fragmentinfo where travelsid=? order by phototime asc";
			
			cursor = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {travelUid});
			if(cursor!=null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					JSONObject temp = new JSONObject();
					temp.put("id", cursor.getString(cursor.getColumnIndex("ID")));
					temp.put("PhotoName", cursor.getString(cursor.getColumnIndex("photoName")));
					temp.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
					temp.put("PhotoType", cursor.getString(cursor.getColumnIndex("PhotoType")));
					temp.put("PhotoDesc", cursor.getString(cursor.getColumnIndex("PhotoDesc")));
					temp.put("PhotoTime", cursor.getString(cursor.getColumnIndex("PhotoTime")));
					temp.put("Longitude", cursor.getString(cursor.getColumnIndex("Longitude")));
					temp.put("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));	
					temp.put("FramentId", cursor.getString(cursor.getColumnIndex("FramentID")));	
					temp.put("Source", cursor.getString(cursor.getColumnIndex("Source")));	
					temp.put("SmallPicPath", cursor.getString(cursor.getColumnIndex("SmallPicPath")));
					temp.put("PhotoAddress", cursor.getString(cursor.getColumnIndex("PhotoAddress")));
					temp.put("OrgPhotoName", cursor.getString(cursor.getColumnIndex("OrgPhotoName")));
					temp.put("IsPublish", cursor.getString(cursor.getColumnIndex("IsPublish")));
					temp.put("RealTime", cursor.getString(cursor.getColumnIndex("RealTime")));
					temp.put("PublishTime", cursor.getString(cursor.getColumnIndex("PublishTime")));
					temp.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
					int picDirection=cursor.getInt(cursor.getColumnIndex("photoDirection")); 
					// Unlike the photo listing, heights here are fixed: 228 for direction 1 and
					// 300 otherwise, independent of screen width.
					int picHeight=picDirection==1?228:300;
					temp.put("picHeight", picHeight);
					jsonArray.put(temp);
					cursor.moveToNext();
				}
			}
			if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			jsonObj.put("data", jsonArray);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}	
	
	//删除某本游记
	private PluginResult deleteTravel(JSONArray data){
		PluginResult plResult = null;
		try {
			JSONObject jsonPrams = data.getJSONObject(0);
			
			int travelid = jsonPrams.getInt("travelId");
			String source=jsonPrams.getString("source");
			
			int ret = TransportManager.delTravel(travelid, "1",this.dbHelper,source);
			
			if(ret==1){
				plResult = new PluginResult(PluginResult.Status.OK);
			}
			else{
				plResult = new PluginResult(PluginResult.Status.ERROR);
			}	
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	//设置游记发表状态
	private PluginResult modifyTravelStatus(JSONArray data){
		PluginResult plResult = null;
		try {
			JSONObject jsonPrams = data.getJSONObject(0);
			
			String uniqueId = jsonPrams.getString("UniqueID");
			String status=jsonPrams.getString("status");
			String strsql="update t_travelsinfo set TravelStatus =? where UniqueID=?";
			// status is bound as the caller's string without checking it against any range.
			dbHelper.getWritableDatabase().execSQL(strsql, new Object[] {status,uniqueId});
			
			plResult = new PluginResult(PluginResult.Status.OK);
		}
		catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	//查询已上传游记
	private PluginResult getUpLoadedTravelByUniqueID(JSONArray data){
		// Returns the travel with this UniqueID only when it is fully uploaded: IsUpdate 0,
		// UploadStatus 2 and a positive ServerTravelID.
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject jsonPrams = data.getJSONObject(0);
			JSONObject travel = null;
			String comefrom = "net";
			strsql = "select * from t_travelsinfo where IsUpdate = 0 and UploadStatus = 2 and ServerTravelID > 0 and UniqueID=?";
			
			cursor = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {jsonPrams.getString("UniqueID")});
			if(cursor!=null && cursor.moveToFirst()){
				travel = new JSONObject();
				travel.put("TravelsID", cursor.getInt(cursor.getColumnIndex("TravelsID")));
				travel.put("LocalPicName", cursor.getString(cursor.getColumnIndex("LocalPicName")));
				travel.put("BeginTime", cursor.getString(cursor.getColumnIndex("BeginTime")));
				travel.put("EndTime", cursor.getString(cursor.getColumnIndex("EndTime")));
				travel.put("ServerFragmentInfoID", cursor.getString(cursor.getColumnIndex("ServerFragmentInfoID")));
				travel.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
				travel.put("PhotoCount", cursor.getInt(cursor.getColumnIndex("PhotoCount")));
				travel.put("TravelCover", cursor.getString(cursor.getColumnIndex("TravelCover")));	
				travel.put("TravelCoverFrom", cursor.getString(cursor.getColumnIndex("TravelCoverFrom")));	
				travel.put("TravelDesc", cursor.getString(cursor.getColumnIndex("TravelDesc")));	
				travel.put("travelName", cursor.getString(cursor.getColumnIndex("travelName")));	
				travel.put("IsUpdate", cursor.getInt(cursor.getColumnIndex("IsUpdate")));	
				travel.put("ServerTravelID", cursor.getString(cursor.getColumnIndex("ServerTravelID")));	
				travel.put("CoverUrl", cursor.getString(cursor.getColumnIndex("CoverUrl")));
				travel.put("UploadStatus", cursor.getInt(cursor.getColumnIndex("UploadStatus")));
				travel.put("TravelCoverFrom", cursor.getInt(cursor.getColumnIndex("TravelCoverFrom")));
				travel.put("PublishTime", cursor.getString(cursor.getColumnIndex("PublishTime")));	
				travel.put("IsPublish", cursor.getInt(cursor.getColumnIndex("IsPublish")));
				travel.put("TravelStatus", cursor.getInt(cursor.getColumnIndex("TravelStatus")));
				travel.put("TravelsTime", cursor.getInt(cursor.getColumnIndex("TravelsTime")));
				travel.put("Comefrom", comefrom);
				travel.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
			}
			if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			// When no row matched, travel is null and org.json's put removes the key, so the
			// result has no "data" entry at all.
			jsonObj.put("data", travel);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}
	
	/***
	 * 获取某本游记
	 */
	private PluginResult getTravelByUniqueID(JSONArray data){
		// Returns the travel with this UniqueID with no status filter, using the same field
		// mapping as the uploaded-only lookup above.
		PluginResult plResult = null;
		String strsql;
		Cursor cursor = null;
		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject jsonPrams = data.getJSONObject(0);
			
			JSONObject travel = null;
			// The Comefrom label is always "net" here, whatever the row's upload state.
			String comefrom = "net";
			strsql = "select * from t_travelsinfo where UniqueID=?";
			
			cursor = dbHelper.getWritableDatabase().rawQuery(strsql, new String[] {jsonPrams.getString("UniqueID")});
			if(cursor!=null && cursor.moveToFirst()){
				travel = new JSONObject();
				travel.put("TravelsID", cursor.getInt(cursor.getColumnIndex("TravelsID")));
				travel.put("LocalPicName", cursor.getString(cursor.getColumnIndex("LocalPicName")));
				travel.put("BeginTime", cursor.getString(cursor.getColumnIndex("BeginTime")));
				travel.put("EndTime", cursor.getString(cursor.getColumnIndex("EndTime")));
				travel.put("ServerFragmentInfoID", cursor.getString(cursor.getColumnIndex("ServerFragmentInfoID")));
				travel.put("MemberNo", cursor.getString(cursor.getColumnIndex("MemberNo")));
				travel.put("PhotoCount", cursor.getInt(cursor.getColumnIndex("PhotoCount")));
				travel.put("TravelCover", cursor.getString(cursor.getColumnIndex("TravelCover")));	
				travel.put("TravelCoverFrom", cursor.getString(cursor.getColumnIndex("TravelCoverFrom")));	
				travel.put("TravelDesc", cursor.getString(cursor.getColumnIndex("TravelDesc")));	
				travel.put("travelName", cursor.getString(cursor.getColumnIndex("travelName")));	
				travel.put("IsUpdate", cursor.getInt(cursor.getColumnIndex("IsUpdate")));	
				travel.put("ServerTravelID", cursor.getString(cursor.getColumnIndex("ServerTravelID")));	
				travel.put("CoverUrl", cursor.getString(cursor.getColumnIndex("CoverUrl")));
				travel.put("UploadStatus", cursor.getInt(cursor.getColumnIndex("UploadStatus")));
				travel.put("TravelCoverFrom", cursor.getInt(cursor.getColumnIndex("TravelCoverFrom")));
				travel.put("PublishTime", cursor.getString(cursor.getColumnIndex("PublishTime")));	
				travel.put("IsPublish", cursor.getInt(cursor.getColumnIndex("IsPublish")));
				travel.put("TravelStatus", cursor.getInt(cursor.getColumnIndex("TravelStatus")));
				travel.put("TravelsTime", cursor.getInt(cursor.getColumnIndex("TravelsTime")));
				travel.put("Comefrom", comefrom);
				travel.put("UniqueID", cursor.getString(cursor.getColumnIndex("UniqueID")));
			}
			if(cursor != null && !cursor.isClosed()) {cursor.close(); cursor=null;}
			jsonObj.put("data", travel);
			plResult = new PluginResult(PluginResult.Status.OK,jsonObj);
		}catch(Exception e){
			e.printStackTrace();
			plResult = new PluginResult(PluginResult.Status.ERROR);
		}
		return plResult;
	}	
}
