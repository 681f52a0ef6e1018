// Stand-in for the Facebook Audience Network SDK's InterstitialAd: serves no ad, every load ends in a "No fill" error.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Reports onError with "No fill" on the main looper; onAdLoaded is never called. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError(1001, "No fill"));
                }
            }
        });
    }

    /** No ad was ever loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    /** Drops the listener, so a pending error report goes nowhere. */
    public void destroy() {
        listener = null;
    }
}
