package com.solnonia.pt.gamecashflow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The ad page offering a partner app. It answers by navigating to gamecash://download?url=U,
 * gamecash://disagree or gamecash://cancel; each closes the dialog.
 */
public class CashAdWebDialog extends Dialog {

    public interface OnAdCompleteListener {

        void onDisagree();

        void onDownload(String url);

        void onCancel();
    }

    private final OnAdCompleteListener listener;

    public CashAdWebDialog(Context context, String serverUrl, String api, Bundle parameters,
                           int theme, OnAdCompleteListener listener) {
        super(context, theme);
        this.listener = listener;
        // Only cancel() fires this listener; the "cancel" answer below calls dismiss(), which does
        // not, so onCancel is reported once either way.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CashAdWebDialog.this.listener.onCancel();
            }
        });
        GameCashWebDialog.openPage(this, serverUrl, api, parameters, new AdPageClient());
    }

    private class AdPageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri answer = Uri.parse(url);
            // Returning false lets the WebView load any URL that is not a gamecash answer.
            if (!GameCashWebDialog.SCHEME.equals(answer.getScheme())) {
                return false;
            }
            // String.valueOf turns a null host into "null", which falls to default instead of
            // throwing in the switch.
            switch (String.valueOf(answer.getHost())) {
                case "download":
                    dismiss();
                    // The url query parameter comes back decoded; it is null when the answer has
                    // none.
                    listener.onDownload(GameCashWebDialog.toBundle(answer).getString("url"));
                    break;
                case "disagree":
                    dismiss();
                    listener.onDisagree();
                    break;
                case "cancel":
                    dismiss();
                    listener.onCancel();
                    break;
                // An unknown gamecash host is still consumed, but the dialog stays open and no
                // callback runs.
                default:
                    break;
            }
            return true;
        }
    }
}
