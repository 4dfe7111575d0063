// Stand-in for Facebook Audience Network's Ad (audience-network-sdk, not on Maven Central).
package com.facebook.ads;

public interface Ad {
}
