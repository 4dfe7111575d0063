// Stand-in for Facebook Audience Network's AdListener (audience-network-sdk, not on Maven Central).
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
