package com.solnonia.pt.gamecashflow.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.solnonia.pt.gamecashflow.GameCashTestBase;
import com.solnonia.pt.gamecashflow.PayActivity;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A game's part: it pays for -DcontentId with -DextraInfo, the cash server being a local
 * MockWebServer and the pay page answering a trans_no and price, then complete; then it logs out.
 * Prints one line per callback. Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample extends GameCashTestBase {

    @Test
    public void payThenLogout() throws Exception {
        // Each value falls back to a default when its system property is absent, so a bare run
        // pays for gem100.
        String contentId = System.getProperty("contentId", "gem100");
        String extraInfo = System.getProperty("extraInfo", "level 3 寶石");
        MockWebServer cashServer = new MockWebServer();
        // This single queued body answers the first request the cash server receives: returnCode
        // 0000 with showAd false, so no ad page follows.
        cashServer.enqueue(new MockResponse().setBody("{\"returnCode\": \"0000\", \"showAd\": false}"));
        cashServer.start();
        // The port exists only after start(), so this step must follow it and must come before the
        // game cash is built.
        putMetaData(TWMGameCash.PRODUCTION_SERVER_URL_PROPERTY, "http://localhost:" + cashServer.getPort());
        // INTERNET is required for pay to proceed, and WRITE_EXTERNAL_STORAGE lets the app check
        // reach the cash server.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup() takes the Activity through create, start and resume.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TWMGameCash.setGameCash(new TWMGameCash(game));
        TWMGameCash.GameCashCallback callback = new TWMGameCash.GameCashCallback() {
            @Override
            public void onComplete(BillItem billInfo, Result result) {
                // NOTIFY_TRANS_NO carries the trans_no and content price before payment, and
                // PAY_SUCCESS later carries the paid price and user.
                if (result == Result.NOTIFY_TRANS_NO) {
                    System.out.println("onComplete " + result + " trans_no=" + billInfo.getTrans_no() + " price=" + billInfo.getContentPrice());
                } else if (result == Result.PAY_SUCCESS) {
                    System.out.println("onComplete " + result + " paid=" + billInfo.getPaidPrice() + " user=" + billInfo.getUserId());
                } else {
                    System.out.println("onComplete " + result);
                }
            }

            @Override
            public void onError(String errCode, String errDesc) {
                System.out.println("onError " + errCode + " " + errDesc);
            }
        };

        System.out.println("pay contentId=" + contentId + " extraInfo=" + extraInfo);
        TWMGameCash.getGameCash().pay(game, contentId, extraInfo, callback);
        // Robolectric records the started intent without launching it, so PayActivity is created
        // here from that intent.
        Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks until the mock server has recorded a request, the one its queued body answers.
        cashServer.takeRequest();

        WebView page = pageOf(ShadowDialog.getLatestDialog());
        // The first answer reports trans_no T0001 at 100, and the second completes that same
        // transaction; a complete for a different trans_no would end in an error instead.
        for (String answer : new String[]{"gamecash://transno?trans_no=T0001&price=100", "gamecash://complete?trans_no=T0001&price=100"}) {
            // Calling the client directly has the same effect as the page navigating to the answer
            // URL.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TWMGameCash.getGameCash().logout(game, callback);
        shadowOf(Looper.getMainLooper()).idle();
        cashServer.shutdown();
    }
}
