// Stand-in for the Sina Weibo SDK (a sign-in and sharing service): an access token.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String token;

    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
    }

    public Oauth2AccessToken(String token) {
        this(token, null);
    }

    public String getToken() {
        return token;
    }
}
