/* Stand-in for the login SDK's LoginCallback (com.solnonia.login). */
package com.solnonia.login.listener;

import com.solnonia.login.model.TWMLoginData;

public interface LoginCallback {

    void onComplete(TWMLoginData loginData);

    void onError(int code, String message, Throwable exception);

    void onLogout(int resultCode);
}
