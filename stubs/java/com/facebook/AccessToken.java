// Stand-in for the Facebook SDK: an access token (token string and user id). Sign-in is not
// available here, so none is ever issued; the public constructor lets tests make one.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
