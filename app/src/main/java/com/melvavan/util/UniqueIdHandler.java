/*
 * Repairs the UniqueID columns of the current member's travel and photo rows. newThreadInitData
 * runs the two repair methods once per app version per member on a background thread, then stores
 * the version in shared preferences. Each repair reads matching rows through a cursor, builds new
 * ids in a list, closes the cursor and then applies the updates; empty ids get a newly generated
 * one, and ids starting with "_" get the member number prefixed.
 */
package com.melvavan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.galdeno.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UniqueIdHandler {

	
	public static final String TAG = "UniqueIdHandler";
	
	
	public static void newThreadInitData(final Context context) {
		// Without a member number there are no rows to select and no per-member key, so nothing
		// runs.
		if (MemberInfo.memberNo == null || "".equals(MemberInfo.memberNo)) {
			return;
		}
		
		final SharedPreferences shared = context.getSharedPreferences("jingwei_config", Context.MODE_PRIVATE);
		// The key holds the member number, so each member on the device is tracked separately.
		final String key = "Is"+MemberInfo.memberNo+"FirstInvoke";
		
		boolean isFirstInvoke = true;
		
		try {
			final String currVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// With nothing stored, the key itself comes back as the default; it will not match a
			// normal version name, so the first call for a member counts as a first run.
			String lastVersionName = shared.getString(key, key);
			
			// The stored value is the last version name handled, so upgrading the app runs the
			// repairs again once.
			isFirstInvoke = !currVersionName.equals(lastVersionName);

			if( isFirstInvoke ) {
				// The version is stored only after both repairs return; since both methods catch
				// their own exceptions, a failed repair still records the version and is not
				// retried.
				new Thread(new Runnable() {
					@SuppressLint("CommitPrefEdits")
					public void run() {
						handlerTravelUniqueId(context);
						handlerPhotoUniqueId(context);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString(key, currVersionName);
						// commit writes synchronously, which here blocks only the background
						// thread.
						editor.commit();
					}
				}).start();
			} 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();;
		}
	}
	
	
	/**
	 * 修复找到所有旧的uniqueid格式
	 */
	 /* Travel 操作  */
	@SuppressLint("SimpleDateFormat") 
	public static void  handlerTravelUniqueId(Context context) {	
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			// Selects this member's rows whose UniqueID is null, empty, the text null in either
			// case, or longer than one character and starting with "_".
			Cursor cursor = dbHelper
					.open().rawQuery("select t.TravelsID,t.UniqueID, t.PublishTime  from t_travelsinfo t where t.memberNo = ?"
								+ " and ( t.UniqueID is null or t.UniqueID ='' or t.UniqueID ='null' or t.UniqueID ='NULL' or ( t.UniqueID not null and length( t.UniqueID ) > 1  and  substr(t.UniqueID, 1,1 ) ='_') ) ", new String[] { MemberInfo.memberNo });
			String uniqueid = "";
			int travelsid = 0;
			String updateSql = " update t_travelsinfo set UniqueID=? where TravelsID=?;";
			List<String[]> updateRowArgs = new ArrayList<String[]>();
			Log.d(TAG, "count:" + cursor.getCount());
			int count = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				uniqueid = cursor.getString(cursor.getColumnIndex("UniqueID"));
				// Empty or null-like ids get a fresh id generated from the current time in
				// milliseconds.
				if ( uniqueid == null || "".equals(uniqueid) || "null".equalsIgnoreCase(uniqueid) ) {
					 //如果为空   则重新生成uniqueid 
					 travelsid = cursor.getInt(cursor.getColumnIndex("TravelsID"));
					 uniqueid = JauntwayTools.getUniqueID( new Date().getTime() );
					 count ++ ;
					 updateRowArgs.add(new String[] { uniqueid, String.valueOf(travelsid) });
				} else {	
					 // A leading "_" is completed with the member number, e.g. "_123" for member
					 // "42" becomes "42_123".
					 if ( uniqueid.startsWith("_") ) {								 
						 travelsid = cursor.getInt(cursor.getColumnIndex("TravelsID"));
						 uniqueid = MemberInfo.memberNo + uniqueid;
						 updateRowArgs.add(new String[] { uniqueid, String.valueOf(travelsid) });
						 count ++ ;
					 } 
				} 			
				cursor.moveToNext();
			}
			Log.d(TAG, "update Travel count::"+count);
			
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
			
			// Updates are applied after the cursor is closed, so the table is not changed while
			// the result set is still being read.
			for (String[] args : updateRowArgs) {
				dbHelper.open().execSQL(updateSql, args);
			}
			
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
	
	
	 /* Photo 操作 */
	@SuppressLint("SimpleDateFormat") 
	public static void handlerPhotoUniqueId(Context context) {
		
		try {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			// Same selection as for travels, here on t_fragmentinfo and also reading PhotoTime.
			Cursor cursor = dbHelper
					.open().rawQuery("select t.ID, t.UniqueID, t.PhotoTime from t_fragmentinfo t where t.memberNo = ?"
											+ " and ( t.UniqueID is null or t.UniqueID ='' or t.UniqueID ='null' or t.UniqueID ='NULL' or ( t.UniqueID not null and length( t.UniqueID ) > 1  and  substr(t.UniqueID, 1,1 ) ='_') )  ", new String[] { MemberInfo.memberNo });
			String uniqueid = "";
			int id = 0;
			// PhotoTime must match this pattern to be used as the time source for a new id.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String updateSql = " update t_fragmentinfo set UniqueID=? where id=?;";
			List<String[]> updateRowArgs = new ArrayList<String[]>();
								
			Log.d(TAG, "count:" + cursor.getCount());
			int count = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {				
				uniqueid = cursor.getString(cursor.getColumnIndex("UniqueID"));
				if ( uniqueid == null || "".equals(uniqueid) || "null".equalsIgnoreCase(uniqueid) ) {
					 //如果为空   则重新生成uniqueid 
					 id = cursor.getInt(cursor.getColumnIndex("ID"));
					 String PhotoTime = cursor.getString(cursor.getColumnIndex("PhotoTime"));
					 try {
						 // A null PhotoTime or one that does not fit the pattern makes parse
						 // throw, and the catch falls back to the current time.
						 uniqueid = JauntwayTools.getUniqueID(sdf.parse(PhotoTime).getTime());
					} catch (Exception e) {
						uniqueid = JauntwayTools.getUniqueID( new Date().getTime() );
					}					 
					 count ++ ;
					 updateRowArgs.add(new String[] { uniqueid, String.valueOf(id) });
				} else {
					 if ( uniqueid.startsWith("_") ) {								 
						 id = cursor.getInt(cursor.getColumnIndex("ID"));
						 uniqueid = MemberInfo.memberNo + uniqueid;
						 updateRowArgs.add(new String[] { uniqueid, String.valueOf(id) });
						 count ++;
					 } 
				} 								
				cursor.moveToNext();
			}

			Log.d(TAG, "update Photo count::"+count);
			
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
			
			// Photo rows are keyed by ID here, where travel rows use TravelsID.
			for (String[] args : updateRowArgs) {
				dbHelper.open().execSQL(updateSql, args);
			}
			
		} catch (Exception e) {		
			e.printStackTrace();
		}
	
	}
	
	
}
