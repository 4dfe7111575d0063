// Stand-in for the NativeX SDK's ad placements (not on Maven Central).
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
    Main_Menu_Screen
}
