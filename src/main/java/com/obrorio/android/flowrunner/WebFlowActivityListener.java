/*
 * ViewHub callback owned by one WebFlow that reacts to the next activity destruction it is told
 * about. If the destroyed activity is a web container that reports a selected label listed under
 * selector_flows, the WebFlow queues that flow. Otherwise, if the activity reported a vic, the
 * source event is told the container closed. In both cases the listener then unregisters itself,
 * even for an unrelated activity, so it handles only one destruction.
 */
package com.obrorio.android.flowrunner;

import android.app.Activity;

import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

final class WebFlowActivityListener implements ViewHub.ActivityCallbacks {

	private WebFlow flow;
	private FlowManager host;

	WebFlowActivityListener(WebFlow webFlow, FlowManager manager) {
		this.flow = webFlow;
		this.host = manager;
	}

	@Override
	public final void onActivityStarted(Class activityClass) {


	}

	@Override
	public final void onActivityDestroyed(Activity activity) {

		TaskRunner.getInstance().checkThread();
		String label = activity.getClass().getName();
		this.flow.logger.e("onActivityDestroyed: " + label);
		String selectedFlowLabel = null;

		String vic = null;
		if(activity instanceof WebContainerActivity) {
			selectedFlowLabel = ((WebContainerActivity) activity).getSelectedFlow();
			vic = ((WebContainerActivity) activity).getVic();
		} else if(activity instanceof WebContainerPopupActivity) {
			selectedFlowLabel = ((WebContainerPopupActivity) activity).getSelectedFlow();
			vic = ((WebContainerPopupActivity) activity).getVic();
		}

		// A label missing from selector_flows is dropped without telling the event, because the
		// vic branch runs only when no label was reported.
		if(selectedFlowLabel != null) {
			if(this.flow.config.node.getObject("container_config", "{}").getObject("selector_flows", "{}").has(selectedFlowLabel)) {
				this.flow.addSelectedFlow(selectedFlowLabel);
			}
		} else if(vic != null) {
			this.flow.source.onContainerClosed(vic);
		}

		((DefaultFlowManager) this.host).getActivityMonitor().removeCallbacks(this);
	}
}
