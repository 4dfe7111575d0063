// Stand-in for the Tapjoy SDK's purchase/reward action request (not on Maven Central). This
// stand-in never issues such requests.
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
