/*
 * Receives SDK availability changes and hands each one to TaskRunner as an AvailabilityTask,
 * rather than touching adapter state directly.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.util.TaskRunner;

class AvailabilityListener {
    final ConfigureTask task;

    AvailabilityListener(ConfigureTask task) {
        this.task = task;
    }

    public void notifyAvailabilityChange(final boolean available, final String zoneId) {
        TaskRunner.getInstance().post(new AvailabilityTask(this, available, zoneId));
    }
}
