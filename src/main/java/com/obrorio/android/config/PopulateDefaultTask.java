/*
 * Builds the built-in DEFAULT_CONFIG scope: its TTL key, a default config URL entry and download
 * settings. The URL entry and download settings come from the JSON text of typed config objects.
 * It runs as the init task, or as RestoreStateTask's fallback when saved state fails to load.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.Scope;
import com.obrorio.android.download.DownloadConfig;

import org.json.JSONException;
import org.json.JSONObject;

final class PopulateDefaultTask implements Runnable {
    private ConfigManager owner;

    PopulateDefaultTask(ConfigManager configuration) {
        super();
        owner = configuration;
    }

    public final void run() {
        // Cleared first so PartialUpdateTask does not run init again.
        owner.initTask = null;
        ConfigManager.getHandler().assertThread();
        owner.logger.debug("populate default(init) config");
        try {
            UrlConfig urlconfig = new UrlConfig(null);
            // The address comes from ConfigManager.defaultUrl, so the system property can override
            // it.
            urlconfig.setUrl(ConfigManager.defaultUrl());
            urlconfig.setUrlInfo(UrlConfig.UrlInfo.System);
            urlconfig.setUrlInfo(
                    UrlConfig.UrlInfo.DeviceIds);
            urlconfig.setUrlInfo(UrlConfig.UrlInfo.User);
            urlconfig.setUrlInfo(UrlConfig.UrlInfo.App);
            DownloadConfig downloadconfig = new DownloadConfig(null);
            downloadconfig.setCoefficient(Double.valueOf(2.0));
            downloadconfig.setInitialDelay(10D);
            downloadconfig.setMaxCount(-1);
            downloadconfig.setMaxDelay(30);
            downloadconfig.setTimeout(10);
            
            JSONObject builderJson = new JSONObject(
                    "{\"" + Scope.DEFAULT_CONFIG.getTtlKey() + "\" : 60, " +
                     "\"urls\" : {" +
                     "               \"default_config\" : " + urlconfig.getPath() + "}, " +
                     "\"download\" : "+downloadconfig.getPath()+"}");
            
            // Setting the scope also schedules its first save.
            owner.setScope(Scope.DEFAULT_CONFIG, builderJson);
            owner.logger.log("initial config", owner.scopes[Scope.DEFAULT_CONFIG.getPriority()]);
            owner.regenerateConfig();
        } catch (JSONException jsonexception) {
            owner.logger.logError(jsonexception);
        }
    }
}
