package com.solnonia.pt.gamecashflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solnonia.login.TWMSession;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts each test as a fresh game process: no game cash, session or kept context. */
public abstract class GameCashTestBase {

    protected Application application;

    @Before
    public void freshProcess() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The static game cash and session are cleared so that no test sees the state left by the
        // one before it.
        TWMGameCash.setGameCash(null);
        TWMSession.setActiveSession(null);
        // The private static is cleared by reflection. Renaming the field makes every test fail in
        // setup with NoSuchFieldException.
        Field staticContext = TWMGameCash.class.getDeclaredField("staticContext");
        staticContext.setAccessible(true);
        staticContext.set(null, null);
    }

    /** Sets the application's meta-data, as the game's manifest would. */
    protected void putMetaData(String key, String value) {
        // Uses the mutable package info so that later reads of the application's meta-data see the
        // change.
        PackageInfo info = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        // metaData is null when the manifest declares none.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(key, value);
    }

    /** The WebView that a pay or ad dialog shows. */
    protected static WebView pageOf(Dialog dialog) {
        // setContentView makes the WebView the only child of the content view, so it is child 0.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
