// Stand-in for the NativeX Monetization SDK's entry class, which no Maven Central registry serves.
// A session opens at once with the offer wall enabled, a fetch makes the placement's ad ready, and
// showing it reports display then dismissal. It never redeems rewards.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.EnumMap;
import java.util.Map;

public class MonetizationManager {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean sessionOpen;
    /** Ready ads, each with the listener given to its fetch. */
    private static final Map<NativeXAdPlacement, OnAdEventV2> readyAds =
            new EnumMap<NativeXAdPlacement, OnAdEventV2>(NativeXAdPlacement.class);

    public static void createSession(Context context, String appId, String userId,
                                     final SessionListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                sessionOpen = true;
                listener.createSessionCompleted(true, true, "session created");
            }
        });
    }

    public static void setRewardListener(RewardListener listener) {
        // This stand-in redeems no rewards, so the listener is never called.
    }

    public static synchronized boolean isAdReady(NativeXAdPlacement placement) {
        return readyAds.containsKey(placement);
    }

    public static void fetchAd(Activity activity, final NativeXAdPlacement placement, final OnAdEventV2 listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!sessionOpen) {
                    send(listener, AdEvent.ERROR, placement, "no session");
                    return;
                }
                synchronized (MonetizationManager.class) {
                    readyAds.put(placement, listener);
                }
                send(listener, AdEvent.FETCHED, placement, "ad fetched");
            }
        });
    }

    /** Events of the shown ad go to the given listener, or to the fetch's listener when it is null. */
    public static synchronized void showReadyAd(Activity activity, final NativeXAdPlacement placement, OnAdEventV2 listener) {
        if (!readyAds.containsKey(placement)) {
            return;
        }
        // The ad is used up before its events go out, so a listener sees it as no longer ready.
        OnAdEventV2 fetchListener = readyAds.remove(placement);
        final OnAdEventV2 target = listener != null ? listener : fetchListener;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                send(target, AdEvent.DISPLAYED, placement, "ad displayed");
                send(target, AdEvent.DISMISSED, placement, "ad dismissed");
            }
        });
    }

    private static void send(OnAdEventV2 listener, AdEvent event, NativeXAdPlacement placement, String message) {
        if (listener != null) {
            listener.onEvent(event, new AdInfo(placement), message);
        }
    }
}
