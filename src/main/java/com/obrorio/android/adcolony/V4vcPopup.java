/*
 * Wraps one SDK V4VC ad object for a zone. The object is built reflectively through the bridge and
 * optionally chained through its confirmation and results dialog calls. withListener attaches a
 * proxied SDK ad listener and returns this, and show displays the ad; ShowTask calls them in that
 * order. When popup is null, both only log a warning.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class V4vcPopup {

    private volatile Object popup;
    private volatile Class listenerClass;

    private volatile Method addListenerMethod;
    private volatile Method showMethod;

    private Logger logger;

    /**
     * beforeEnabled applies withConfirmationDialog and afterEnabled applies withResultsDialog, in
     * that order; each returned object replaces result.
     */
    public V4vcPopup(AdColonySdkBridge bridge, String zoneId, boolean beforeEnabled, boolean afterEnabled) {
        logger = Logger.getInstance().forObject(this);

        logger.trace("init");
        logger.param("zoneId", zoneId);
        logger.param("dialogBefore", Boolean.valueOf(beforeEnabled));
        logger.param("dialogAfter", Boolean.valueOf(afterEnabled));

        Object result = null;

        if (bridge.isInstalled()) {
            try {
                result = bridge.v4vcPopupClass.getConstructor(String.class).newInstance(zoneId);
                // The handles are copied right after construction succeeds, so they are set
                // whenever a popup object exists.
                showMethod = bridge.showMethod;
                listenerClass = bridge.showListenerClass;
                addListenerMethod = bridge.addShowListenerMethod;
                if (beforeEnabled) {
                    result = bridge.setPrePopupMethod.invoke(result);
                }
                if (afterEnabled) {
                    result = bridge.setPostPopupMethod.invoke(result);
                }
            } catch (InstantiationException e) {
                logger.warn(e.getMessage());
                logger.logStackTrace(e);
            } catch (IllegalAccessException e2) {
                logger.warn(e2.getMessage());
                logger.logStackTrace(e2);
            } catch (InvocationTargetException e3) {
                logger.warn(e3.getMessage());
                logger.logStackTrace(e3);
            } catch (NoSuchMethodException e4) {
                logger.warn(e4.getMessage());
                logger.logStackTrace(e4);
            }
        } else {
            logger.info("not installed");
        }
        // Keeps whatever was reached: null when the SDK is absent or construction failed,
        // otherwise the object from the last chaining step that succeeded.
        popup = result;
    }

    public final V4vcPopup withListener(ShowListener listener) {
        logger.trace("withListener");
        if (popup == null) {
            logger.warn("not initialized");
        } else {
            // The proxy implements the SDK ad-listener interface; ShowHandler turns its start and
            // finish calls into ShowListener calls.
            Object target = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, new ShowHandler(this, listener));
            try {
                addListenerMethod.invoke(popup, target);
            } catch (IllegalAccessException e) {
                logger.error(e);
            } catch (InvocationTargetException e2) {
                logger.error(e2);
            }
        }
        return this;
    }

    public final void show() {
        logger.trace("show");
        if (popup == null) {
            logger.warn("not initialized");
            return;
        }
        try {
            // Invocation errors, including exceptions thrown inside the SDK, are logged and not
            // rethrown.
            showMethod.invoke(popup);
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (InvocationTargetException e2) {
            logger.error(e2);
        }
    }

}
