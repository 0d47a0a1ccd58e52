/* Stand-in for the login SDK's log helper (com.solnonia.login). */
package com.solnonia.login.utils;

import android.util.Log;

public final class L {

    private static final String TAG = "GameCash";

    private L() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
