/*
 * Robolectric tests of TWMGameCash: the server host it reports from manifest meta-data or the
 * staging switch, whether that switch reaches the active TWMSession, and whether a DownloadFile
 * set on one instance comes back from a new one.
 */
package com.solnonia.pt.gamecashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solnonia.login.TWMSession;
import com.solnonia.pt.gamecashflow.model.DownloadFile;
import com.solnonia.pt.gamecashflow.operator.DownloadFileCachingOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWMGameCashTest extends GameCashTestBase {

    @Test
    public void setUpPicksTheServerFromTheManifestOrStaging() {
        // No instance is registered yet, so the static accessor is expected to throw rather than
        // return null.
        assertThrows(UnsupportedOperationException.class, TWMGameCash::getGameCash);

        TWMGameCash.setGameCash(new TWMGameCash(application));
        assertEquals("api.funapp.com.tw", TWMGameCash.getGameCash().getServerUrl());

        // The meta-data is put before the constructor runs, so the host is expected to be read at
        // construction. The first instance saw no such key and kept the production default.
        putMetaData(TWMGameCash.PRODUCTION_SERVER_URL_PROPERTY, "cash.example.test");
        TWMGameCash gameCash = new TWMGameCash(application);
        assertEquals("cash.example.test", gameCash.getServerUrl());
        assertFalse(TWMSession.getActiveSession().isStaging());

        gameCash.setStaging(true);
        assertEquals("api.funappuat.com.tw", gameCash.getServerUrl());
        assertTrue(TWMSession.getActiveSession().isStaging());
    }

    @Test
    public void downloadFileIsKeptForTheNextStart() {
        assertFalse(DownloadFileCachingOperator.hasInformation(new Bundle()));
        DownloadFile file = new DownloadFile();
        file.setFileId(42L);
        file.setDownloaded(true);
        new TWMGameCash(application).setDownloadFile(file);

        // A fresh instance reads the file back, so it must be kept outside the instance. Flags
        // that were never set are expected back as false, not null.
        DownloadFile restored = new TWMGameCash(application).getDownloadFile();
        assertEquals(Long.valueOf(42), restored.getFileId());
        assertTrue(restored.getDownloaded());
        assertFalse(restored.getHasInstalled());
        assertFalse(restored.getIgnored());
    }
}
