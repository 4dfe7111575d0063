// Stand-in for the AdColony 2.x SDK's zone availability listener (not on Maven Central).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
