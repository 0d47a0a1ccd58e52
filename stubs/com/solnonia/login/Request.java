/*
 * Stand-in for the login SDK's Request (com.solnonia.login), which can't be had: a form-encoded
 * HTTP POST to https://<serverUrl>/<behavior> on a background thread.
 */
package com.solnonia.login;

import android.os.Bundle;

import com.solnonia.login.constant.Behavior;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Request {

    public interface Callback {
        void onCompleted(Response response, Behavior behavior);
    }

    private final String serverUrl;
    private final Behavior behavior;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private Request(String serverUrl, Behavior behavior, Callback callback) {
        this.serverUrl = serverUrl;
        this.behavior = behavior;
        this.callback = callback;
    }

    public static Request newPostRequest(TWMSession session, String serverUrl, Behavior behavior, Callback callback) {
        return new Request(serverUrl, behavior, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void startRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = post();
                if (callback != null) {
                    callback.onCompleted(response, behavior);
                }
            }
        }).start();
    }

    private Response post() {
        String base = serverUrl.contains("://") ? serverUrl : "https://" + serverUrl;
        try {
            StringBuilder form = new StringBuilder();
            for (String key : parameters.keySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + behavior).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            String raw = body.toString("UTF-8");
            Exception error = code / 100 == 2 ? null : new IOException("HTTP " + code);
            return new Response(error, raw);
        } catch (IOException e) {
            return new Response(e, null);
        }
    }
}
