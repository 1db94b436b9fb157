/*
 * Opens the messaging app with an SMS body built from the first JSON argument's content and url,
 * using fixed defaults when either is empty; the action name is ignored.
 */
package com.melvavan.plugin;

import android.content.Intent;

import com.phonegap.api.Plugin;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信分享
 *
 */
public class SMSPlugin extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result = null;
		String message;
		String url;
		try {
			JSONObject jsonPrams = data.getJSONObject(0);
			// getString throws on a missing key, which yields ERROR without opening anything.
			message = jsonPrams.getString("content");
			url = jsonPrams.getString("url");
			
			if(message == null || message.equals("")){
				message = "亲，推荐一款旅游APP，用了感觉很棒，可以分享旅途游记而且图片可以带路，赶快下载体验下吧！";
			}
			if(url == null || url.equals("")){
				url = "\thttp://app.travelshare.example/webproject/home.jsp";
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			
			// The message and the url are joined with no separator; the default url begins with a
			// tab, which keeps it apart from the text.
			sendIntent.putExtra("sms_body", message 
					+ url);
			
			sendIntent.setType("vnd.android-dir/mms-sms");
			
			// OK only means the intent was handed to startActivity; sending is left to the user in
			// the messaging app.
			result = new PluginResult(PluginResult.Status.OK);
			
			cordova.getActivity().startActivity(sendIntent);
						
		} catch (JSONException e) {
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR);
		}
	
		return result;
	}

}
