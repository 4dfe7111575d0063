/*
 * Reaches the AdColony SDK only through reflection, so nothing here fails to link when the SDK is
 * absent. The constructor resolves every class and method once. sdkClass is assigned last, so
 * isInstalled is true only if all lookups succeeded. Each public method logs, checks isInstalled,
 * and calls a static SDK method through its cached Method; invocation failures are logged rather
 * than thrown. Listener registration builds java.lang.reflect.Proxy instances of the SDK listener
 * interfaces, and their handlers forward to this package's listener classes. The package-visible
 * popup and reward handles serve V4vcPopup and V4vcRewardHandler.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.obrorio.android.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

final class AdColonySdkBridge {

    /**
     * Package-visible handles that V4vcPopup uses to build, chain, listen to and show a popup.
     */
    volatile Class v4vcPopupClass;
    volatile Class showListenerClass;
    volatile Method setPrePopupMethod;
    volatile Method setPostPopupMethod;
    volatile Method showMethod;
    volatile Method addShowListenerMethod;

    /**
     * Non-null only after every lookup in the constructor succeeded; isInstalled tests it.
     */
    private volatile Class sdkClass;

    private volatile Method configureMethod;
    private volatile Method pauseMethod;
    private volatile Method resumeMethod;
    private volatile Method addV4vcListenerMethod;
    private volatile Method addAvailabilityListenerMethod;
    private volatile Method setCustomIdMethod;

    /**
     * Accessors that V4vcRewardHandler calls on the SDK's reward object.
     */
    volatile Method isRewardGrantedMethod;
    volatile Method getRewardNameMethod;
    volatile Method getRewardAmountMethod;

    private volatile Class zoneListenerClass;
    private volatile Class v4vcListenerClass;
    private Logger logger;

    /**
     * Looks the AdColony SDK up by its class names; when any part is missing the SDK counts as
     * not installed.
     */
    AdColonySdkBridge() {
        logger = Logger.getInstance().forObject(this);
        String p = "com.jirbo.adcolony.";
        try {
            // Each Class.forName may throw ClassNotFoundException, and the first one to throw
            // skips every later lookup.
            Class sdk = Class.forName(p + "AdColony");
            zoneListenerClass = Class.forName(p + "AdColonyAdAvailabilityListener");
            v4vcListenerClass = Class.forName(p + "AdColonyV4VCListener");
            v4vcPopupClass = Class.forName(p + "AdColonyV4VCAd");
            showListenerClass = Class.forName(p + "AdColonyAdListener");
            Class reward = Class.forName(p + "AdColonyV4VCReward");
            configureMethod = sdk.getMethod("configure", Activity.class, String.class, String.class, String[].class);
            pauseMethod = sdk.getMethod("pause");
            resumeMethod = sdk.getMethod("resume", Activity.class);
            addV4vcListenerMethod = sdk.getMethod("addV4VCListener", v4vcListenerClass);
            addAvailabilityListenerMethod = sdk.getMethod("addAdAvailabilityListener", zoneListenerClass);
            setCustomIdMethod = sdk.getMethod("setCustomID", String.class);
            setPrePopupMethod = v4vcPopupClass.getMethod("withConfirmationDialog");
            setPostPopupMethod = v4vcPopupClass.getMethod("withResultsDialog");
            showMethod = v4vcPopupClass.getMethod("show");
            addShowListenerMethod = v4vcPopupClass.getMethod("withListener", showListenerClass);
            isRewardGrantedMethod = reward.getMethod("success");
            getRewardNameMethod = reward.getMethod("name");
            getRewardAmountMethod = reward.getMethod("amount");
            // Assigned last: if any earlier lookup throws, the fields already set keep their
            // values but isInstalled remains false.
            sdkClass = sdk;
        } catch (ClassNotFoundException e) {
            logger.warn("AdColony SDK not found");
        } catch (NoSuchMethodException e) {
            logger.warn("AdColony SDK not supported: " + e.getMessage());
        }
    }

    public final void pause() {
        logger.trace("pause");

        if (isInstalled()) {
            try {
                // Static SDK methods are invoked with a null receiver.
                pauseMethod.invoke(null);
            } catch (IllegalAccessException e) {
                logger.error(e);
            } catch (InvocationTargetException e2) {
                logger.error(e2);
            }
        } else {
            logger.warn("not installed");
        }
    }

    public final void resume(Activity activity) {
        logger.trace("resume");
        // activity must be non-null, because its class name is logged before the installed check.
        logger.param("context", activity.getLocalClassName());

        if (isInstalled()) {
            try {
                resumeMethod.invoke(null, activity);
            } catch (IllegalAccessException e) {
                logger.error(e);
            } catch (InvocationTargetException e2) {
                logger.error(e2);
            }
        } else {
            logger.warn("not installed");
        }
    }

    /**
     * Configures the SDK with the activity, client options string, app id and zone ids;
     * ConfigureTask supplies the default zone's values.
     */
    public final void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        logger.trace("configure");
        logger.param("context", activity.getLocalClassName());
        logger.param("clientOptions", clientOptions);
        logger.param("appId", appId);
        logger.param("zoneIds", Arrays.toString(zoneIds));

        if (isInstalled()) {
            try {
                // zoneIds arrives as a String[], matching the array parameter looked up for
                // configure.
                configureMethod.invoke(null, activity, clientOptions, appId, zoneIds);
            } catch (IllegalAccessException e3) {
                logger.error(e3);
            } catch (InvocationTargetException e4) {
                logger.error(e4);
            }
        } else {
            logger.warn("not installed");
        }
    }

    /**
     * Wraps listener so SDK availability changes reach
     * AvailabilityListener.notifyAvailabilityChange.
     */
    public final void addAvailabilityListener(AvailabilityListener listener) {
        logger.trace("addAdAvailabilityListener");

        if (isInstalled()) {
            try {
                // The proxy implements the SDK listener interface, loaded through that interface's
                // own class loader, and routes every call to AvailabilityHandler.
                Object target = Proxy.newProxyInstance(zoneListenerClass.getClassLoader(), new Class[]{zoneListenerClass}, new AvailabilityHandler(this, listener));
                addAvailabilityListenerMethod.invoke(null, target);
            } catch (IllegalAccessException e2) {
                logger.error(e2);
            } catch (InvocationTargetException e3) {
                logger.error(e3);
            }
        } else {
            logger.warn("not installed");
        }
    }

    public final void addV4vcListener(RewardCallback listener) {
        logger.trace("addV4VCListener");

        if (isInstalled()) {
            try {
                // Same proxy scheme, with V4vcRewardHandler reading each reward.
                Object target = Proxy.newProxyInstance(v4vcListenerClass.getClassLoader(), new Class[]{v4vcListenerClass}, new V4vcRewardHandler(this, listener));
                addV4vcListenerMethod.invoke(null, target);
            } catch (IllegalAccessException e2) {
                logger.error(e2);
            } catch (InvocationTargetException e3) {
                logger.error(e3);
            }
        } else {
            logger.warn("not installed");
        }
    }

    /**
     * ConfigureTask calls this before configure when the adapter has a custom id.
     */
    public final void setCustomId(String customId) {
        logger.trace("setCustomId");
        logger.param("customId", customId);

        if (isInstalled()) {
            try {
                setCustomIdMethod.invoke(null, customId);
            } catch (IllegalAccessException e) {
                logger.error(e);
            } catch (InvocationTargetException e2) {
                logger.error(e2);
            }
        } else {
            logger.warn("not installed");
        }
    }

    public final boolean isInstalled() {
        return sdkClass != null;
    }

}
