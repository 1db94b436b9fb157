// Stand-in for the Sina Weibo SDK (a sign-in and sharing service): an access token.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String token;
    private final String expiresIn;

    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }

    public Oauth2AccessToken(String token) {
        this(token, null);
    }

    public String getToken() {
        return token;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
}
