// Stand-in for the AdColony 2.x SDK's rewarded video (V4VC) ad (not on Maven Central). Showing it
// in an active zone reports start then finish on the main thread; elsewhere only the finish comes.
// It plays nothing and grants no reward.
package com.jirbo.adcolony;

public class AdColonyV4VCAd {
    private final String zoneId;
    private AdColonyAdListener listener;

    public AdColonyV4VCAd() {
        this(null);
    }

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    /** Asks for the dialog before the video; this stand-in shows none. */
    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    /** Asks for the dialog after the video; this stand-in shows none. */
    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public void show() {
        String zone = zoneId != null ? zoneId : AdColony.defaultZone();
        final boolean active = "active".equals(AdColony.statusForZone(zone));
        final AdColonyAdListener target = listener;
        final g ad = new g();
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (active) {
                    target.onAdColonyAdStarted(ad);
                }
                target.onAdColonyAdAttemptFinished(ad);
            }
        });
    }
}
