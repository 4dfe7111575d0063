package com.obrorio.android.localization;

/**
 * Holds the texts of the current localization config.
 */
public final class LocalizationStore {
    private LocalizationConfig config;

    public synchronized void apply(LocalizationConfig config) {
        // Replaces the whole config; the last one applied wins.
        this.config = config;
    }
}
