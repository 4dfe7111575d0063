/*
 * Contract for running an event's flows in sequence: fire starts a batch, addFlow and
 * addSelectorFlow append to it, and getState tells whether the manager is free.
 */
package com.obrorio.android.flowrunner;

import com.obrorio.android.event.Event;

public interface FlowManager {

	enum FlowState {
		
		Available,
		Unavailable
	};

	FlowState getState();

	void fire(Event event, Flow[] flows, Runnable beforeCloseCallback);

	void addFlow(Flow flow);

	void addSelectorFlow(Flow flow);
}
