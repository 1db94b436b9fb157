// Stand-in for the Tencent Weibo SDK's client sign-in (a sign-in service, not rebuilt): when the
// user approves (stubs.User), the client passes the sign-in with a new token; otherwise the client
// is not installed and the app falls back to the web sign-in screen (Authorize). The answer comes
// on the main looper a moment after auth() returns, as the client's did.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.User;

public class AuthHelper {
    private static OnAuthListener listener;

    public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
        listener = authListener;
    }

    public static void auth(Context context, String extra) {
        final OnAuthListener answer = listener;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (User.approves) {
                    WeiboToken token = new WeiboToken();
                    token.accessToken = User.issueToken();
                    token.expiresIn = 604800;
                    token.openID = token.accessToken.substring(0, 16);
                    answer.onAuthPassed("weibo-user", token);
                } else {
                    answer.onWeiBoNotInstalled();
                }
            }
        }, 300);
    }
}
