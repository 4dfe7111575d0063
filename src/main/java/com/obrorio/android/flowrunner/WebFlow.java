/*
 * Launches a web container activity for a fullscreen or popup container and acts on the selection
 * made in it. execute builds the flow and navbar URLs through DeviceInfo and puts them into an
 * intent with the vic, an optional allowed orientation and, for selector containers, the
 * container_config JSON, then starts the activity. The constructor registers a
 * WebFlowActivityListener with the host's ViewHub. When the container activity is destroyed with a
 * selected label, that listener calls addSelectedFlow, which builds the flow from
 * container_config/selector_flows and hands it to the host. preload builds a view ahead of time
 * through PreloadTask, and retire unregisters the listener.
 */
package com.obrorio.android.flowrunner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerView;

import java.util.Hashtable;

public class WebFlow extends Flow {

	protected Context context;
	FullscreenContainerConfig config;
	private DeviceInfo deviceInfo;
	private FlowFactory flowFactory;
	private FlowManager flowHost;
	Event source;
	/**
	 * Static, so views preloaded by any WebFlow share one table keyed by vic.
	 */
	static Hashtable webContainers = new Hashtable();
	Logger logger = Logger.getInstance().forOwner(this);
	/**
	 * Bound to the main looper, so PreloadTask builds views on the main thread whatever thread
	 * calls preload.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ViewHub.ActivityCallbacks activityListener;

	public WebFlow(Context context, FullscreenContainerConfig config, DeviceInfo deviceInfo, FlowManager flowHost, FlowFactory flowFactory, Event source) {
		this.context = context;
		this.config = config;
		this.deviceInfo = deviceInfo;
		this.flowFactory = flowFactory;
		this.flowHost = flowHost;
		this.source = source;

		logger.e("create webflow " + this.toString());
		// The listener is registered only when a host exists, and the cast requires that host to
		// be a DefaultFlowManager.
		this.activityListener = new WebFlowActivityListener(this, flowHost);
		if(flowHost != null) {
			((DefaultFlowManager) flowHost).getActivityMonitor().addCallbacks(this.activityListener);
		}
	}

	public static WebContainerView getWebContainer(String flow) {
		return (WebContainerView) webContainers.get(flow);
	}

	@Override
	protected final void execute() {
		
		TaskRunner.getInstance().checkThread();
		logger.e("trigger");
		String flowUrl = this.deviceInfo.buildUrl(this.config.getFlowUrls());
		String navBarUrl = this.deviceInfo.buildUrl(this.config.getNavbarUrls());
		String vic = this.config.getVic();
		Intent intent = this.createIntent();
		intent.putExtra("url", flowUrl);
		intent.putExtra("nav_bar_url", navBarUrl);
		intent.putExtra("vic", vic);
		// For example, "landscape" adds the extra allowed_orientation "landscape", while a missing
		// or unmatched value adds nothing.
		FullscreenContainerConfig.Orientation allowedOrientation = FullscreenContainerConfig.Orientation.fromValue(this.config.node.getObject("container_config", "{}").getString("allowed_orientations", null));
		if(allowedOrientation != null) {

			intent.putExtra("allowed_orientation", allowedOrientation.getValue());
		}

		// The full container_config JSON goes into the intent only when the container lists
		// selector_flows.
		if(this.config.node.getObject("container_config", "{}").has("selector_flows")) {
			logger.e("container_config exists, and we are in selector flow");
			intent.putExtra("container_config", this.config.getContainerConfigJson());
		}

		logger.e("url: " + flowUrl);
		logger.e("nav_bar_url: " + navBarUrl);
		logger.e("vic: " + vic);

		this.context.startActivity(intent);			
	}

	public final void preload(boolean preRender) {
		
		String flowUrl = this.deviceInfo.buildUrl(this.config.getFlowUrls());
		String navBarUrl = this.deviceInfo.buildUrl(this.config.getNavbarUrls());
		String vic = this.config.getVic();
		String containerConfig = this.config.getContainerConfigJson();
		// preload reads source.getLabel(), so the source event must be non-null here.
		logger.e("preLoad " + this.source.getLabel() + " " + this.toString());
		this.handler.post(new PreloadTask(this, preRender, vic, containerConfig, flowUrl, navBarUrl));
	}

	public final void addSelectedFlow(String selectedFlowLabel) {

		TaskRunner.getInstance().checkThread();
		logger.e("addSelectedFlow: " + selectedFlowLabel);
		// The host's addSelectorFlow queues this flow and starts it at once, so flowHost must be
		// non-null.
		this.flowHost.addSelectorFlow(this.createSelectedFlow(selectedFlowLabel));			
	}

	private Flow createSelectedFlow(String selectedFlowLabel) {

		TaskRunner.getInstance().checkThread();
		logger.e("createSelectedFlow: " + selectedFlowLabel);
		Flow selectedFlow = null;
		if(config == null) {

			logger.e("no config");
		} else {

			// WebFlowActivityListener calls this only for labels present in selector_flows, so the
			// lookup finds a real entry rather than the empty default.
			ConfigNode selectionNode = this.config.node.getObject("container_config", "{}").getObject("selector_flows", "{}");
			selectedFlow = this.flowFactory.createFlow(
					FlowFactory.createContainer(selectionNode.getObject(selectedFlowLabel, "{}")),
					this.flowHost,
					this.source);
		}
		return selectedFlow;
	}

	/**
	 * PopupWebFlow overrides this to change the activity class. execute adds its extras to
	 * whatever intent this returns.
	 */
	protected Intent createIntent() {

		return new Intent(this.context, WebContainerActivity.class);
	}

	public final void retire() {

		// These checks match the constructor, which registers the listener only when flowHost is
		// non-null.
		if(this.activityListener != null && this.flowHost != null) {

			logger.e("retire " + this.toString());
			((DefaultFlowManager) this.flowHost).getActivityMonitor().removeCallbacks(this.activityListener);
		}
	}
}
