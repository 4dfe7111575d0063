// Stand-in for the Tapjoy SDK's connect callback (not on Maven Central).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
