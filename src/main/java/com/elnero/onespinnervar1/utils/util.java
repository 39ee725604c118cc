/*
 * Static checks of the current network through ConnectivityManager, and a helper that shows a long
 * Snackbar on an activity's content view.
 */
package com.elnero.onespinnervar1.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.google.android.material.snackbar.Snackbar;

public class util {
    private final Context mContext;

    public util(Context context) {
        mContext = context;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; with no active
        // network the result is false.
        return info != null && info.isConnected();
    }

    // another VPN is up when the active network runs over a VPN transport
    public static boolean isSniffer(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the capabilities are null, so the result is false.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static void showSnackInfo(int iconRes, String title, String message, Activity activity) {
        // Title and message are joined with one space into the snackbar text.
        Snackbar.make(activity.findViewById(android.R.id.content), title + " " + message, Snackbar.LENGTH_LONG).show();
    }
}
