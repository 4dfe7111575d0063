/*
 * Hosts a WebContainerView as the activity's content. onCreate applies the intent's allowed
 * orientation and reuses a view already built for the intent's vic if its context can be rebound;
 * otherwise it builds and loads a new one. It then tells PendingViewManager the activity started,
 * and onDestroy reports the destroy. The view calls back through Host: a chosen flow label is
 * stored for getSelectedFlow and, like close, finishes the activity.
 */
package com.obrorio.android.views.webcontainer;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.obrorio.android.flowrunner.WebFlow;
import com.obrorio.android.views.PendingViewManager;

/**
 * The full-screen offer wall: shows the web container for the intent's "url" and "nav_bar_url"
 * (or the view pre-rendered for its "vic") and reports its start and its close to the hub.
 */
public class WebContainerActivity extends Activity implements WebContainerView.Host {
    private String vic;
    private String selectedFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        vic = intent.getStringExtra("vic");
        String orientation = intent.getStringExtra("allowed_orientation");
        // Any other value, or none, leaves the requested orientation unchanged.
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        WebContainerView view = vic == null ? null : WebFlow.getWebContainer(vic);
        // The reused view is rebound to this activity's context and detached from any previous
        // parent, since a view can have only one parent when setContentView adds it.
        if (view != null && view.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) view.getContext()).setBaseContext(this);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            // Also taken when a cached view exists but its context is not a MutableContextWrapper.
            view = new WebContainerView(this, vic, intent.getStringExtra("container_config"));
            view.load(intent.getStringExtra("url"), intent.getStringExtra("nav_bar_url"));
        }
        view.setHost(this);
        setContentView(view);
        PendingViewManager.getInstance().activityStarted(getClass());
    }

    @Override
    protected void onDestroy() {
        PendingViewManager.getInstance().activityDestroyed(this);
        super.onDestroy();
    }

    /** The flow the page chose to run next, or null. */
    public String getSelectedFlow() {
        return selectedFlow;
    }

    public String getVic() {
        return vic;
    }

    @Override
    public void onSelectFlow(String label) {
        selectedFlow = label;
        finish();
    }

    @Override
    public void onClose() {
        finish();
    }
}
