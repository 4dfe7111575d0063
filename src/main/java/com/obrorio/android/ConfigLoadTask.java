/*
 * First link of the startup chain. When StartupGate runs it, it asks AppIdProvider to load and
 * passes a MetadataInitTask, which reads these package-visible fields back to build the
 * AppInitializer and then runs onReady.
 */
package com.obrorio.android;

import com.obrorio.android.util.AppIdProvider;
import com.obrorio.android.util.StartupGate;

final class ConfigLoadTask implements Runnable {
    final SdkCore sdk;
    final AppIdProvider appIdProvider;
    final StartupGate startupGate;
    final Runnable onReady;

    ConfigLoadTask(SdkCore sdk, AppIdProvider appIdProvider, StartupGate startupGate, Runnable onReady) {
        this.sdk = sdk;
        this.appIdProvider = appIdProvider;
        this.startupGate = startupGate;
        this.onReady = onReady;
    }

    @Override
    public final void run() {
        this.appIdProvider.load(new MetadataInitTask(this));
    }
}
