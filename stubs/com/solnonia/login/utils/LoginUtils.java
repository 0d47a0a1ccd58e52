/* Stand-in for the login SDK's LoginUtils (com.solnonia.login). */
package com.solnonia.login.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.solnonia.login.constant.Permission;

public final class LoginUtils {

    private LoginUtils() {
    }

    public static boolean hasPermission(Permission permission, Context context) {
        return context.checkCallingOrSelfPermission(permission.getName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Whether the closure was posted. */
    public static boolean runWithHandler(Handler handler, Runnable closure) {
        return handler.post(closure);
    }

    /** The SCREEN_ORIENTATION_* that keeps the activity's current orientation. */
    public static int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /** @throws SecurityException when the app may not read the device serial. */
    public static String getManufacturerSerialNumber(Context context) {
        return Build.getSerial();
    }

    public static boolean checkAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }
}
