// Stand-in for the Tencent Weibo SDK (a sign-in and sharing service): the answer of an API call.
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {
    void onResult(Object result);
}
