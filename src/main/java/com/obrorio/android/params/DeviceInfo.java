/*
 * Holds the sources that the setters hand in. buildUrl() turns a UrlConfig into a URL by expanding
 * each listed UrlInfo group into named parameters. A group may include other groups (App, Base,
 * System). The parameters collect in an insertion-ordered map, so a key put twice keeps its first
 * position and takes the later value. Null values are left out, and keys and values are
 * URL-encoded. The setters and buildUrl share one lock, so each URL is built from one set of
 * sources.
 */
package com.obrorio.android.params;

import com.obrorio.android.config.UrlConfig;
import com.obrorio.android.rewards.CompletionState;
import com.obrorio.android.session.ExtraStore;
import com.obrorio.android.session.IdStore;
import com.obrorio.android.session.UserProfile;
import com.obrorio.android.util.AppInitializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds request URLs: the configured url plus the query parameters of each group named in its
 * url_info list, read from the ids, custom params, user profile, app facts and completion state
 * the SDK hands in.
 */
public final class DeviceInfo {
    /**
     * Source of the "video" group; its keys are joined with commas.
     */
    public interface Provider {
        Set keys();
    }

    /**
     * Each source may still be null; its groups then put null, which buildUrl leaves out of the
     * URL.
     */
    private Provider keysProvider;
    private IdStore ids;
    private ExtraStore customParams;
    private UserProfile profile;
    private AppInitializer app;
    private CompletionState completions;

    public synchronized void setKeysProvider(Provider provider) {
        this.keysProvider = provider;
    }

    public synchronized void applyConfig(IdStore ids, ExtraStore customParams, UserProfile profile) {
        this.ids = ids;
        this.customParams = customParams;
        this.profile = profile;
    }

    public synchronized void setInitializer(AppInitializer app) {
        this.app = app;
    }

    /** Keeps the reward completion state whose issued ids go out with the "completions" group. */
    public synchronized void save(CompletionState state) {
        this.completions = state;
    }

    public synchronized String buildUrl(UrlConfig config) {
        String url = config.getUrl();
        // An empty url is returned as is, with no parameters.
        if (url.length() == 0) {
            return url;
        }
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (UrlConfig.UrlInfo info : config.getUrlInfos()) {
            addGroup(info, params);
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // A skipped null does not advance the separator, so the next real parameter still gets
            // '?' when it is first.
            if (e.getValue() == null) {
                continue;
            }
            // String.valueOf gives numbers such as ts as decimal text. URLEncoder uses form
            // encoding, so a space becomes '+'.
            sb.append(separator).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Composite groups call the leaf cases, so Base and App both put app_id; the map keeps a
     * single entry.
     */
    private void addGroup(UrlConfig.UrlInfo info, Map<String, Object> params) {
        switch (info) {
            case App:
                addGroup(UrlConfig.UrlInfo.AppId, params);
                addGroup(UrlConfig.UrlInfo.AppVersion, params);
                params.put("package", app == null ? null : app.getPackageName());
                break;
            case Base:
                addGroup(UrlConfig.UrlInfo.AppId, params);
                addGroup(UrlConfig.UrlInfo.Sid, params);
                addGroup(UrlConfig.UrlInfo.SdkVersion, params);
                break;
            case AppId:
                params.put("app_id", ids == null ? null : ids.getAppId());
                break;
            case Sid:
                params.put("sid", ids == null ? null : ids.getSid());
                break;
            case Completions:
                params.put("completions", completions == null ? null : join(completions.getIssuedIds()));
                break;
            case CustomParams:
                // Custom keys are put as they stand. A custom "sid" therefore replaces the sid
                // value but keeps the sid position, if sid came first.
                if (customParams != null) {
                    for (Object key : customParams.getKeys()) {
                        params.put((String) key, customParams.getString((String) key));
                    }
                }
                break;
            case DeviceIds:
                params.put("device_id", app == null ? null : app.getDeviceId());
                break;
            case Display:
                params.put("display", app == null ? null : app.getDisplay());
                break;
            case ExtendedApi:
                params.put("extended_api", "1");
                break;
            case System:
                addGroup(UrlConfig.UrlInfo.Os, params);
                addGroup(UrlConfig.UrlInfo.OsVersion, params);
                params.put("model", app == null ? null : app.getModel());
                break;
            case Localization:
                params.put("locale", app == null ? null : app.getLocale());
                break;
            case Timestamp:
                // The current time in milliseconds at build time, so two URLs built at different
                // times differ.
                params.put("ts", System.currentTimeMillis());
                break;
            case User:
                // Without a profile the whole user group is left out, not sent with null values.
                if (profile != null) {
                    params.put("age", profile.getAge());
                    params.put("gender", profile.getGender().getLetter());
                    params.put("payer_profile", profile.getPayerProfile().getValue());
                    params.put("level", profile.getLevel());
                    params.put("user_creation_time", profile.getCreationTime());
                    params.put("visit_timestamps", join(Arrays.asList(profile.getVisitTimestamps())));
                    params.put("visit_lengths", join(Arrays.asList(profile.getVisitLengths())));
                }
                break;
            case Video:
                params.put("video", keysProvider == null ? null : join(keysProvider.keys()));
                break;
            case SdkVersion:
                params.put("sdkver", app == null ? null : app.getSdkVersion());
                break;
            case UserAgent:
                params.put("ua", app == null ? null : app.getUserAgent());
                break;
            case Os:
                params.put("os", "android");
                break;
            case OsVersion:
                params.put("os_version", app == null ? null : app.getOsVersion());
                break;
            case AppVersion:
                params.put("appver", app == null ? null : app.getAppVersion());
                break;
            // A group with no case here adds nothing.
            default:
                break;
        }
    }

    /**
     * Joins values as "a,b,c". An empty iterable gives "", which is not null, so the parameter
     * still appears, for example "video=".
     */
    private static String join(Iterable values) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this exception only wraps the checked one.
            throw new RuntimeException(e);
        }
    }
}
