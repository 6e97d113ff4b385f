// Stand-in for the Facebook SDK: the result of a successful login. Sign-in is not available
// here, so none is ever produced; the public constructor lets tests make one.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{userId=" + (accessToken == null ? null : accessToken.getUserId()) + "}";
    }
}
