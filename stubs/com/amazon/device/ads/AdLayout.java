// Stand-in for Amazon's mobile-ads banner view, which no registry here serves. No ad server is
// reachable here, so every load is reported to the listener as failed.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
    private AdListener listener;

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeout(int milliseconds) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdTargetingOptions options) {
        if (listener != null) {
            listener.onAdFailedToLoad(this, new AdError());
        }
    }
}
