// Stand-in for the Sina Weibo SDK: the app's registration.
package com.weibo.sdk.android;

public class Weibo {
    private static final Weibo instance = new Weibo();

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return instance;
    }
}
