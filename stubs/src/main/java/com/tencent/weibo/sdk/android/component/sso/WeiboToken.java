// Stand-in for the Tencent Weibo SDK: the token a passed sign-in carries.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
    public String accessToken;
    public long expiresIn;
    public String openID;
}
