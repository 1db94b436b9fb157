// Stand-in for the Tencent Weibo SDK's client sign-in (a sign-in service, not rebuilt): when the
// user approves (stubs.User), the client passes the sign-in with a new token; otherwise the client
// is not installed and the app falls back to the web sign-in screen (Authorize).
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

import stubs.User;

public class AuthHelper {
    private static OnAuthListener listener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
        listener = authListener;
    }

    public static void auth(Context context, String extra) {
        if (User.approves) {
            WeiboToken token = new WeiboToken();
            token.accessToken = User.issueToken();
            token.expiresIn = 604800;
            token.openID = token.accessToken.substring(0, 16);
            listener.onAuthPassed("weibo-user", token);
        } else {
            listener.onWeiBoNotInstalled();
        }
    }
}
