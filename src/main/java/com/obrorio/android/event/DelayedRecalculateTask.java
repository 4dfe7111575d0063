/*
 * Posted by Event.invalidate after the config's auto-update delay; it recalculates only if
 * updateIfNeeded finds it due.
 */
package com.obrorio.android.event;

/**
 * AutoUpdate Task
 * 
 *
 */
final class DelayedRecalculateTask implements Runnable {

	DelayedRecalculateTask(Event event) {
		this.event = event;
	}

	@Override
	public final void run() {
		event.updateIfNeeded();
	}

	private Event event;

}
