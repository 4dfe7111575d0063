/*
 * Bridges asset store notices to the configuration, one listener per scope; each update goes to an
 * AssetLoadTask on the task runner, because mergeScope and its thread checks must run there.
 */
package com.obrorio.android.config;

import com.obrorio.android.assets.AssetStore;
import com.obrorio.android.config.ConfigManager.Scope;

final class AssetUpdateListener implements AssetStore.AssetListener {
    final ConfigManager owner;
    final AssetStore store;
    final Scope scope;

    AssetUpdateListener(ConfigManager configuration, AssetStore assetStore, Scope theScope) {
        super();
        owner = configuration;
        store = assetStore;
        scope = theScope;
    }

    @Override
    public final void onAssetUpdated(String s) {
        ConfigManager.getHandler().post(new AssetLoadTask(this, s));
    }

}
