/*
 * Wraps Weibo SDK authorization, picture posting and fan-list queries so that execute can return
 * their asynchronous outcome directly. Each action registers the receiver for ACTION, starts the
 * SDK call and blocks in sleep(). The SDK callback sets resultFlag or resultJson and broadcasts
 * ACTION, the receiver posts message 0 to myHandler, and the handler's wakeUp releases the waiting
 * thread. The receiver is unregistered in each finally block. Because the release passes through
 * myHandler, execute must not block the thread that handler is bound to.
 */
package com.melvavan.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.phonegap.api.Plugin;
import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.net.URLDecoder;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 腾讯微博SDK封装
 * @ClassName: QQSDKPlugin 
 * 
 */
public class QQSDKPlugin extends Plugin {
	
	public static final String ACTION = "com.melvavan.plugin.QQSDKPlugin";
	Context mcontext = null;
	/**
	 * Static and shared by all instances; it holds the last fan-list payload, and an empty string
	 * means failure.
	 */
	private static String resultJson = "";
	/**
	 * Public and static, so code outside this class can set it too; it keeps its last value
	 * between calls, and both gotoAuth and publishWeibo derive their status from it.
	 */
	public static boolean resultFlag = true;
	private String requestFormat = "json";
	
	private String accessToken;
	private WeiboAPI weiboAPI;

	@Override
	public PluginResult execute(String action, JSONArray data,
			String callbackId) {
		PluginResult result = null;
		JSONObject jsonObj = new JSONObject();
		mcontext = cordova.getActivity();

		if (action.equalsIgnoreCase("gotoAuth")) {
			
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(ACTION);
	    	// Cleared before registering so that a stale wake-up cannot release this call's wait
	    	// early.
	    	woken = false;
	    	mcontext.registerReceiver(receiver, filter);
			
			// APP_KEY from the SDK config must parse as a long.
			long appid = Long.valueOf(Util.getConfig().getProperty(
					"APP_KEY"));
			String appSecret = Util.getConfig().getProperty("APP_KEY_SEC");

			auth(appid, appSecret);
			
			// Waits with no timeout until any ACTION broadcast arrives.
			sleep();
			
			try {
				// These values come from the shared persistence written in onAuthPassed, and NICK
				// is URL-decoded as UTF-8; a read error is only printed, so OK can still return
				// with fewer fields.
				jsonObj.put("TOKEN", Util.getSharePersistent(mcontext, "ACCESS_TOKEN"));
				jsonObj.put("OPENID", Util.getSharePersistent(mcontext, "OPEN_ID"));
				jsonObj.put("NICK", URLDecoder.decode(Util.getSharePersistent(mcontext, "NICK"), "UTF-8"));
				jsonObj.put("OPENKEY", Util.getSharePersistent(mcontext, "OPEN_KEY"));
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Status depends on resultFlag alone, not on whether the token fields were read.
				if (resultFlag) {
					result = new PluginResult(PluginResult.Status.OK, jsonObj);
				}else {
					result = new PluginResult(PluginResult.Status.ERROR);
				}
				cordova.getActivity().unregisterReceiver(receiver);
			}	
		}
		if(action.equalsIgnoreCase("publishWeibo")){
			
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(ACTION);
	    	woken = false;
	    	mcontext.registerReceiver(receiver, filter);
			
			// Any non-null ModelResult counts as success; both branches broadcast, so the waiting
			// thread is released either way.
			mCallBack = new HttpCallback() {
				@Override
				public void onResult(Object object) {
					ModelResult result = (ModelResult) object;

					if (result != null) {
						resultFlag = true;
						
						Intent intent = new Intent();
						intent.setAction(ACTION);
						mcontext.sendBroadcast(intent);
						
					} else {
						resultFlag = false;
						Intent intent = new Intent();
						intent.setAction(ACTION);
						mcontext.sendBroadcast(intent);
					}
				}
			};
			
			try {
				// A missing content, picUrl or token throws before the SDK call, so sleep is
				// skipped and ERROR returns at once.
				JSONObject jsonPrams = data.getJSONObject(0);
				String content = jsonPrams.getString("content");
				String picUrl = jsonPrams.getString("picUrl");
				accessToken = jsonPrams.getString("token");
				AccountModel account = new AccountModel(accessToken);
				weiboAPI = new WeiboAPI(account);
			
				weiboAPI.addPicUrl(mcontext, content, requestFormat, 0.0, 0.0,
						picUrl, 0, 0, mCallBack, null, 4);// 定义回调对象
				// 等待回调给出发表结果
				sleep();
				
			} catch (Exception e) {
				resultFlag = false;
			}
			finally{
				if (resultFlag) {
					result = new PluginResult(PluginResult.Status.OK, jsonObj);
				}else {
					result = new PluginResult(PluginResult.Status.ERROR);
				}
				cordova.getActivity().unregisterReceiver(receiver);
			}	
		}
		if (action.equalsIgnoreCase("friendIDolList")) {
			
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(ACTION);
	    	woken = false;
	    	mcontext.registerReceiver(receiver, filter);
			
			// Cleared first so a payload left from an earlier call cannot be returned as this
			// call's result.
			resultJson = "";
			try {
				
				mCallBack = new HttpCallback() {//获取回调对象
					@Override
					public void onResult(Object object) {
						ModelResult result = (ModelResult) object;

						// Success needs both a result and its object, whose toString becomes the
						// returned payload.
						if (result != null &&result.getObj() != null) {
							String data = result.getObj().toString();
							
							resultJson = data;
							
						} else {
							resultJson = "";
						}
						
						Intent intent = new Intent();
						intent.setAction(ACTION);
						mcontext.sendBroadcast(intent);
					}
				};
				
				JSONObject jsonPrams = data.getJSONObject(0);
				int reqnum = jsonPrams.getInt("reqnum");
				// A reqnum of 0 falls back to 30. Page is 1-based, so startindex =
				// reqnum*(page-1), e.g. reqnum 30 and page 3 give 60, and page 1 gives 0.
				if (reqnum == 0) {
					reqnum =30;
				}
				int startindex = reqnum*(jsonPrams.getInt("page")-1);
				accessToken = jsonPrams.getString("token");
				AccountModel account = new AccountModel(accessToken);
				FriendAPI friendAPI = new FriendAPI(account);
				
				friendAPI.friendFansList(mcontext, requestFormat, reqnum, startindex,
						1, 0, 0, mCallBack, null, 4);
				// 获取粉丝数据
				
				sleep();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				// An empty resultJson covers an exception, a null result and an empty payload
				// alike; OK carries the raw payload string rather than a JSONObject.
				if (resultJson.equals("")) {
					result = new PluginResult(PluginResult.Status.ERROR);
				}else {
					result = new PluginResult(PluginResult.Status.OK, resultJson);
				}
				cordova.getActivity().unregisterReceiver(receiver);
			}	
		}
		return result;
	}
	
