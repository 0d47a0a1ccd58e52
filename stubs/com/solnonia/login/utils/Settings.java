/* Stand-in for the login SDK's Settings (com.solnonia.login). */
package com.solnonia.login.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Settings {

    private Settings() {
    }

    /** The application's manifest meta-data value for key, or null. */
    public static <T> T getMetaData(Context context, String key, Class<T> type) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
