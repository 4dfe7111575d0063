package com.obrorio.android;

/**
 * Base for public API pieces, such as UserProfile, that need the shared SdkCore.
 */
class SdkComponent {
    protected final SdkCore sdk;

    protected SdkComponent(SdkCore sdk) {
        this.sdk = sdk;
    }
}
