/*
 * Handles the web layer's plugin calls by action name: each branch fills a JSONObject and returns
 * it in a PluginResult with OK or ERROR status. Login copies the member fields into the static
 * MemberInfo holders and upserts them into T_MemberInfo. It then prefixes pending fragment rows
 * with the member number and activates push, and checkLogin later matches the stored ID and
 * password. The config actions read and write the "jingwei_config" preferences, which DataService
 * and the push switch also depend on. The remaining actions report version or device storage data
 * or end the app, and an unknown action returns null.
 */
package com.melvavan.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.phonegap.api.Plugin;
import com.melvavan.ApkUpdateUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.MemberInfo;
import com.galdeno.DatabaseHelper;
import com.zallario.DataService;

import java.io.File;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一些概括性的操作
 *
 */
public class LoginInfoPlugin extends Plugin {
	/**
	 * Both fields are reassigned at the start of every execute call, so they only ever hold the
	 * values from the latest call.
	 */
	Context context = null;
	SharedPreferences appConfig = null;
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		context = cordova.getActivity().getBaseContext();
		PluginResult result = null;
		JSONObject jsonObj = new JSONObject();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		appConfig = context.getSharedPreferences("jingwei_config", Context.MODE_PRIVATE);
		
		if(action.equals("loginInfo")){
			//解析Json数据，并给memberInfo赋值
			try {
				// Only the first array element is read. A missing key throws and ends in a bare
				// ERROR, and an empty memberID skips all work and returns ERROR with result false.
				JSONObject jsonMember = data.getJSONObject(0);
				if(!jsonMember.getString("memberID").equals("")){
					// The static MemberInfo fields are set before any database work, so they stay
					// set even if the upsert below fails.
					MemberInfo.memberID = jsonMember.getString("memberID");
					MemberInfo.memberName = jsonMember.getString("memberName");
					MemberInfo.memberNo = jsonMember.getString("memberNo");
					MemberInfo.pwd = jsonMember.getString("memberPwd");
					Log.d("BBBB",MemberInfo.memberNo+"============memberNo");
					
					//登陆的时候先往数据库里记录登陆状态
					try{
						dbHelper.open();
						String strSql="select * from T_MemberInfo where memberID='{0}'";
						Cursor cur = dbHelper.excuteSelect(strSql, new String[]{MemberInfo.memberID});
						// A row exists only when the cursor is non-null and has a first row; the
						// cursor is closed before the update or insert runs.
						boolean exists = cur!=null&&cur.moveToFirst();
						if(cur!=null){
							cur.close();
						}
						if(exists){//如果存在，则更新密码和用户名
							strSql="update T_MemberInfo"
							+" set memberNo=?,MemberPwd=?,memberName=? where memberID=?";
							dbHelper.open().execSQL(strSql,new Object[]{MemberInfo.memberNo,MemberInfo.pwd,MemberInfo.memberName,MemberInfo.memberID});
						}else{//如果不存在，就新增
							String insertSql="insert into T_MemberInfo (memberNo"
							+",MemberPwd,memberName,memberID) values(?,?,?,?)";
							dbHelper.open().execSQL(insertSql, new Object[]{MemberInfo.memberNo,
									MemberInfo.pwd,MemberInfo.memberName,MemberInfo.memberID});
						}
					}catch(Exception e){
						// Upsert failures are only printed; login still continues with the
						// fragment rewrite and can still return OK.
						e.printStackTrace();
					}
					
					//修正数据库里的memberno
					StringBuffer sql=new StringBuffer();
					Log.d("BBBB","============start");
					// sqlEscapeString returns the member number as a quoted SQL literal with inner
					// quotes doubled, e.g. 1001 becomes '1001', so it can be concatenated into the
					// statement below.
					String quotedMemberNo = DatabaseUtils.sqlEscapeString(MemberInfo.memberNo);
					sql.append("update  t_fragmentinfo set MemberNo = ");
					sql.append(quotedMemberNo);
					sql.append(",photoname="+quotedMemberNo+" || photoname" );
					sql.append(",uniqueid="+quotedMemberNo+" || uniqueid" );
					// Pending rows whose uniqueid starts with '_' get the member number prepended,
					// e.g. uniqueid _abc becomes 1001_abc and photoname gets the same prefix.
					// Afterwards the row no longer starts with '_', so a later login does not
					// prefix it again unless the member number itself starts with '_'.
					sql.append(" where substr(uniqueid,1,1)='_' and uploadstatus<>2");
					dbHelper.excuteSql(sql.toString(), null);
					
					Log.d("BBBB","============end");
					
					Log.d("debug", "login:"+MemberInfo.memberID);
					jsonObj.put("result", true);
					jsonObj.put("sdDir", JauntwayTools.sdDir);
					
					//激活推送	
					JPushInterface.setAliasAndTags(context, MemberInfo.memberNo, null);
					JPushInterface.activityStarted(cordova.getActivity());
					// messagePush defaults to 1, so push stays on unless the stored value is 0;
					// the stored opt-out is re-applied on every login after push is activated.
					if(appConfig.getInt("messagePush", 1)==0){
						//如果配置为不接收消息，就停止推送
						JPushInterface.stopPush(cordova.getActivity());
					}
					
					result = new PluginResult(PluginResult.Status.OK,jsonObj);
				}else{
					jsonObj.put("result", false);
					result = new PluginResult(PluginResult.Status.ERROR, jsonObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR);
			} catch (Exception e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR);
			}
			
		}else if(action.equals("checkLogin")){
			//检查登录状态是否存在
			try {
				// A row must match both memberID and memberPwd for result true, and any exception,
				// including a missing key, gives a bare ERROR.
				dbHelper.open();
				JSONObject jsonMember = data.getJSONObject(0);
				String memberID = jsonMember.getString("memberID");
				String pwd=jsonMember.getString("memberPwd");
				String strsql="select * from T_MemberInfo"
				+" where memberID='{0}' and MemberPwd='{1}'";
				Cursor cur = dbHelper.excuteSelect(strsql, new String[]{memberID,pwd});
				boolean exists = cur!=null&&cur.moveToFirst();
				if(cur!=null){
					cur.close();
				}
				if(exists){//如果存在,说明登录状态存在
					jsonObj.put("result", true);
					result = new PluginResult(PluginResult.Status.OK,jsonObj);
				}else{
					//如果不存在，登录已经失效
					jsonObj.put("result", false);
					result = new PluginResult(PluginResult.Status.ERROR, jsonObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}else if(action.equals("saveAppConfig")){
			//保存app配置
			try {
				JSONObject jsonConfig = data.getJSONObject(0);
				SharedPreferences.Editor sharedata = appConfig.edit();
				// isNull is true for both a missing key and a JSON null, so settings left out of
				// the request keep their stored values.
				if(!jsonConfig.isNull("wifiUpload")){
					Log.d("debug", "设置wifiUpload");
					sharedata.putInt("wifiUpload", jsonConfig.getInt("wifiUpload"));
					// The static upload type is set immediately, in addition to the broadcast
					// below.
					DataService.uploadNetworkType = jsonConfig.getInt("wifiUpload");
					// 先保存：DataService收到广播时从设置里重新读取wifiUpload
					sharedata.commit();
					//广播消息
					Intent intent = new Intent();
					intent.setAction(DataService.uploadSetChange);
					context.sendBroadcast(intent);
				}
				if(!jsonConfig.isNull("roundRadius")){
					sharedata.putInt("roundRadius", jsonConfig.getInt("roundRadius"));
				}
				if(!jsonConfig.isNull("messagePush")){
					sharedata.putInt("messagePush", jsonConfig.getInt("messagePush"));
					// 1 resumes push and any other value stops it; the value is also stored so the
					// login branch re-applies it.
					if(jsonConfig.getInt("messagePush")==1){
						//允许接收推送消息
						JPushInterface.resumePush(cordova.getActivity());	
					}else{
						//终止推送
						JPushInterface.stopPush(cordova.getActivity());	
					}
				}
				// This commit writes roundRadius and messagePush; wifiUpload, if present, was
				// already committed above.
				sharedata.commit();
				Log.d("debug", "保存设置成功2323232！！");
				jsonObj.put("result", true);
				result = new PluginResult(PluginResult.Status.OK,jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
				// If a value is not an integer, the edits staged after the last commit are never
				// written, though a committed wifiUpload stays saved.
				result = new PluginResult(PluginResult.Status.ERROR, jsonObj);
			}
		}else if(action.equalsIgnoreCase("getAppConfig")){
			//读取app设置
			try {
				// Defaults for never-saved settings are wifiUpload 0, roundRadius 500 and
				// messagePush 1, the last matching the login branch; each read also resyncs
				// DataService.uploadNetworkType.
				jsonObj.put("wifiUpload", appConfig.getInt("wifiUpload", 0));
				Log.d("debug", "获取上传参数："+appConfig.getInt("wifiUpload", -1));
				DataService.uploadNetworkType = appConfig.getInt("wifiUpload", 0);
				jsonObj.put("roundRadius", appConfig.getInt("roundRadius", 500));
				jsonObj.put("messagePush", appConfig.getInt("messagePush", 1));
				jsonObj.put("sdDir", JauntwayTools.sdDir);
				Log.d("debug", ApkUpdateUtil.CURRENT_VERSION_NAME);
				jsonObj.put("versionName", ApkUpdateUtil.CURRENT_VERSION_NAME);
				jsonObj.put("versionCode", ApkUpdateUtil.CURRENT_VERSION_CODE);
				result = new PluginResult(PluginResult.Status.OK,jsonObj);
				Log.d("debug", "获取设置成功");
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR, jsonObj);
			}
		}
		else if("hasNewVersion".equalsIgnoreCase(action)){
			//检查是不是具有新版版的APP
			try {
				// The static version fields are read after getServerVer returns; hasNewVersion is
				// true only for a strictly greater code, e.g. 12 vs 11 is true and 11 vs 11 is
				// false.
				ApkUpdateUtil.getServerVer();
				jsonObj.put("hasNewVersion", ApkUpdateUtil.NEW_VERSION_CODE>ApkUpdateUtil.CURRENT_VERSION_CODE);
				jsonObj.put("isMustUpdate", ApkUpdateUtil.isMustUpdate);
				jsonObj.put("CurVersion", ApkUpdateUtil.CURRENT_VERSION_CODE);//当前客户端版本
				jsonObj.put("CurVersionName", ApkUpdateUtil.CURRENT_VERSION_NAME);//当前客户端版本名称
				jsonObj.put("NewVersion", ApkUpdateUtil.NEW_VERSION_CODE);//最新版本
				jsonObj.put("NewVersionName", ApkUpdateUtil.NEW_VERSION_NAME);//最新版本名称
				jsonObj.put("Msg", ApkUpdateUtil.NEW_VERSION_MSG);//版本描述
				result = new PluginResult(PluginResult.Status.OK,jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR,jsonObj);
			}
			
		}
		else if("updateVersion".equalsIgnoreCase(action)){
			//开始执行升级
			try {
				// Any exception from the update is turned into ERROR with an empty payload.
				ApkUpdateUtil.updateVersion();
				result = new PluginResult(PluginResult.Status.OK,jsonObj);
			} catch (Exception e) {
				result = new PluginResult(PluginResult.Status.ERROR,jsonObj);
			}
		}else if("loginout".equalsIgnoreCase(action)){
			//跟据js成功退出获取结束app
			cordova.getActivity().finish();
			// finish() alone would leave the process running; exiting here means no PluginResult
			// ever reaches the caller.
			System.exit(0);
		}else if("getPhoneInfo".equalsIgnoreCase(action)){
			//获取手机以及sd卡的容量
			try{
				jsonObj.put("MODEL", android.os.Build.MODEL); // 手机型号
				jsonObj.put("BRAND", android.os.Build.BRAND);// 手机品牌
				jsonObj
						.put(
								"RELEASE",
								android.os.Build.VERSION.RELEASE);

				 long blockSize;
				 long totalBlocks;
				 File path = Environment.getDataDirectory();
				 StatFs stat = new StatFs(path.getPath());
				 // Capacity is blockSize times the block count in long arithmetic, e.g. 4096 ×
				 // 1,000,000 = 4,096,000,000 bytes, then formatted as a readable size; this is
				 // total size, not free space.
				 blockSize = stat.getBlockSize();
				 totalBlocks = stat.getBlockCount();
				 jsonObj.put("PMEMORY", Formatter.formatFileSize(context, blockSize*totalBlocks));

				 //获取sd卡大小
				 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					 path = Environment.getExternalStorageDirectory();
					 StatFs stat2 = new StatFs(path.getPath());
					 blockSize = stat2.getBlockSize();
					 totalBlocks = stat2.getBlockCount();
					 jsonObj.put("SDMEMORY", Formatter.formatFileSize(context, blockSize*totalBlocks));
			     }else{
			    	 // With no mounted external storage, SDMEMORY holds fixed text rather than a
			    	 // size, so callers must accept a non-size string.
			    	 jsonObj.put("SDMEMORY", "无SD卡");
			     }
				 result = new PluginResult(PluginResult.Status.OK,jsonObj);
			}
			catch(JSONException exp){
				result = new PluginResult(PluginResult.Status.ERROR);
			}			
		}
		// Null when the action matched none of the branches.
		return result;
	}
}
