// Stand-in for the Sina Weibo SDK's API runner (a sharing service, not rebuilt): a call whose
// access_token comes from an approved sign-in (stubs.User) succeeds: a post is kept in posts and
// echoed, the friend list of this stand-in is empty; any other call gets a WeiboException. The
// answer comes on a worker thread a moment later, as the SDK's network answers did.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.WeiboParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.User;

public class AsyncWeiboRunner {
    public static final List<JSONObject> posts = new ArrayList<JSONObject>();

    public static void request(final String url, final WeiboParameters params, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (!User.signedIn(params.getValue("access_token"))) {
                    listener.onError(new WeiboException("21332 invalid_access_token"));
                    return;
                }
                try {
                    JSONObject answer;
                    if (url.contains("friendships/friends")) {
                        answer = new JSONObject().put("users", new JSONArray()).put("next_cursor", 0)
                                .put("total_number", 0);
                    } else {
                        answer = new JSONObject();
                        for (Map.Entry<String, String> entry : params.asMap().entrySet()) {
                            if (!entry.getKey().equals("access_token")) {
                                answer.put(entry.getKey(), entry.getValue());
                            }
                        }
                        synchronized (posts) {
                            posts.add(answer.put("id", posts.size() + 1));
                        }
                    }
                    listener.onComplete(answer.toString());
                } catch (Exception e) {
                    listener.onError(new WeiboException(e.toString()));
                }
            }
        }.start();
    }
}
