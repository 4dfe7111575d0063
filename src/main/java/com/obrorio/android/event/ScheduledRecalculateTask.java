package com.obrorio.android.event;

/**
 * Auto Update Task
 * 
 *
 */
final class ScheduledRecalculateTask implements Runnable {

	/**
	 * Runs the periodic freshness check posted by updateFlow.
	 */
	ScheduledRecalculateTask(Event handler) {
		this.event = handler;
	}

	@Override
	public final void run() {
		event.updateIfNeeded();
	}

	private Event event;

}
