// Stand-in for the Google Mobile Ads SDK (not served here): no ad is ever loaded or shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Always fails at once, while the SDK loads asynchronously and can succeed.
        callback.onAdFailedToLoad(new LoadAdError());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {}

    public void show(Activity activity) {}
}