	/**
	 * Registers the listener on the application context, then starts authorization with the
	 * activity context; the listener's outcome reaches execute only through resultFlag and the
	 * ACTION broadcast.
	 */
	private void auth(long appid,String appSecret) {

		final Context context = mcontext.getApplicationContext();

		/** 注册授权回调 **/
		AuthHelper.register(context, appid, appSecret,
				new OnAuthListener() {

					/** 如果手机没有安装腾讯微博客户端，将回调该方法 **/
					@Override
					public void onWeiBoNotInstalled() {
						// This branch and the version-mismatch one open Authorize with request
						// code 8 and send no broadcast themselves.
						Intent i = new Intent(mcontext, Authorize.class);
						cordova.getActivity().startActivityForResult(i, 8);

					}

					/** 如果腾讯微博客户端版本不匹配，将回调该方法 **/
					@Override
					public void onWeiboVersionMisMatch() {
						Intent i = new Intent(mcontext, Authorize.class);
						cordova.getActivity().startActivityForResult(i, 8);
					}

					/** 如果授权失败，将回调该方法 **/
					@Override
					public void onAuthFail(int result, String err) {
						resultFlag = false;
						Intent intent = new Intent();
						intent.setAction(ACTION);
						mcontext.sendBroadcast(intent);

					}

					/** 如果授权成功，将回调该方法 **/
					@Override
					public void onAuthPassed(String name, WeiboToken token) {
						resultFlag = true;
						Intent intent = new Intent();
						intent.setAction(ACTION);
						mcontext.sendBroadcast(intent);
						
						// The token, expiry, open ID, an empty refresh token, the name (stored
						// under both NAME and NICK), the app key and the time in seconds (millis /
						// 1000) are persisted for execute to read after waking.
						Util.saveSharePersistent(context, "ACCESS_TOKEN",
								token.accessToken);
						Util.saveSharePersistent(context, "EXPIRES_IN",
								String.valueOf(token.expiresIn));
						Util.saveSharePersistent(context, "OPEN_ID",
								token.openID);
						Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
						Util.saveSharePersistent(context, "NAME", name);
						Util.saveSharePersistent(context, "NICK", name);
						Util.saveSharePersistent(context, "CLIENT_ID", Util
								.getConfig().getProperty("APP_KEY"));
						Util.saveSharePersistent(context, "AUTHORIZETIME",
								String.valueOf(System.currentTimeMillis() / 1000l));

					}
				});

		/** 发起授权 **/
		AuthHelper.auth(mcontext, "");
	}
	
	private HttpCallback mCallBack;
	
	/**
	 * Monitor that guards woken for sleep and wakeUp.
	 */
	private Object synObj = new Object();
	// wakeUp在synObj下置位，先到的唤醒不会丢失
	private boolean woken = false;
	
	private void sleep() {

		try {
			// 挂起当前线程
			synchronized (synObj) {
			// Looping on woken means a spurious wake-up does not release the wait, and resetting
			// it afterwards consumes the signal for the next call.
			while (!woken) {
				synObj.wait();
			}
			woken = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the flag before notify under the same lock; notify releases one waiter, which suffices
	 * because each call waits once.
	 */
	private void wakeUp() {
		// 唤醒当前线程
		synchronized (synObj) {
			woken = true;
			synObj.notify();
		}
	}
	
	/**
	 * 接收本插件回调发出的广播，唤醒等待的线程
	 *
	 */
    QQSDKPluginReceiver receiver = new QQSDKPluginReceiver();
    private class QQSDKPluginReceiver extends BroadcastReceiver{
    	
		@Override
     	public void onReceive(Context context, Intent intent) {
     		try {
     			String action = intent.getAction();
     			// Any ACTION broadcast counts regardless of its extras; the catch path also posts
     			// 0, so the waiter is released even on error.
     			if(ACTION.equals(action)){
     				Log.d("debug", "JpegToolPlugin接到定位广播");
     				myHandler.sendEmptyMessage(0);
     			}
     		} catch (Exception ex) {    
     			myHandler.sendEmptyMessage(0);
     			Log.d("debug", "接到广播数据出错");
     			Log.d("debug", ex.getMessage());
     		}
    	}
    }
    
    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the plugin, and
     * wakeUp is called there.
     */
    Handler myHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
    			wakeUp();
    			break;
    		default:
    			super.handleMessage(msg);
    		}
    	}
    };
	
}
