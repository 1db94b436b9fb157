// Stand-in for the Sina Weibo SDK's client sign-in (a sign-in service, not rebuilt): authorize()
// opens the Weibo client's sign-in screen for result 32973; when it returns RESULT_OK and the user
// approved (stubs.User), authorizeCallBack passes a new token to the listener, otherwise the
// sign-in is cancelled.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import stubs.User;

public class SsoHandler {
    public static final int REQUEST_CODE = 32973;

    private final Activity activity;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, Weibo weibo) {
        this.activity = activity;
    }

    public void authorize(WeiboAuthListener authListener) {
        listener = authListener;
        activity.startActivityForResult(new Intent("com.weibo.sdk.android.sso.AUTHORIZE"), REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && User.approves) {
            String token = User.issueToken();
            Bundle values = new Bundle();
            values.putString("access_token", token);
            values.putString("expires_in", "604800");
            values.putString("uid", String.valueOf(Math.abs(token.hashCode())));
            values.putString("userName", "weibo-user");
            listener.onComplete(values);
        } else {
            listener.onCancel();
        }
    }
}
