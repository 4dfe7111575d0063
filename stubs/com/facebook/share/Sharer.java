// Stand-in for the Facebook Android SDK's Sharer (see com.facebook.FacebookSdk).
package com.facebook.share;

public interface Sharer {
    /** The outcome of a finished share. */
    class Result {
    }
}
