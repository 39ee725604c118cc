package com.elnero.onespinnervar1.config;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class JsonRequestConfig {
    public interface Listener {
        void onResponse(String response);

        void onErrorResponse(String error);

        void onRequestFinished();
    }

    public JsonRequestConfig(Context context, boolean isSilent, Listener listener) {
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(request -> {
            listener.onRequestFinished();
            queue.stop();
        });
        queue.add(new StringRequest(new Remotes(context).SettingsUpdateLink(), listener::onResponse,
            error -> listener.onErrorResponse(String.valueOf(error))));
    }
}
