package com.solnonia.pt.gamecashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.solnonia.login.TWMSession;
import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.constant.ReturnCode;
import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.model.TWMLoginData;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.DownloadFile;
import com.solnonia.pt.gamecashflow.util.FileDownloadUtils;

import java.io.File;
import com.solnonia.pt.gamecashflow.model.Result;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest extends GameCashTestBase {

    /**
     * JUnit makes a new instance for each test, so every test has its own server, started before
     * and shut down after.
     */
    private MockWebServer server = new MockWebServer();
    private String serverUrl;
    private Activity game;
    private TWMGameCash gameCash;
    /**
     * Entries read "onComplete RESULT STATUS paidPrice", just "onComplete RESULT" when the bill is
     * null, or "onError code".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the last bill passed to onComplete, so a test can read trans_no and prices after an
     * answer.
     */
    private BillItem item;
    private PayActivity payActivity;
    private WebView page;

    private final TWMGameCash.GameCashCallback callback = new TWMGameCash.GameCashCallback() {
        @Override
        public void onComplete(BillItem billInfo, Result result) {
            item = billInfo;
            // For example, a bill with trans_no but no payment gives "onComplete NOTIFY_TRANS_NO
            // NOT_PAID 0", and logout with no bill gives "onComplete LOGOUT_SUCCESS".
            events.add("onComplete " + result + (billInfo == null ? "" : " " + billInfo.getStatus() + " " + billInfo.getPaidPrice()));
        }

        @Override
        public void onError(String errCode, String errDesc) {
            events.add("onError " + errCode);
        }
    };

    @Before
    public void startGame() throws Exception {
        server.start();
        serverUrl = "http://localhost:" + server.getPort();
        // Written before the TWMGameCash is constructed, so the game cash is built with the mock
        // server's address.
        putMetaData(TWMGameCash.PRODUCTION_SERVER_URL_PROPERTY, serverUrl);
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        gameCash = new TWMGameCash(game);
        TWMGameCash.setGameCash(gameCash);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The game pays, and the PayActivity it asked for opens and signs in. */
    private void pay(String extraInfo) {
        gameCash.pay(game, "C1", extraInfo, callback);
        // pay only starts an intent, which Robolectric records; the test checks that it targets
        // PayActivity and then builds that activity itself.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), started.getComponent().getClassName());
        payActivity = Robolectric.buildActivity(PayActivity.class, started).setup().get();
        // Runs the posted sign-in work and the showing of the pay dialog.
        idle();
        // If no pay dialog is shown this time, page keeps its value from an earlier pay in the
        // same test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof GameCashWebDialog) {
                page = pageOf(shown);
            }
        }
    }

    /** The page answers by navigating to gamecash://answer. */
    private void answer(WebView view, String answer) {
        // The client must consume every gamecash answer, returning true.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "gamecash://" + answer));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payHappyPath() throws Exception {
        String extraInfo = "level 3 寶石";
        pay(extraInfo);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(serverUrl + "/PAY?"));
        // extraInfo arrives URL-encoded in UTF-8, so spaces and the CJK characters are escaped in
        // the page URL.
        assertTrue(url, url.contains("extraInfo=" + URLEncoder.encode(extraInfo, "UTF-8")));
        Uri uri = Uri.parse(url);
        assertEquals("C1", uri.getQueryParameter("contentID"));
        assertEquals(TWMSession.getActiveSession().getUserId(), uri.getQueryParameter("userId"));
        assertNotNull(uri.getQueryParameter("token"));
        assertNotNull(uri.getQueryParameter("authCode"));
        assertEquals("1.1.16", uri.getQueryParameter("cash_version"));

        // After transno there is exactly one event, the bill holds T1 at 100, and the request
        // stays pending until the page finishes.
        answer(page, "transno?trans_no=T1&price=100");
        assertEquals(List.of("onComplete NOTIFY_TRANS_NO NOT_PAID 0"), events);
        assertEquals("T1", item.getTrans_no());
        assertEquals(100, item.getContentPrice());
        assertNotNull(gameCash.getPendingARequest());

        // The paid price is taken from the complete answer, 90, even though the content price was
        // 100.
        answer(page, "complete?trans_no=T1&price=90");
        assertEquals("onComplete PAY_SUCCESS PAID 90", events.get(1));
        assertTrue(payActivity.isFinishing());

        // Once the pay is complete, nothing is pending any more, so a new pay starts PayActivity
        // again.
        gameCash.pay(game, "C2", "", callback);
        assertNotNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Only the last event is compared, so earlier NOTIFY_TRANS_NO entries do not matter.
     */
    private void assertPayOutcome(String expected, String... answers) {
        events.clear();
        pay("x");
        for (String answer : answers) {
            answer(page, answer);
        }
        assertEquals(expected, events.get(events.size() - 1));
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void payOutcomes() throws Exception {
        // A complete without a price falls back to the content price given by transno, 100.
        assertPayOutcome("onComplete PAY_SUCCESS PAID 100", "transno?trans_no=T1&price=100", "complete?trans_no=T1");
        // A complete whose trans_no, T2, differs from the one announced, T1, ends as error 004.
        assertPayOutcome("onError 004", "transno?trans_no=T1&price=100", "complete?trans_no=T2&price=100");
        assertPayOutcome("onComplete UNKNOWN UNKNOWN 0", "transno?trans_no=T1&price=100", "unknown");
        // fail leaves the page open, and the cancel that follows ends as 004 rather than the plain
        // cancel code.
        assertPayOutcome("onError 004", "fail", "cancel");
        // Cancelling before any trans_no is known gives 002.
        assertPayOutcome("onError 002", "cancel");

        // Cancelling after a trans_no reports CANCEL with a CANCELED bill and sends the server a
        // CANCEL form carrying that trans_no.
        assertPayOutcome("onComplete CANCEL CANCELED 0", "transno?trans_no=T3&price=100", "cancel");
        RecordedRequest cancel = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/CANCEL", cancel.getPath());
        assertEquals("trans_no=T3", cancel.getBody().readUtf8());
    }

    /** A sign-in service that answers verifyCode with retCode, or fails with message. */
    private static TWMSession answeringSession(Context context, String retCode, String message, int logoutCode) {
        // With a message, verifyCode fails with code 2 and that message; otherwise it signs in
        // user u1 with retCode. logOut always reports logoutCode.
        return new TWMSession(context) {
            @Override
            public void verifyCode(Activity activity, LoginCallback callback) {
                if (message != null) {
                    callback.onError(2, message, null);
                } else {
                    callback.onComplete(new TWMLoginData(retCode, "test", "Player", "u1", "a", "t"));
                }
            }

            @Override
            public void logOut(Context context, LoginCallback callback) {
                callback.onLogout(logoutCode);
            }
        };
    }

    @Test
    public void loginOutcomes() {
        // Each row gives a retCode or a failure message and the only event expected: retCode 11
        // gives 001, 3 gives 003, and a socket timeout gives 006.
        String[][] cases = {{"11", null, "onError 001"}, {"3", null, "onError 003"},
                {null, ErrMsg.SOCKET_TIME_OUT, "onError 006"}};
        for (String[] answer : cases) {
            TWMSession.setActiveSession(answeringSession(application, answer[0], answer[1], 0));
            events.clear();
            pay("x");
            assertEquals(List.of(answer[2]), events);
            assertTrue(payActivity.isFinishing());
        }
    }

    @Test
    public void payIsRefusedWithoutInternetOrWhilePending() {
        // Without INTERNET, pay shows an alert, starts no activity and leaves nothing pending.
        shadowOf(application).denyPermissions(Manifest.permission.INTERNET);
        gameCash.pay(game, "C1", "x", callback);
        idle();
        assertEquals("無使用網路權限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertNull(gameCash.getPendingARequest());

        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        gameCash.pay(game, "C1", "x", callback);
        assertNotNull(shadowOf(game).getNextStartedActivity());
        // A second pay while the first is still pending starts nothing and reports nothing.
        gameCash.pay(game, "C1", "x", callback);
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }

    @Test
    public void logout() {
        pay("x");
        answer(page, "transno?trans_no=T1&price=1");
        answer(page, "complete?trans_no=T1");
        // A completed pay leaves a signed-in user, whom logout then clears.
        assertNotNull(TWMSession.getActiveSession().getUserId());
        gameCash.logout(game, callback);
        idle();
        assertEquals("onComplete LOGOUT_SUCCESS", events.get(events.size() - 1));
        assertNull(TWMSession.getActiveSession().getUserId());

        // A session whose logOut reports 1 makes logout end with error 007.
        TWMSession.setActiveSession(answeringSession(application, "0", null, 1));
        gameCash.logout(game, callback);
        idle();
        assertEquals("onError 007", events.get(events.size() - 1));
    }

    /** Pays while the cash server answers APP_CHECK with showAd; the APP_CHECK it got, or null. */
    private RecordedRequest payWithAdOffer(boolean showAd) throws Exception {
        // The one queued body answers the APP_CHECK request; showAd decides whether the ad page
        // should open.
        server.enqueue(new MockResponse().setBody("{\"returnCode\": \"" + ReturnCode.OK + "\", \"showAd\": " + showAd + "}"));
        pay("x");
        // Returns null when no request arrives within two seconds, which is how the tests detect
        // that no app check was made.
        RecordedRequest check = server.takeRequest(2, TimeUnit.SECONDS);
        // Polls up to 40 times at 50 ms, about two seconds, idling each time so the posted ad
        // dialog can appear.
        for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof CashAdWebDialog); i++) {
            Thread.sleep(50);
            idle();
        }
        return check;
    }

    @Test
    public void adOfferOpensOnlyWhenWantedAndAllowed() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordedRequest check = payWithAdOffer(true);
        assertEquals("/APP_CHECK", check.getPath());
        String form = check.getBody().readUtf8();
        // The form reports that neither partner package is installed.
        assertTrue(form, form.contains("googleplay=false") && form.contains("offline=false"));
        // The ad page loads REQUESTAD with no query string.
        assertEquals(serverUrl + "/REQUESTAD", shadowOf(pageOf(ShadowDialog.getLatestDialog())).getLastLoadedUrl());

        // Cancels the pay page so that the next pay can start.
        answer(page, "cancel");
        assertNotNull(payWithAdOffer(false));
        // With showAd false, the check is still sent but the pay page remains the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameCashWebDialog);

        answer(page, "cancel");
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE, no APP_CHECK is sent at all.
        assertNull(payWithAdOffer(true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameCashWebDialog);

        answer(page, "cancel");
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String partner : new String[]{"com.solnonia.pt.gameportal.googleplay", "com.solnonia.pt.gameportal.offline"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = partner;
            shadowOf(application.getPackageManager()).installPackage(installed);
        }
        // With both partner packages installed, the check is skipped.
        assertNull(payWithAdOffer(true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameCashWebDialog);
    }

    @Test
    public void disagreeIsKeptAcrossARestart() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        payWithAdOffer(true);
        answer(pageOf(ShadowDialog.getLatestDialog()), "disagree");
        answer(page, "cancel");

        // A new TWMGameCash reads the ignored flag back, and once that flag is set no APP_CHECK is
        // sent.
        gameCash = new TWMGameCash(game);
        TWMGameCash.setGameCash(gameCash);
        assertTrue(gameCash.getDownloadFile().getIgnored());
        assertNull(payWithAdOffer(true));
    }

    @Test
    public void downloadAndInstall() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        payWithAdOffer(true);
        String url = serverUrl + "/partner.apk";
        answer(pageOf(ShadowDialog.getLatestDialog()), "download?url=" + url);
        // The download answer enqueues a DownloadManager request for the url; its id is stored in
        // the download file and read back by a new TWMGameCash.
        long id = gameCash.getDownloadFile().getFileId();
        DownloadManager downloads = (DownloadManager) payActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
        assertEquals(Long.valueOf(id), new TWMGameCash(game).getDownloadFile().getFileId());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "download");
        assertEquals(file, FileDownloadUtils.getDownloadFile(payActivity, id));
        // An id that DownloadManager does not know gives null.
        assertNull(FileDownloadUtils.getDownloadFile(payActivity, id + 1));
        FileDownloadUtils.installFile(payActivity, gameCash.getDownloadFile());
        // Before the downloaded flag is set, installFile starts nothing.
        assertNull(shadowOf(payActivity).getNextStartedActivity());

        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion broadcast for another id leaves downloaded false; only the file's own id
        // sets it true, and that flag persists.
        for (long broadcastId : new long[]{id + 1, id}) {
            application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, broadcastId));
            idle();
            assertEquals(broadcastId == id, gameCash.getDownloadFile().getDownloaded());
        }
        DownloadFile restored = new TWMGameCash(game).getDownloadFile();
        assertTrue(restored.getDownloaded());

        FileDownloadUtils.installFile(payActivity, restored);
        // The install intent views the downloaded file's content Uri as an APK and grants read
        // permission on that Uri.
        Intent install = shadowOf(payActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
