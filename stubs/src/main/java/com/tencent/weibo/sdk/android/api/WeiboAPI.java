// Stand-in for the Tencent Weibo SDK's API (a sharing service, not rebuilt): a post from a signed-in
// account (stubs.User) is kept in posts and answered with a ModelResult, any other with null; the
// answer comes on the main looper a moment later, as the SDK's network answers did.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.User;

public class WeiboAPI {
    public static final List<JSONObject> posts = new ArrayList<JSONObject>();

    final AccountModel account;

    public WeiboAPI(AccountModel account) {
        this.account = account;
    }

    public void addPicUrl(Context context, String content, String format, double longitude, double latitude,
            String picUrl, int syncFlag, int compatibleFlag, HttpCallback callback, Class<?> resultType,
            int requestType) throws JSONException {
        ModelResult result = null;
        if (User.signedIn(account.getAccessToken())) {
            // Format, coordinates and the sync flags are ignored in this stub, while Tencent's API
            // sends them with the post.
            JSONObject post = new JSONObject().put("content", content).put("pic_url", picUrl)
                    .put("id", posts.size() + 1);
            posts.add(post);
            result = new ModelResult(new JSONObject().put("ret", 0).put("data", post));
        }
        answer(callback, result);
    }

    static void answer(final HttpCallback callback, final ModelResult result) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        }, 300);
    }
}
