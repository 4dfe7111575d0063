/*
 * Runnable that WebFlow.preload posts to a main-looper handler. It builds a WebContainerView ahead
 * of display, loads the flow and navbar URLs into it, and stores it in WebFlow's static
 * webContainers table under the vic. WebFlow.getWebContainer reads it back by that key, and a
 * later preload for the same vic replaces the earlier view.
 */
package com.obrorio.android.flowrunner;

import android.content.MutableContextWrapper;

import com.obrorio.android.views.webcontainer.WebContainerView;

final class PreloadTask implements Runnable {
	
	private boolean preRender;
	private String url, navBarUrl, vic, containerConfig;
	private WebFlow flow;

	PreloadTask(WebFlow webFlow, boolean preRender, String vic, String containerConfig, String flowUrl, String navBarUrl) {
		
		this.flow = webFlow;
		this.preRender = preRender;
		this.url = flowUrl;
		this.navBarUrl = navBarUrl;
		this.vic = vic;
		this.containerConfig = containerConfig;
	}

	@Override
	public final void run() {

		// The view is given a MutableContextWrapper, whose base context can be replaced through
		// setBaseContext, rather than the flow's context itself.
		MutableContextWrapper wrapperContext = new MutableContextWrapper(this.flow.context);
		WebContainerView webContainer;
		// preRender picks the constructor overload that takes the extra true argument.
		if(this.preRender) {
			webContainer = new WebContainerView(wrapperContext, true, this.vic, this.containerConfig);
		} else {
			webContainer = new WebContainerView(wrapperContext, this.vic, this.containerConfig);
		}
		webContainer.load(this.url, this.navBarUrl);

		WebFlow.webContainers.put(this.vic, webContainer);
	}
}
