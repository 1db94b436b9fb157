/*
 * Serves destination lookups to the web layer from the local t_destinationinfo table. execute
 * opens the shared DatabaseHelper and runs the one select that the action picks. It copies each
 * row's name, code and center coordinates into a JSON object and returns them as the array under
 * "data" with status OK. "getHot" filters on DestFlag, while "getAll" prefix-matches
 * DestEnglishShort against the "sname" it is given; any exception gives a bare ERROR result.
 */
package com.melvavan.plugin;

import android.content.Context;
import android.database.Cursor;

import com.phonegap.api.Plugin;
import com.galdeno.DatabaseHelper;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取目的地信息
 *
 */
public class SearchDestPlugin extends Plugin {
		/**
		 * Refreshed from the activity on every execute call, before the helper is fetched with it.
		 */
		Context context = null;
        @Override
        public PluginResult execute(String action, JSONArray data,
                        String callbackId) {
        	 context=this.cordova.getActivity().getBaseContext();
        	 PluginResult result = null;
            	DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            	try{ 	
            		dbHelper.open();		
            		Cursor cursor=null;
            		// Actions are compared ignoring case, so "GETHOT" also matches this branch.
            		if ("getHot".equalsIgnoreCase(action)) {
            			JSONObject jsonObj = new JSONObject();
            			JSONArray jsonArray = new JSONArray();
            		    String strsql="select DestName,DestCode,DestCenterLng,DestCenterLat from t_destinationinfo where  DestFlag = 2 or DestFlag = 5";
            		    cursor=dbHelper.excuteSelect(strsql, null);
            		    // A null cursor leaves the array empty, so the caller still gets OK with
            		    // {"data":[]}.
            		    if(cursor==null){
            				
            		    }else{
            		    	// On an empty cursor moveToFirst fails and isAfterLast is already
            		    	// true, so the loop body never runs.
            		    	cursor.moveToFirst();
            		        while (cursor.isAfterLast() == false) {
            		        	 JSONObject temp = new JSONObject();
            		        	 temp.put("DestName", cursor.getString(cursor.getColumnIndex("DestName")));
            		        	 // DestCode is read as an int and the center coordinates as
            		        	 // doubles, so the JSON keeps numeric types rather than strings.
            		        	 temp.put("DestCode", cursor.getInt(cursor.getColumnIndex("DestCode")));
            		        	 temp.put("DestCenterLng", cursor.getDouble(cursor.getColumnIndex("DestCenterLng")));
            		                 temp.put("DestCenterLat", cursor.getDouble(cursor.getColumnIndex("DestCenterLat")));
            		                 jsonArray.put(temp);
            		        	 cursor.moveToNext();			
            		        }
            		    }             	    
            		    if (cursor != null && !cursor.isClosed()){
            		    	cursor.close();
            		    }
            		    jsonObj.put("data", jsonArray);
            		    result = new PluginResult(PluginResult.Status.OK, jsonObj);
            		}
            		if ("getAll".equalsIgnoreCase(action)) {
            			 // Only the first element of data is read; a missing "sname" key throws
            			 // and ends in the ERROR result below.
            			 String sname = data.getJSONObject(0).getString("sname");        			
            			 JSONObject jsonObj = new JSONObject();
             			 JSONArray jsonArray = new JSONArray();           
            		     // 转义单引号，防止SQL注入
            		     String strsql="select DestName,DestCode,DestCenterLng,DestCenterLat from t_destinationinfo where  DestEnglishShort like '"+sname.replace("'", "''")+"%'";
			  		     cursor=dbHelper.excuteSelect(strsql, null);
			  		     if(cursor==null){
			  		    	 
			  		     }
			  		     else{
			  		    	 cursor.moveToFirst();
			  		         while (cursor.isAfterLast() == false) {
			  		        	 JSONObject temp = new JSONObject();
			  		                 //iterate
			  		        	 temp.put("DestName", cursor.getString(cursor.getColumnIndex("DestName")));
			  		        	 temp.put("DestCode", cursor.getInt(cursor.getColumnIndex("DestCode")));
			  		        	 temp.put("DestCenterLng", cursor.getDouble(cursor.getColumnIndex("DestCenterLng")));
			  		                 temp.put("DestCenterLat", cursor.getDouble(cursor.getColumnIndex("DestCenterLat")));
			  		                 jsonArray.put(temp);
			  		                 cursor.moveToNext();			
			  		             }
			  		     }		     
			  		     if (cursor != null && !cursor.isClosed()){
			  		    	 cursor.close();
					     }
		   		         jsonObj.put("data", jsonArray);
			             result = new PluginResult(PluginResult.Status.OK,jsonObj);
			             System.out.println(result.toString());	
            		  }
            	  }
            	  catch(Exception ex){ 
            			// Any failure, including a JSON error, is reduced to a bare ERROR status
            			// with no message.
            			ex.printStackTrace();
            			result = new PluginResult(PluginResult.Status.ERROR);
            	  }
                // Stays null when the action is neither getHot nor getAll.
                return result;
        }	
}
