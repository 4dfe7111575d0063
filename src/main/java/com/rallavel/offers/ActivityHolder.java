/*
 * Holds an activity through a weak reference, so callers can check that it was neither collected
 * nor finishing before they use it.
 */
package com.rallavel.offers;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder<T extends Activity> {
	WeakReference<T> activityRef;

	public ActivityHolder(T activity) {
		activityRef = new WeakReference<T>(activity);
	}

	public boolean isActive() {
		return activityRef != null && activityRef.get() != null
				&& !activityRef.get().isFinishing();
	}

	public T getActivity() {
		return activityRef != null ? activityRef.get() : null;
	}
}
