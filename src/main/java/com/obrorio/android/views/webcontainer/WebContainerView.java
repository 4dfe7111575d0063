/*
 * Stacks two WebViews vertically, the nav bar at its content height and the flow page filling the
 * rest. load stores the urls, and loadPages loads them once: at once for a pre-rendered view,
 * otherwise when the view is attached to a window. A later load call clears the once-flag. Both
 * WebViews run JavaScript and expose a Bridge named "obrorio", through which pages send issued
 * JSON to PendingViewManager, read the container config string and reach the Host.
 */
package com.obrorio.android.views.webcontainer;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.PendingViewManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offer wall's view: an optional nav bar page above the flow page. Both pages reach the SDK
 * through the "obrorio" JavaScript object: issued(json) hands issued rewards to the hub,
 * selectFlow(label) and close() end the container through its host.
 */
public final class WebContainerView extends LinearLayout {
    public interface Host {
        void onSelectFlow(String label);

        void onClose();
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private final boolean preRender;
    private final String vic;
    private final String containerConfig;
    private final WebView navBar;
    private final WebView page;
    /**
     * Set by the hosting activity; selectFlow and close calls made while it is null are ignored.
     */
    private Host host;
    private String url;
    private String navBarUrl;
    /**
     * Stops a second attach, such as a pre-rendered view being moved into an activity, from
     * reloading the pages.
     */
    private boolean loaded;

    public WebContainerView(Context context, String vic, String containerConfig) {
        this(context, false, vic, containerConfig);
    }

    /** A pre-rendered view loads its pages at once; otherwise they load when the view is shown. */
    public WebContainerView(Context context, boolean preRender, String vic, String containerConfig) {
        super(context);
        this.preRender = preRender;
        this.vic = vic;
        this.containerConfig = containerConfig;
        setOrientation(VERTICAL);
        navBar = createWebView(context);
        page = createWebView(context);
        addView(navBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the page take all the space the nav bar leaves.
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private WebView createWebView(Context context) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside the WebView instead of handing URLs
        // to another app.
        view.setWebViewClient(new WebViewClient());
        view.addJavascriptInterface(new Bridge(), "obrorio");
        return view;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public void load(String url, String navBarUrl) {
        this.url = url;
        this.navBarUrl = navBarUrl;
        loaded = false;
        if (preRender) {
            loadPages();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadPages();
    }

    private void loadPages() {
        // Nothing loads before load has supplied a url, so an attach that comes first does nothing
        // and the pages load on the next call.
        if (loaded || url == null) {
            return;
        }
        loaded = true;
        logger.debug("load " + vic + " " + url);
        page.loadUrl(url);
        // A null or empty nav bar url hides the nav bar with GONE, so the page takes the full
        // height.
        if (navBarUrl != null && navBarUrl.length() > 0) {
            navBar.loadUrl(navBarUrl);
        } else {
            navBar.setVisibility(GONE);
        }
    }

    /** The calls the pages make. */
    final class Bridge {
        @JavascriptInterface
        public void issued(String json) {
            // Malformed JSON is only logged, and nothing reaches PendingViewManager.
            try {
                PendingViewManager.getInstance().handleJson(new JSONObject(json));
            } catch (JSONException e) {
                logger.error(e);
            }
        }

        @JavascriptInterface
        public void selectFlow(String label) {
            if (host != null) {
                host.onSelectFlow(label);
            }
        }

        @JavascriptInterface
        public void close() {
            if (host != null) {
                host.onClose();
            }
        }

        @JavascriptInterface
        public String getContainerConfig() {
            return containerConfig;
        }
    }
}
