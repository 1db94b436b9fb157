/*
 * Wraps two Weibo API calls. Each public method fills a WeiboParameters with that call's fields,
 * then passes it to request. request adds the access token and hands the call to AsyncWeiboRunner.
 * The methods return nothing; the outcome reaches the given RequestListener.
 */
package com.melvavan.util;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.AsyncWeiboRunner;
import com.weibo.sdk.android.net.RequestListener;

/**
 * 新浪微博接口：发表带图片链接的微博，读取关注列表
 */
public class SinaWeiboAPI {
	private static final String API_SERVER = "https://api.weibo.com/2";
	private final Oauth2AccessToken accessToken;

	public SinaWeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** 发表一条带图片链接的微博 */
	public void upload(String status, String picUrl, String lat, String lon, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", status);
		params.add("url", picUrl);
		// Coordinates are passed as the caller's text, unchanged, and longitude goes under the key
		// "long".
		params.add("lat", lat);
		params.add("long", lon);
		request(API_SERVER + "/statuses/upload_url_text.json", params, "POST", listener);
	}

	/** 读取用户的关注列表 */
	public void friends(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.add("uid", String.valueOf(uid));
		params.add("count", String.valueOf(count));
		params.add("cursor", String.valueOf(cursor));
		// The flag is sent as "1" or "0" rather than as true or false.
		params.add("trim_status", trimStatus ? "1" : "0");
		request(API_SERVER + "/friendships/friends.json", params, "GET", listener);
	}

	private void request(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		// The token from the constructor is appended to every request, changing the caller's
		// params object in place.
		params.add("access_token", accessToken.getToken());
		AsyncWeiboRunner.request(url, params, httpMethod, listener);
	}
}
