// Stand-in for the WeChat SDK (a sharing service, not rebuilt): the WeChat client is there only when
// the user approves (stubs.User); then a message sent to it is kept in sent and the send succeeds,
// otherwise registering and sending fail as without the client.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import stubs.User;

public class WXAPIFactory {
    public static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return User.approves;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                if (!User.approves) {
                    return false;
                }
                synchronized (sent) {
                    sent.add(req);
                }
                return true;
            }
        };
    }
}
