/*
 * Turns config nodes into typed container configs, and containers into runnable flows. The static
 * createContainer picks a ContainerConfig subclass from the node's "container" value. createFlow
 * pairs a container with the context, device info, URL loader or SDK listener that the factory
 * holds. Both return null when no case applies, and createFlow also returns null for an SDK
 * container whose listener was never set.
 */
package com.obrorio.android.flowrunner;

import android.content.Context;

import com.obrorio.android.adcolony.AdColonyAdapter;
import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.event.Event;
import com.obrorio.android.hyprmx.HyprmxBridge;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.net.UrlLoader;

public final class FlowFactory {

	private Context context;
	private DeviceInfo deviceInfo;
	private UrlLoader urlLoader;

	public FlowFactory(Context context, DeviceInfo deviceInfo, UrlLoader urlLoader) {
		this.context = context;
		this.deviceInfo = deviceInfo;
		this.urlLoader = urlLoader;
	}

	public static ContainerConfig createContainer(ConfigNode node) {

		ContainerConfig result = null;

		// A plain ContainerConfig is built only to read the type, and the chosen subclass then
		// parses the same node again. For example, "popup" yields a PopupContainerConfig.
		ContainerConfig temporary = new ContainerConfig(node);
		if(temporary.getContainerType() != null) {

			switch(temporary.getContainerType()) {

			case FULLSCREEN : result = new FullscreenContainerConfig(node);
			break;

			case POPUP : result = new PopupContainerConfig(node);
			break;

			case VIDEO : result = new VideoContainerConfig(node);
			break;

			// These two types need no subclass, because the base config already reads
			// third_party_sdks.
			case ADCOLONY : case HYPRMX : result = new ContainerConfig(node);
			break;

			default : break;
			}
		}

		return result;
	}


	public final Flow createFlow(ContainerConfig config, FlowManager flowHost, Event source) {

		Flow result = null;
		
		// The precondition is a non-null config of known type, because a switch on a null enum
		// throws NullPointerException.
		switch(config.getContainerType()) {

		case FULLSCREEN : {
			// The casts rely on createContainer having built the matching subclass for each type.
			result = new WebFlow(this.context, (FullscreenContainerConfig) config, this.deviceInfo, flowHost, this, source);
		} break;

		case POPUP : {
			result = new PopupWebFlow(this.context, (PopupContainerConfig) config, this.deviceInfo, flowHost, this, source);
		} break;

		case VIDEO : {
			result = new VideoFlow(this.urlLoader, (VideoContainerConfig) config);
		} break;

		case ADCOLONY : {
			
			// Without a listener set through setAdColonyListener, the result stays null.
			if(this.adColonyListener != null) {
				
				result = new AdColonyFlow(config, this.adColonyListener);
			}
		} break;

		case HYPRMX : {
			
			if(this.hyprmxListener != null) {
				
				result = new HyprmxFlow(config, this.hyprmxListener);
			}
		} break;

		default : break;
		}

		return result;
	}

	private AdColonyAdapter adColonyListener;

	public final void setAdColonyListener(AdColonyAdapter listener) {

		this.adColonyListener = listener;
	}
	
	private HyprmxBridge hyprmxListener;

	public final void setHyprmxListener(HyprmxBridge listener) {

		this.hyprmxListener = listener;
	}
}
