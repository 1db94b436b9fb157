// Stand-in for the Sina Weibo SDK: the app's registration.
package com.weibo.sdk.android;

public class Weibo {
    private static Weibo instance;
    final String appKey;
    final String redirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null) {
            instance = new Weibo(appKey, redirectUrl);
        }
        return instance;
    }
}
