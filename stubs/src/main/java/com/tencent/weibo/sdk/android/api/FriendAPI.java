// Stand-in for the Tencent Weibo SDK's friend API: a signed-in account has no fans here, so its
// list is empty; an account that is not signed in gets null.
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.User;

public class FriendAPI extends WeiboAPI {

    public FriendAPI(AccountModel account) {
        super(account);
    }

    public void friendFansList(Context context, String format, int reqnum, int startIndex, int mode,
            int install, int sex, HttpCallback callback, Class<?> resultType, int requestType)
            throws JSONException {
        ModelResult result = null;
        if (User.signedIn(account.getAccessToken())) {
            // The format, mode, install and sex arguments are ignored here, while Tencent's API
            // sends them as filters.
            JSONObject data = new JSONObject().put("info", new JSONArray()).put("startindex", startIndex)
                    .put("reqnum", reqnum);
            result = new ModelResult(new JSONObject().put("ret", 0).put("data", data));
        }
        answer(callback, result);
    }
}
