/*
 * Hosts the pay page and reports its answers to an OnCompleteListener. openPage, which
 * CashAdWebDialog also uses, builds the page URL and a JavaScript-enabled WebView. toBundle turns
 * an answer's query into a Bundle. PayPageClient maps each gamecash host to a callback: transno,
 * paytype and fail leave the page open, while complete, unknown and login dismiss first. Cancel,
 * load errors and SSL refusal go through close and end in onError.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnonia.pt.gamecashflow.constant.ErrCode;
import com.solnonia.pt.gamecashflow.exception.GameCashException;

/**
 * The pay page. It answers by navigating to gamecash://&lt;event&gt;?&lt;query&gt;, which is
 * handed to the listener as a Bundle.
 */
public class GameCashWebDialog extends Dialog {

    /**
     * Compared with equals, so the scheme must be lower case exactly as written.
     */
    static final String SCHEME = "gamecash";

    public interface OnCompleteListener {

        void onComplete(Bundle values);

        void onTransNoGet(Bundle values);

        void onPayTypeGet(String payType);

        void onUnknown();

        void onLogin();

        void onFail();

        void onError(GameCashException ex);
    }

    private final OnCompleteListener listener;
    /**
     * Must be non-null, because it is unboxed when an SSL error arrives.
     */
    private final Boolean isStaging;

    public GameCashWebDialog(Context context, String serverUrl, String api, Bundle parameters,
                             Boolean isStaging, int theme, OnCompleteListener listener) {
        super(context, theme);
        this.listener = listener;
        this.isStaging = isStaging;
        // Back or an outside touch cancels the dialog and is reported as CANCEL_PAY, the same code
        // as the page's own cancel answer.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GameCashWebDialog.this.listener.onError(new GameCashException(ErrCode.CANCEL_PAY));
            }
        });
        openPage(this, serverUrl, api, parameters, new PayPageClient());
    }

    /**
     * Shows a WebView with JavaScript on, loading https://&lt;serverUrl&gt;/&lt;api&gt; (serverUrl
     * as it is when it names its scheme) with the parameters, as given, for its query string.
     */
    static void openPage(Dialog dialog, String serverUrl, String api, Bundle parameters, WebViewClient client) {
        StringBuilder url = new StringBuilder(serverUrl.contains("://") ? serverUrl : "https://" + serverUrl)
                .append('/').append(api);
        if (parameters != null) {
            // The first key is preceded by '?' and every later one by '&', in keySet() order; a
            // null value is appended as the text "null".
            char separator = '?';
            for (String key : parameters.keySet()) {
                url.append(separator).append(key).append('=').append(parameters.get(key));
                separator = '&';
            }
        }
        WebView webView = new WebView(dialog.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        dialog.setContentView(webView);
        webView.loadUrl(url.toString());
    }

    /** The query of a gamecash:// answer as a Bundle. */
    static Bundle toBundle(Uri answer) {
        Bundle values = new Bundle();
        // getQueryParameter returns the decoded first value, so a repeated name keeps only its
        // first occurrence.
        for (String name : answer.getQueryParameterNames()) {
            values.putString(name, answer.getQueryParameter(name));
        }
        return values;
    }

    /**
     * Dismisses first, then reports, so the listener sees the dialog already closed.
     */
    private void close(GameCashException ex) {
        dismiss();
        listener.onError(ex);
    }

    private class PayPageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri answer = Uri.parse(url);
            if (!SCHEME.equals(answer.getScheme())) {
                return false;
            }
            // Built for every answer, although only transno, complete and paytype read it.
            Bundle values = toBundle(answer);
            switch (String.valueOf(answer.getHost())) {
                // The page stays open after transno, paytype and fail so that payment can go on;
                // with fail followed by cancel, the error reported is the cancel's.
                case "transno":
                    listener.onTransNoGet(values);
                    break;
                case "paytype":
                    listener.onPayTypeGet(values.getString("payType"));
                    break;
                case "fail":
                    listener.onFail();
                    break;
                case "complete":
                    dismiss();
                    listener.onComplete(values);
                    break;
                case "unknown":
                    dismiss();
                    listener.onUnknown();
                    break;
                case "login":
                    dismiss();
                    listener.onLogin();
                    break;
                case "cancel":
                    close(new GameCashException(ErrCode.CANCEL_PAY));
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load failure, of any error code, closes the dialog with CONNECTION_FAIL.
            close(new GameCashException(ErrCode.CONNECTION_FAIL));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (isStaging) {
                handler.proceed();
            } else {
                handler.cancel();
                close(new GameCashException(ErrCode.FAIL_SSL_CHECKING));
            }
        }
    }
}
