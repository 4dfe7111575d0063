/*
 * A Flow that, when run, asks the HyprmxBridge to show the content for the container's vic, which
 * is read once at construction.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.hyprmx.HyprmxBridge;

public final class HyprmxFlow extends Flow {

	private final String vic;
	private final HyprmxBridge hyprmxListener;

	public HyprmxFlow(ContainerConfig container, HyprmxBridge listener) {
		
		this.vic = container.getVic();
		this.hyprmxListener = listener;
	}

	@Override
	protected final void execute() {
		
		this.hyprmxListener.show(this.vic);
	}
}
