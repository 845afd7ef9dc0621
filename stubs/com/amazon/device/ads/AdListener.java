// Stand-in for Amazon's mobile-ads listener, which no registry here serves.
package com.amazon.device.ads;

public interface AdListener {
    void onAdCollapsed(AdLayout ad);

    void onAdExpanded(AdLayout ad);

    void onAdFailedToLoad(AdLayout ad, AdError error);

    void onAdLoaded(AdLayout ad, AdProperties properties);
}
