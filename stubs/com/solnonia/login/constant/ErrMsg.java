/* Stand-in for the login SDK's error messages (com.solnonia.login). */
package com.solnonia.login.constant;

public final class ErrMsg {

    public static final String SOCKET_TIME_OUT = "socket time out";

    private ErrMsg() {
    }
}
