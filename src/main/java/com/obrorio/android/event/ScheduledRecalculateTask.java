/*
 * Posted by updateFlow with ttl plus delay; updateIfNeeded then recalculates only if the ttl has
 * run out.
 */
package com.obrorio.android.event;

/**
 * Auto Update Task
 * 
 *
 */
final class ScheduledRecalculateTask implements Runnable {

	ScheduledRecalculateTask(Event event) {
		this.event = event;
	}

	@Override
	public final void run() {
		event.updateIfNeeded();
	}

	private Event event;

}
