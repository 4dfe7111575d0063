package com.obrorio.android;

import com.obrorio.android.params.DeviceInfo;

import java.util.Set;

/**
 * Supplies device info with key names read from the URL loader on each call, so it follows the
 * latest URL infos set by ConfigUpdateHandler.
 */
final class ProfileKeysProvider implements DeviceInfo.Provider {
    private SdkCore sdk;

    ProfileKeysProvider(SdkCore sdkCore) {
        sdk = sdkCore;
    }

    @Override
    public final Set keys() {
        return sdk.urlLoader.getKeys();
    }

}
