// Stand-in for the AdColony 2.x SDK's rewarded video (V4VC) ad under the shortened name `p` the app
// calls (not on Maven Central).
package com.jirbo.adcolony;

public class p extends AdColonyV4VCAd {
    /** Sets the ad listener. */
    public p a(i listener) {
        withListener(listener);
        return this;
    }

    /** Shows the ad. */
    public void j() {
        show();
    }
}
