// Stand-in for the Supersonic mediation SDK's rewarded video listener, kept under the shortened
// names the app calls (the SDK is not on Maven Central).
package com.supersonic.c.e;

import com.supersonic.c.c.g;
import com.supersonic.c.d.i;

public interface n {
    /** Rewarded video init succeeded. */
    void j();

    /** Rewarded video init failed. */
    void g(g error);

    /** Ad opened. */
    void k();

    /** Ad closed. */
    void l();

    /** Availability changed. */
    void a(boolean available);

    /** Rewarded. */
    void a(i placement);

    /** Show failed. */
    void h(g error);
}
