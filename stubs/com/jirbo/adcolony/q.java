// Stand-in for the AdColony 2.x SDK's reward listener under the shortened name `q` the app calls
// (not on Maven Central).
package com.jirbo.adcolony;

public interface q extends AdColonyV4VCListener {
    void a(r reward);

    @Override
    default void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        a((r) reward);
    }
}
