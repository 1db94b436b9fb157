/*
 * Runs Weibo authorization, posting and friend-list requests for the web layer by turning the
 * SDK's asynchronous callbacks into a blocking call. Each action resets woken, registers receiver
 * for ACTION, starts the SDK request with a listener and then blocks in sleep. The listener stores
 * its outcome in resultFlag, and in shared preferences or friendsJson, and then broadcasts ACTION.
 * The receiver posts message 0 to myHandler, whose wakeUp releases the waiting thread; that thread
 * builds the PluginResult and unregisters the receiver. The static fields carry each outcome
 * across threads, so they hold only the latest request's values.
 */
package com.melvavan.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.phonegap.api.Plugin;
import com.melvavan.util.SinaWeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SinaSDKPlugin extends Plugin {
	/**
	 * Used both as the broadcast each listener sends and as the only action in the receiver's
	 * filter, which ties a callback back to the waiting call.
	 */
	public static final String ACTION = "com.melvavan.plugin.SinaSDKPlugin";
	public static final String APP_KEY ="YOUR_SINA_APP_KEY";
	//授权回跳地址,与sina SDK一致
	public static final String USER_REDIRECT_URL ="http://travel-app.example/callback.jsp";
	public static final String SCOPE ="email,direct_messages_read,direct_messages_write,"+
	        "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"+
	        "follow_app_official_microblog";
	public Weibo mWeibo;
	/**
	 * Set from the current activity on each execute; the listeners use it for toasts and
	 * broadcasts, so they depend on an execute call having run first.
	 */
	Context mcontext = null;
	/**
	 * This is the monitor shared by sleep and wakeUp. Both must lock this same object.
	 */
	private Object synObj=new Object();
	/** Set by wakeUp under synObj, so a wake-up that comes before the wait is not lost. */
	private boolean woken = false;
	/** The friend list that FriendsRequestListener received. */
	private String friendsJson = "";
	/**
	 * A single instance, registered at the start of each action and unregistered at its end.
	 */
	SinaSDKPluginReceiver receiver = new SinaSDKPluginReceiver();
	/** 此Handler负责接收广播线程的消息*/
	Handler myHandler = new Handler() {  
        // 重写消息处理函数  
		@Override
        public void handleMessage(Message msg) {  
            // Message 0 comes only from the receiver; a Handler built with no Looper argument runs
            // this on the looper of the thread that created the plugin.
            switch (msg.what) {  
            // 判断发送的消息  
            case 0:
            	 wakeUp();
               	break;    
            default:  
                super.handleMessage(msg);  
            }  
        }  
        	  
    };
	
	public static SsoHandler mSsoHandler;
	
	  /**
	   * Replaced by each authorization or token-based request; because it is static, all instances
	   * share the latest token.
	   */
	  public static Oauth2AccessToken accessToken;
	  /**
	   * Static outcome flag written by whichever listener fires and read by execute after sleep
	   * returns; it starts true and is not reset before a request.
	   */
	  public static boolean resultFlag = true;

  
	/**
	 * Each of its callbacks records an outcome in resultFlag and sends the ACTION broadcast, so
	 * every way authorization can end releases the waiting gotoAuth.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		    @Override
		    public void onComplete(Bundle values) {
		    	//取authorization code表示成功
		        String code = values.getString("code"); 
		        // When a code is present the listener shows a toast and saves no token, so the
		        // waiting gotoAuth is woken with no token to return.
		        if (code != null) {
		            Toast.makeText(mcontext, "认证code成功", Toast.LENGTH_SHORT).show();
		            Intent intent = new Intent();
		            intent.setAction(ACTION);
		            mcontext.sendBroadcast(intent);
		            resultFlag=false;
		        } else {
		        	//网页授权成功并返回用户授权的数据时后为TOKEN
		            String token = values.getString("access_token");
		            String uid = values.getString("uid");
		            String userName = values.getString("userName");
		            String expires_in = values.getString("expires_in");
		            // expires_in is passed on as the string the SDK returned.
		            accessToken = new Oauth2AccessToken(token, expires_in);
		            // Saved to shared preferences because gotoAuth reads the token, uid and name
		            // back from there after it wakes, not from this listener.
		            Util.saveSharePersistent(mcontext, "SINA_ACCESS_TOKEN", token);
		            Util.saveSharePersistent(mcontext, "SINA_UID", uid);
		            Util.saveSharePersistent(mcontext, "SINA_USERNAME", userName);
		            //用广播通知调用者，操作已经完成
		            Intent intent = new Intent();  
					intent.setAction(ACTION);  						 
					mcontext.sendBroadcast(intent);  
					resultFlag=true;  
		        }
		    }

		    @Override
		    public void onError(WeiboDialogError e) {
		        // The error, cancel and exception callbacks differ only in their toast text; each
		        // ends as an ERROR result.
		        Toast.makeText(mcontext,
		                "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		         //用广播通知调用者，操作已经完成
		        Intent intent = new Intent();  
				intent.setAction(ACTION);  						 
				mcontext.sendBroadcast(intent);  
				resultFlag=false;  
		    }

		    @Override
		    public void onCancel() {
		        Toast.makeText(mcontext, "Auth cancel",
		                Toast.LENGTH_LONG).show();
		         //用广播通知调用者，操作已经完成
		        Intent intent = new Intent();  
				intent.setAction(ACTION);  						 
				mcontext.sendBroadcast(intent);  
				resultFlag=false;  
		    }

		    @Override
		    public void onWeiboException(WeiboException e) {
		        Toast.makeText(mcontext, "Auth exception : " + e.getMessage(),
		                Toast.LENGTH_LONG).show();
		         //用广播通知调用者，操作已经完成
		        Intent intent = new Intent();  
				intent.setAction(ACTION);  						 
				mcontext.sendBroadcast(intent);  
				resultFlag=false;  
		    }
		}
	
    @Override
    public PluginResult execute(String action, JSONArray data,
            String callbackId) {
    	PluginResult result = null;
    	JSONObject jsonObj = new JSONObject();
    	//获取Context
    	mcontext= this.cordova.getActivity();
    	if (action.equalsIgnoreCase("gotoAuth")){
    		//为广播接收器创建IntentFilter  
    		IntentFilter filter = new IntentFilter();
    		//添加要接收的广播消息
    		filter.addAction(ACTION);
    		/*注册广播 系统将根据filter将接收到的广播自动分发给receiver接收器.*/ 
    		woken = false;
    		// Registered before authorize starts, so a broadcast sent as soon as the flow ends is
    		// still received.
    		mcontext.registerReceiver(receiver, filter);
 
			try {												
				// 获取微博实例
				mWeibo=  Weibo.getInstance(APP_KEY, USER_REDIRECT_URL);
				mSsoHandler = new SsoHandler(cordova.getActivity(), mWeibo);
		    	mSsoHandler.authorize(new AuthDialogListener());
		    	// Blocks this thread until a listener's broadcast has gone through the receiver
		    	// and handler to wakeUp.
		    	this.sleep();
		    	//获取access_token等参数
	    		String TOKEN =  Util.getSharePersistent(mcontext, "SINA_ACCESS_TOKEN");
	    		String UID = Util.getSharePersistent(mcontext, "SINA_UID");
	    		// The stored name is URL-decoded as UTF-8, so a stored a%20b or a+b comes back as
	    		// a b.
	    		String NAME = URLDecoder.decode(Util.getSharePersistent(mcontext, "SINA_USERNAME"),"UTF-8");
				jsonObj.put("TOKEN", TOKEN);
				jsonObj.put("UID", UID);
				jsonObj.put("NAME", NAME);
			} catch (Exception e) {
				// Any exception here, such as a failed decode, forces ERROR even if authorization
				// had succeeded.
				resultFlag= false;
			}finally{
				if (resultFlag){
				    result = new PluginResult(PluginResult.Status.OK,jsonObj);
				}else{
					result = new PluginResult(PluginResult.Status.ERROR);
				}
			}
    		// Every exception is caught above, so this unregister is reached once the result is
    		// built.
    		mcontext.unregisterReceiver(receiver); 
    	}
    	if (action.equalsIgnoreCase("publishWeibo")){
    		    		//为广播接收器创建IntentFilter  
    		IntentFilter filter = new IntentFilter();
    		//添加要接收的广播消息
    		filter.addAction(ACTION);
    		/*注册广播 系统将根据filter将接收到的广播自动分发给receiver接收器.*/ 
    		woken = false;
    		mcontext.registerReceiver(receiver, filter);
    		try {
    			
				// Reads content and token from the first element of data; a missing key throws and
				// gives ERROR.
				JSONObject jsonPrams = data.getJSONObject(0);
                String content = jsonPrams.getString("content");
                String token = jsonPrams.getString("token");
                String picUrl="http://travel-app.example/images/logo.png";

				// Built from the token alone, with no expiry value.
				accessToken = new Oauth2AccessToken(token);
                
                SinaWeiboAPI api = new SinaWeiboAPI(accessToken);
                //发表带图片的微博
                api.upload(content, picUrl, "0.0", "0.0", new MyRequestListener());
                this.sleep();
				// resultFlag here was set by MyRequestListener before it sent its broadcast.
				if (resultFlag){
		    		    result = new PluginResult(PluginResult.Status.OK);
		    		}else{
		    		    result = new PluginResult(PluginResult.Status.ERROR);
		    		}		    		
    			} catch (Exception e1) {
    				result = new PluginResult(PluginResult.Status.ERROR);
    				e1.printStackTrace();
    			} finally {
    				// In finally, so the receiver is removed even when reading the parameters
    				// fails.
    				mcontext.unregisterReceiver(receiver); 
    			}
    		}
    	if (action.equalsIgnoreCase("friendIDolList")){
			//为广播接收器创建IntentFilter  
			IntentFilter filter = new IntentFilter();
			//添加要接收的广播消息
			filter.addAction(ACTION);
			/*注册广播 系统将根据filter将接收到的广播自动分发给receiver接收器.*/ 
			woken = false;
			mcontext.registerReceiver(receiver, filter);
			try {
                JSONObject jsonPrams = data.getJSONObject(0);
                String token = jsonPrams.getString("token");				
                long uid = jsonPrams.getLong("uid");				
                accessToken = new Oauth2AccessToken(token);
                SinaWeiboAPI api = new SinaWeiboAPI(accessToken);
                // The response text is passed back with OK.
                friendsJson = "";
                // friendsJson was cleared just above, so only this call's response can be
                // returned.
                api.friends(uid,50,0,false,new FriendsRequestListener());
                this.sleep();
				if (resultFlag){
	    		    // OK carries the response text exactly as the listener received it, without
	    		    // parsing it.
	    		    result = new PluginResult(PluginResult.Status.OK, friendsJson);
	    		}else{
	    		    result = new PluginResult(PluginResult.Status.ERROR);
	    		}		    		
			} catch (Exception e) {
				result = new PluginResult(PluginResult.Status.ERROR);
			} finally {
			    mcontext.unregisterReceiver(receiver); 
			}
		}		
        // Null when the action matches none of the three names.
        return result;
    }
    
    /**
     * Waits on synObj until wakeUp has run. An interrupt is printed and the method returns.
     */
    private void sleep(){
        try {
            synchronized(synObj){
                // Looping on woken both ignores spurious wake-ups and returns at once when wakeUp
                // already ran before this wait.
                while(!woken){
                    synObj.wait();
                }
                // Cleared so the next sleep waits for a new wakeUp.
                woken = false;
            }   
        } catch (InterruptedException e) {
            // After an interrupt the caller goes on and reads resultFlag as it stands at that
            // moment.
            e.printStackTrace();
        }
    }
    //广播消息唤醒等待的线程
    private void wakeUp(){
        synchronized(synObj){
            woken = true;
            // notify wakes a single thread waiting on synObj.
            synObj.notify();
        }
    }
    //发表微博的请求监听器
    class MyRequestListener implements RequestListener {

		@Override
		public void onComplete(String arg0) {
			// The flag is set before the broadcast so the thread that the broadcast wakes reads
			// this outcome.
			resultFlag=true;
			 //用广播通知调用者，操作已经完成
	        Intent intent = new Intent();  
			intent.setAction(ACTION);  						 
			mcontext.sendBroadcast(intent);  	
			
		}

		@Override
		public void onError(WeiboException arg0) {
			resultFlag=false;
			 //用广播通知调用者，操作已经完成
	        Intent intent = new Intent();  
			intent.setAction(ACTION);  						 
			mcontext.sendBroadcast(intent);  	

			
		}

		@Override
		public void onIOException(IOException arg0) {
			resultFlag=false;
			 //用广播通知调用者，操作已经完成
	        Intent intent = new Intent();  
			intent.setAction(ACTION);  						 
			mcontext.sendBroadcast(intent);  	
		}

    	
    	
    }
    class FriendsRequestListener implements RequestListener {

		@Override
		public void onComplete(final String response) {
			resultFlag=true;
			// Stored before the broadcast, so friendIDolList finds the response once sleep
			// returns.
			friendsJson=response;
            //用广播通知调用者，操作已经完成
            Intent intent = new Intent();  
    		intent.setAction(ACTION);  						 
    		mcontext.sendBroadcast(intent);  		
    		resultFlag=true;
 		}
		@Override
		public void onError(WeiboException arg0) {
			resultFlag=false;
			 //用广播通知调用者，操作已经完成
	        Intent intent = new Intent();  
			intent.setAction(ACTION);  						 
			mcontext.sendBroadcast(intent);  	

			
		}
		@Override
		public void onIOException(IOException arg0) {
			resultFlag=false;
			 //用广播通知调用者，操作已经完成
	        Intent intent = new Intent();  
			intent.setAction(ACTION);  						 
			mcontext.sendBroadcast(intent);  	
		}

    }
    
	//广播接收器
	 private class SinaSDKPluginReceiver extends BroadcastReceiver{  
         public void onReceive(Context context, Intent intent) {  
            try{
            	 String action = intent.getAction(); 
                 // Only ACTION is in the filter, but the action is checked again before anyone is
                 // woken.
                 if(ACTION.equals(action))  
                 {    
                        Log.d("debug", "JpegToolPlugin接到定位广播"); 
                        // Posting to the handler rather than calling wakeUp here moves the wake-up
                        // onto the handler's thread.
                        myHandler.sendEmptyMessage(0);
                 }
            }catch(Exception ex){
                	 // A failure while reading the intent still posts the wake-up, so the waiting
                	 // request is not left blocked.
                	 myHandler.sendEmptyMessage(0);
            	     Log.d("debug", "接到广播数据出错");
            	     Log.d("debug", ex.getMessage());
            }
          }
	 } 
}
