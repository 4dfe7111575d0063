/*
 * Subtype of FullscreenContainerConfig used for "popup" containers, so that FlowFactory can cast
 * it for PopupWebFlow.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.config.ConfigNode;

public final class PopupContainerConfig extends FullscreenContainerConfig {

	public PopupContainerConfig(ConfigNode node) {
		
		super(node);
	}
}
