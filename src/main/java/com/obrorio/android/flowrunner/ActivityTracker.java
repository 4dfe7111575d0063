/*
 * Keeps DefaultFlowManager's activityStack in step with the activity callbacks from ViewHub, and
 * restarts the manager's queue once the last tracked activity is gone. A started activity is
 * pushed by class name unless it is already present. A destroyed one is popped only if it is on
 * top, and runNext is then called when the stack is empty.
 */
package com.obrorio.android.flowrunner;

import android.app.Activity;

import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;

final class ActivityTracker implements ViewHub.ActivityCallbacks {
	
	private DefaultFlowManager manager;
	
	ActivityTracker(DefaultFlowManager flowManager) {
		
		this.manager = flowManager;
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {

		TaskRunner.getInstance().checkThread();
		String activityName = activity.getClass().getName();
		this.manager.logger.e("onActivityDestroyed " + activityName + " " + this.manager.flowName);
		
		// Only the head is compared, so a destroyed activity lower in the stack stays there.
		if(this.manager.activityStack.size() > 0 && this.manager.activityStack.peekFirst().equals(activityName)) {
			
			this.manager.activityStack.pop();
		}
		
		// Clearing selectorPending here lets a later RunNextTask set the manager back to
		// Available.
		this.manager.selectorPending = false;
		if(this.manager.activityStack.size() == 0) {

			this.manager.runNext();
		}
	}

	@Override
	public final void onActivityStarted(Class activityClass) {

		TaskRunner.getInstance().checkThread();
		String activityName = activityClass.getName();
		if(! this.manager.activityStack.contains(activityName)) {
			
			this.manager.activityStack.push(activityName);
		}
	}
}
