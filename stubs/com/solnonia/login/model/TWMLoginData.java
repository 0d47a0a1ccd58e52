/* Stand-in for the login SDK's TWMLoginData (com.solnonia.login). */
package com.solnonia.login.model;

public class TWMLoginData {

    private final String retCode, loginType, userName, userId, authCode, token;

    public TWMLoginData(String retCode, String loginType, String userName, String userId,
                        String authCode, String token) {
        this.retCode = retCode;
        this.loginType = loginType;
        this.userName = userName;
        this.userId = userId;
        this.authCode = authCode;
        this.token = token;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getToken() {
        return token;
    }
}
