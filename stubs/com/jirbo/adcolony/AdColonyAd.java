// Stand-in for the AdColony 2.x SDK's ad passed to ad listeners (not on Maven Central).
package com.jirbo.adcolony;

public class AdColonyAd {
    AdColonyAd() {
    }
}
