package com.obrorio.android.assets;

/**
 * Named assets (config documents and other downloads) with their bytes and a version that grows
 * with each change; listeners hear of each change to the asset they registered for.
 */
public interface AssetStore {
    /**
     * Gets the changed asset's name, so one listener can be registered for several names.
     */
    interface AssetListener {
        void onAssetUpdated(String name);
    }

    void addListener(String name, AssetListener listener);

    byte[] read(String name);

    void write(String name, byte[] data);

    void requestUpdate(String name);

    Long getVersion(String name);
}
