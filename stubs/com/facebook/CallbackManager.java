// Stand-in for the Facebook Android SDK's CallbackManager (see FacebookSdk). Login and share of
// this stand-in answer their callbacks directly and start no activity, so no result is ever
// pending here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns whether the result belonged to a Facebook request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This stub always returns false, unlike the SDK, which returns true when a
                    // registered callback handles the result.
                    return false;
                }
            };
        }
    }
}
