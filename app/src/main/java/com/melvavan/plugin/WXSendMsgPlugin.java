/*
 * Shares a link to a travel page through the IWXAPI, either to a chat or to the timeline. execute
 * builds the page URL, title and picture URL from the first element of data. It fetches the
 * picture with getSmallBitmap, scales it into a 150 by 150 thumbnail and sends a request tagged by
 * buildTransaction. A failed thumbnail does not stop the send; that failure is only rethrown when
 * sending also fails.
 */
package com.melvavan.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.phonegap.api.Plugin;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class WXSendMsgPlugin extends Plugin {
	public static final String weixinApp_Id = "YOUR_WEIXIN_APP_ID";
	private static final int THUMB_SIZE = 150;
	private IWXAPI api;

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		// The API object is created and registered with the app id again on every call.
		api = WXAPIFactory.createWXAPI(cordova.getActivity().getBaseContext(), weixinApp_Id, true);
		api.registerApp(weixinApp_Id);
		PluginResult result = null;
		try {
			JSONObject jsonPrams = data.getJSONObject(0);
			String url = jsonPrams.getString("picUrl");
			String youjiId = jsonPrams.getString("youjiId");
			String youjiName = jsonPrams.getString("youjiName");
			String type = jsonPrams.getString("flag");
			String desc = jsonPrams.getString("desc");
			String domain =jsonPrams.getString("domain");
			// An empty domain falls back to the default site; the URLs below are built from it, so
			// a domain d/ with youjiId 12 gives d/youji.html?wx=12.
			if(domain==null || domain.equals("")){
				domain ="http://travel-app.example/";
			}
	        String webUrl = domain +"youji.html?wx="+youjiId;
	        String title ="游记 : "+youjiName;
			// The two recommendation types replace the page, title and picture, so youjiId,
			// youjiName and picUrl are not used for them.
			if(type!=null && (type.equals("allFriends") || type.equals("allFriendsQ"))){
				webUrl = domain +"webproject/home.jsp?pt=wx";
				title ="老马识途APP推荐";
				url = domain+"images/ic_house.png";
			}
			// A picture given as a relative path is swapped for the house icon; an empty one is
			// kept, so the thumbnail step then fails and that failure is recorded.
			if(url!=null && !url.equals("") &&  !url.startsWith("http")){
				url = domain+"images/ic_house.png";
			}
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = webUrl;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        // 缩略图失败时仍然发送，发送也失败时再抛出该错误
	        Throwable thumbError = null;
	        try{
		        Bitmap bmp =getSmallBitmap(url);
		        // getSmallBitmap returns null on failure, which makes scaling fail and lands in
		        // the catch below.
		        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		        // A 150x150 source is returned as it is, and is still needed for the thumbnail.
		        if(thumbBmp != bmp) bmp.recycle();
	            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	        }catch(Throwable ex){
	        	thumbError = ex;
	        }

	        msg.title = title;
	        msg.description = desc;
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The transaction id is "img" followed by the current time in milliseconds.
	        req.transaction =  buildTransaction("img");
	        req.message = msg;
	        // Here the type is compared ignoring case: "all" and "allFriendsQ" go to the timeline,
	        // so "allFriends" shares the recommendation page to a chat while "allFriendsQ" posts
	        // it to the timeline.
	        if(type!=null&&(type.equalsIgnoreCase("all")||type.equalsIgnoreCase("allFriendsQ"))){
	        	req.scene =  SendMessageToWX.Req.WXSceneTimeline;
	        }else{
	        	req.scene =  SendMessageToWX.Req.WXSceneSession;
	        }
	        // If sending fails, a thumbnail error is thrown; without one the result is ERROR.
	        boolean flag =api.sendReq(req);
	        // An Error from the thumbnail step escapes execute, while an Exception is caught below
	        // and becomes ERROR.
	        if(flag)
	            result = new PluginResult(PluginResult.Status.OK, "");
	        else if(thumbError instanceof Error)
	            throw (Error) thumbError;
	        else if(thumbError != null)
	            throw (Exception) thumbError;
	        else
	            result = new PluginResult(PluginResult.Status.ERROR, "");
		} catch (Exception e) {
			e.printStackTrace();
			result = new PluginResult(PluginResult.Status.ERROR, "");
		}

		return result;
	}
	/**
	 * Opens filePath as a URL and decodes the stream into a bitmap at its full size; the exception
	 * is printed and not rethrown, so the method returns null when the URL cannot be opened or
	 * read.
	 */
	public Bitmap getSmallBitmap(String filePath) {

        Bitmap bmp=null;
        
        InputStream is = null;  
        BufferedInputStream bis = null;  
        
        ByteArrayOutputStream baos = null;
        try {     
           URL imgURL = new URL(filePath);  
           URLConnection conn = imgURL.openConnection();  
           conn.connect();          
           is = conn.getInputStream();
           bis = new BufferedInputStream(is);
		   bmp = BitmapFactory.decodeStream(bis);                  
		   
		   // 在内存中创建图像数据  
		   baos = new ByteArrayOutputStream();
		   // Compresses into baos at JPEG quality 30; if decodeStream gave null, this line throws
		   // and the method still returns null.
		   bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }finally{
		   try {  
			   if (bis != null) bis.close();
			   if (is != null) is.close();
			   if (baos != null) baos.close();
		   } catch (IOException e) {  
				e.printStackTrace();  
		   }
		}
       
        return bmp;
	}


	private String buildTransaction(final String type) {
	 // A null type gives only the millisecond count.
	 return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
}
