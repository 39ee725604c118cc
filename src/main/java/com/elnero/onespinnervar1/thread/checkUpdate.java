/*
 * Fetches a URL's body as text on a new background thread and passes either the text or an error
 * message to a Listener on the main thread, optionally behind a modal progress dialog. Each start
 * call opens its own thread and connection. When showProgress is true, start must be called where
 * a dialog can be shown.
 */
package com.elnero.onespinnervar1.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnero.onespinnervar1.utils.FileUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class checkUpdate {
    public interface Listener {
        void onCompleted(String result);

        void onError(String message);
    }

    private final Context mContext;
    private final String mUrl;
    private final Listener mListener;

    public checkUpdate(Context context, String url, Listener listener) {
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    public void start(boolean showProgress) {
        // The dialog is created before the thread starts and dismissed in whichever callback runs,
        // so it ends together with the request.
        ProgressDialog progress = showProgress ? ProgressDialog.show(mContext, null, "Checking for update...") : null;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                // Ten-second limits on connecting and on each read, so a dead server ends in
                // onError instead of hanging.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Any status other than 200 becomes an error with a message such as "HTTP 404".
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                String text = FileUtils.read(conn.getInputStream());
                // Both outcomes are posted to the main looper so the listener can update views.
                main.post(() -> {
                    if (progress != null) progress.dismiss();
                    mListener.onCompleted(text);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (progress != null) progress.dismiss();
                    mListener.onError("Update check failed: " + e.getMessage());
                });
            }
        }).start();
    }
}
