// Stand-in for the AdColony 2.x SDK's rewarded video (V4VC) reward listener (not on Maven Central).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
