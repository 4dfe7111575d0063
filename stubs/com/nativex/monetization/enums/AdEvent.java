// Stand-in for the NativeX SDK's ad event kinds (not on Maven Central).
package com.nativex.monetization.enums;

public enum AdEvent {
    FETCHED, DISPLAYED, DISMISSED, ERROR
}
