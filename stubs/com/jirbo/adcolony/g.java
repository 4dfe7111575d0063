// Stand-in for the AdColony 2.x SDK's ad under the shortened name `g` the app calls (not on Maven
// Central).
package com.jirbo.adcolony;

public class g extends AdColonyAd {
    g() {
    }
}
