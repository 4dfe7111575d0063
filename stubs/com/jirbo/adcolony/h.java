// Stand-in for the AdColony 2.x SDK's zone availability listener under the shortened name `h` the
// app calls (not on Maven Central).
package com.jirbo.adcolony;

public interface h extends AdColonyAdAvailabilityListener {
    void a(boolean available, String zoneId);

    @Override
    default void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
        a(available, zoneId);
    }
}
