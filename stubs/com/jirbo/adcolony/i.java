// Stand-in for the AdColony 2.x SDK's ad listener under the shortened name `i` the app calls (not
// on Maven Central): a = attempt finished, b = started.
package com.jirbo.adcolony;

public interface i extends AdColonyAdListener {
    void a(g ad);

    void b(g ad);

    @Override
    default void onAdColonyAdStarted(AdColonyAd ad) {
        b((g) ad);
    }

    @Override
    default void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        a((g) ad);
    }
}
