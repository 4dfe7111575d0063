// Stand-in for the NativeX SDK's session callback (not on Maven Central).
package com.nativex.monetization.listeners;

public interface SessionListener {
    void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String message);
}
