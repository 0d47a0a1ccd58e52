/*
 * Stand-in for the login SDK's CachingOperator (com.solnonia.login): keeps a Bundle in the
 * SharedPreferences that a subclass puts in cache.
 */
package com.solnonia.login.operator;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public class CachingOperator {

    protected SharedPreferences cache;

    public CachingOperator() {
    }

    public void save(Bundle bundle) {
        SharedPreferences.Editor editor = cache.edit();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.commit();
    }

    /** Null when nothing was saved. */
    public Bundle load() {
        Map<String, ?> entries = cache.getAll();
        if (entries.isEmpty()) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                bundle.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }
}
