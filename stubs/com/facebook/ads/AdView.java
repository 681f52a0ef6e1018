// Stand-in for the Facebook Audience Network SDK's banner AdView: serves no ad, so it stays empty (0 x 0).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** No ad service here: the banner gets no ad and stays empty. */
    public void loadAd() {
    }

    public void destroy() {
    }
}
