/*
 * A WebFlow whose only difference is the activity it launches. Overriding createIntent makes
 * execute start WebContainerPopupActivity instead of WebContainerActivity. URL building, extras,
 * preloading and selector handling all come from WebFlow.
 */
package com.obrorio.android.flowrunner;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.event.Event;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

public final class PopupWebFlow extends WebFlow {

	public PopupWebFlow(
			Context context,
			PopupContainerConfig config,
			DeviceInfo deviceInfo,
			FlowManager flowHost,
			FlowFactory flowFactory,
			Event source) {
		
		super(context, config, deviceInfo, flowHost, flowFactory, source);
	}

	@Override
	protected final Intent createIntent() {
		
		return new Intent(this.context, WebContainerPopupActivity.class);
	}
}
