/*
 * Applies each configuration change to the SDK's components. onConfigChanged first maintains
 * sdk.mergedConfig, either by rebuilding it from a full snapshot or by merging the delta into it.
 * It then pushes only the sections whose ConfigHolder change checks fire: device info, storage,
 * localization, offers, downloads, sessions, rewards, URL loading and the ad networks. A full
 * refresh pushes every section. It ends by creating SdkEvents for newly enabled events,
 * reconfiguring the affected cached events and publishing the new holder on sdk.
 */
package com.obrorio.android;

import com.obrorio.android.config.ConfigHolder;
import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.config.ObservableConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.event.Event;
import com.obrorio.android.rewards.CompletionState;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigUpdateHandler implements ConfigManager.ConfigListener {
    private SdkCore sdk;

    ConfigUpdateHandler(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public final void onConfigChanged(ObservableConfig config, JSONObject changes, JSONObject previous) {
        // Makes sure the shared task runner is running before any component is reconfigured.
        SdkCore.getExecutor().ensureRunning();
        this.sdk.logger.info("on configuration update");
        // Becomes true when there is no app config or no base to merge into. Every later check is
        // ORed with it, so a full refresh re-sends every section.
        boolean fullRefresh = false;
        if(this.sdk.config.hasAppConfig()) {
            try {
                // SdkCore.initApp calls this with null changes and previous, so that first call
                // always takes this branch and sets fullRefresh.
                if(this.sdk.mergedConfig == null || changes == null || previous == null) {
                    this.sdk.logger.info("regenerate mergedConfigString");
                    this.sdk.mergedConfig = config.toSnapshot();
                    this.sdk.logger.value("mergedConfigString", this.sdk.mergedConfig);
                    fullRefresh = true;
                } else {
                    this.sdk.logger.value("merge changes", changes);
                    this.sdk.mergedConfig.set(changes);
                    this.sdk.logger.value("mergedConfigString", this.sdk.mergedConfig);
                }
            } catch (JSONException exception) {
                // A snapshot or merge that fails is rethrown unchecked and stops the remaining
                // updates. sdk.configHolder then keeps the previous holder.
                throw new RuntimeException(exception);
            }
        } else {
            fullRefresh = true;
        }

        // A fresh holder over the full config is built on every call. The change checks below
        // compare changes with previous to decide what to push.
        ConfigHolder holder = new ConfigHolder(config);
        if(fullRefresh || ConfigHolder.hasIdsChanged(changes, previous) || ConfigHolder.hasCustomParams(changes, previous) || ConfigHolder.hasSessionConfigVars(changes, previous)) {
            this.sdk.deviceInfo.applyConfig(holder.getIdStore(), holder.getCustomParams(), holder.getSessionConfig());
        }


        if(fullRefresh || ConfigHolder.hasIdsChanged(changes, previous) || ConfigHolder.hasCombusConfig(changes, previous) || ConfigHolder.hasDownload(changes, previous)) {
            this.sdk.storage.apply(holder.getIdStore(), holder.getCombusConfig(), holder.getDownload());
        }

        if(fullRefresh || ConfigHolder.hasLocalization(changes, previous)) {
            this.sdk.localization.apply(holder.getLocalization());
        }

        if(this.sdk.config.hasAppConfig()) {
            if(!fullRefresh) {
                ConfigHolder.isSupported();
            }

            // Whenever app config exists, offers get the dynamic config built from the merged JSON
            // string, for both full and partial changes.
            this.sdk.offerRepository.update(holder.getDynamicConfig(this.sdk.mergedConfig.toString()), holder.getSessionConfig());
        }


        if(fullRefresh || ConfigHolder.hasAssetsOrUrls(changes, previous) || ConfigHolder.hasDownload(changes, previous)) {
            // The ad config's default section and the download settings are reprocessed whenever
            // assets, URLs or download settings change.
            this.sdk.actionProcessor.process(holder.getAdConfig(fullRefresh).getSection("default"), holder.getDownload());
        }

        if(fullRefresh || ConfigHolder.hasEvents(changes, previous)) {
            this.sdk.offersApi.updateConfigs(holder.getFlows(this.sdk.flowFactory));
        }

        if(fullRefresh || ConfigHolder.hasSessionConfigVars(changes, previous)) {
            this.sdk.sessionTracker.setProfile(holder.getSessionConfig());
        }


        if(fullRefresh || ConfigHolder.hasEvents(changes, previous)) {
            this.sdk.rewards.updateConfig((CompletionState)holder.getFlow("rewards", this.sdk.flowFactory));
        }

        if(fullRefresh || ConfigHolder.hasDownload(changes, previous)) {
            this.sdk.rewards.setDownloadConfig(holder.getDownload());
        }


        if(fullRefresh || ConfigHolder.hasAssetsOrUrls(changes, previous)) {
            // Fixed retry settings used when fetching the video trailers
            DownloadConfig downloadConfig = new DownloadConfig(null);
            downloadConfig.setCoefficient(Double.valueOf(2.0D));
            downloadConfig.setInitialDelay(10.0D);
            downloadConfig.setMaxCount(2);
            downloadConfig.setMaxDelay(60);
            downloadConfig.setTimeout(30);
            this.sdk.configFetcher.configure(holder.getAdConfig(fullRefresh), downloadConfig);
        }

        if(fullRefresh || holder.eventsModified(changes, previous)) {
            this.sdk.urlLoader.setUrlInfos(holder.getUrlInfos(this.sdk.flowFactory));
        }

        // Both ad-network adapters are null before initApp. hyprmx also stays null when the HyprMX
        // SDK is unavailable, hence the null checks.
        if(this.sdk.adColony != null && (fullRefresh || holder.eventsAdded(changes, previous))) {
            this.sdk.adColony.setConfig(holder.getAdColonyConfigs(this.sdk.flowFactory));
        }

        if(this.sdk.hyprmx != null && (fullRefresh || holder.eventsRemoved(changes, previous))) {
            this.sdk.hyprmx.setConfig(holder.getHyprMxConfigs(this.sdk.flowFactory));
        }

        if(fullRefresh || ConfigHolder.hasEvents(changes, previous)) {
            synchronized(this.sdk) {
                // The whole pass holds the SdkCore monitor, so parentEvents and cachedEvents
                // cannot change while events are created and reconfigured.
                Set keys = this.sdk.getConfigKeys();
                Iterator keyIterator = keys.iterator();

                while(keyIterator.hasNext()) {
                    String eventName = (String)keyIterator.next();
                    // Names already in parentEvents are skipped, so this loop creates at most one
                    // SdkEvent per enabled event name.
                    if(!this.sdk.parentEvents.containsKey(eventName) && holder.getFlow(eventName, this.sdk.flowFactory).isEnabled()) {
                        // This passes a null info map, which the validation in ObroRioSdk allows.
                        SdkEvent event = ObroRioSdk.createEvent(eventName, null);
                        this.sdk.parentEvents.put(eventName, event);
                    }
                }

                Iterator eventIterator = this.sdk.cachedEvents.iterator();

                while(eventIterator.hasNext()) {
                    Event event = (Event)((WeakReference)eventIterator.next()).get();
                    if(event != null) {
                        // On a partial refresh, only cached events whose label is named in the
                        // changes get new flow config. On a full refresh, every live event does.
                        if(!fullRefresh && !holder.hasEvent(changes, event.getLabel())) {
                            continue;
                        }

                        event.setConfig(holder.getFlow(event.getLabel(), this.sdk.flowFactory));
                        event.invalidate("full refresh affects event");
                    } else {
                        this.sdk.logger.info("GC for event");
                        // Cleared weak references are pruned here as the list is walked.
                        eventIterator.remove();
                    }
                }
            }
        }

        synchronized(this.sdk) {
            // The holder is published last, under the same lock, so EventRunTask and getConfigKeys
            // see it only after every component has been updated from it.
            this.sdk.configHolder = holder;
        }

    }
}
