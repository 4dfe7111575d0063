/*
 * Runs on the main looper and passes a status to the event's listener together with the owner cast
 * to SdkEvent. Listener and owner are read again at run time, since either may be cleared or
 * collected between post and run; if either is null the status is only logged.
 */
package com.obrorio.android.event;

import com.obrorio.android.OffersState;
import com.obrorio.android.SdkEvent;

/**
 * Notifies {@link EventStatusListener} on status change
 * 
 *
 */
final class StatusChangedTask implements Runnable {

	private Event event;
	private OffersState status;

	StatusChangedTask(Event event, OffersState status) {
		this.event = event;
		this.status = status;
	}

	@Override
	public final void run() {
		if (event.listener == null || event.getOwner() == null) {
			event.log.debug("callstatusChangedCallback failed "
					+ event.listener + " " + event.getOwner());
		} else {
			event.log.debug("(post) callStatusChangedCallback " + status.toString());
			event.listener.onStatusChanged((SdkEvent) event.getOwner(), status);
		}
	}

}
