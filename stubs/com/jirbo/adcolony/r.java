// Stand-in for the AdColony 2.x SDK's reward under the shortened name `r` the app calls (not on
// Maven Central). This stand-in grants no rewards, so none is made by it.
package com.jirbo.adcolony;

public class r extends AdColonyV4VCReward {
    r(boolean success, String name, int amount) {
        super(success, name, amount);
    }
}
