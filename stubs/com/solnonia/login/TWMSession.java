/*
 * Stand-in for the login SDK's session (com.solnonia.login), which can't be had. The sign-in
 * service itself is not rebuilt: verifyCode signs one stand-in account in on this device.
 */
package com.solnonia.login;

import android.app.Activity;
import android.content.Context;

import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.model.TWMLoginData;

import java.util.UUID;

public class TWMSession {

    private static TWMSession activeSession;
    private Boolean staging = false;
    private String channel;
    private String userId;

    public TWMSession(Context context) {
    }

    public static void setActiveSession(TWMSession session) {
        activeSession = session;
    }

    public static TWMSession getActiveSession() {
        if (activeSession == null) {
            throw new UnsupportedOperationException("TWMSession: no active session - call setActiveSession first.");
        }
        return activeSession;
    }

    public static String getVersionName() {
        return "stand-in";
    }

    public void setStaging(Boolean staging) {
        this.staging = staging;
    }

    public Boolean isStaging() {
        return staging;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUserId() {
        return userId;
    }

    public void verifyCode(Activity activity, LoginCallback callback) {
        userId = "stand-in-" + channel;
        callback.onComplete(new TWMLoginData("0", "stand-in", "Stand-in player", userId,
                UUID.randomUUID().toString(), UUID.randomUUID().toString()));
    }

    public void logOut(Context context, LoginCallback callback) {
        userId = null;
        callback.onLogout(0);
    }

    public void closeProgressDialog() {
        // the stand-in shows no progress dialog
    }
}
