/*
 * Runs an event's flows one at a time on the TaskRunner thread and reports whether it is free
 * through a FlowState. fire replaces the queue, marks the manager Unavailable and starts the first
 * flow. ActivityTracker then calls runNext whenever the tracked activity stack empties, which
 * starts the next queued flow. When the queue is used up, the close callback runs; if that
 * callback queued nothing, a RunNextTask posted one second later sets the state back to Available
 * unless a selector flow is pending. activityStack, flowName, selectorPending and logger are
 * package-visible so ActivityTracker and RunNextTask can share them.
 */
package com.obrorio.android.flowrunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;

public final class DefaultFlowManager implements FlowManager {
	
	private FlowManager.FlowState state = FlowManager.FlowState.Available;
	private Runnable onClose;
	Logger logger = Logger.getInstance().forOwner(this);
	private ViewHub activityMonitor;
	private ArrayList observers = new ArrayList();
	private LinkedList pendingFlows = new LinkedList();
	LinkedList activityStack = new LinkedList();
	String flowName;
	boolean selectorPending = false;

	public DefaultFlowManager(ViewHub activityMonitor2) {

		this.activityMonitor = activityMonitor2;
		// Registering the tracker here means each activity start and destroy reported by this
		// ViewHub feeds this manager's stack.
		activityMonitor2.addCallbacks(new ActivityTracker(this));
	}

	final void runNext() {

		TaskRunner.getInstance().checkThread();
		logger.e("runNext " + flowName + " runningFlows " + pendingFlows.size());

		// pollFirst returns null on an empty queue, which marks the end of the event's flows.
		Flow flow = (Flow) this.pendingFlows.pollFirst();
		if(flow == null) {

			if(this.onClose != null) {

				this.onClose.run();
			}

			// the close callback may have queued another flow
			flow = (Flow) this.pendingFlows.pollFirst();
			if(flow == null) {
				
				// The release is deferred by 1000 ms through RunNextTask, and RunNextTask skips it
				// if addSelectorFlow set selectorPending in the meantime.
				TaskRunner.getInstance().postDelayed(new RunNextTask(this), 1000L);
			} else {
				
				logger.e("beforeCloseCallback offered another flow, let's proceed - " + flowName);
			}
		} 

		if(flow != null) {

			flow.run();
		} 
	}

	@Override
	public final FlowManager.FlowState getState() {

		TaskRunner.getInstance().checkThread();
		return this.state;
	}

	@Override
	public final void fire(Event event, Flow[] flows, Runnable beforeCloseCallback) {

		TaskRunner.getInstance().checkThread();
		this.flowName = event.getLabel();
		logger.e("fire " + flowName + " flows " + flows.length);
		this.onClose = beforeCloseCallback;
		// Arrays.asList gives a fixed-size list, so it is copied into a LinkedList so that addFlow
		// and addSelectorFlow can append to it.
		this.pendingFlows = new LinkedList(Arrays.asList(flows));
		this.setState(FlowManager.FlowState.Unavailable);
		this.runNext();
	}

	@Override
	public final void addFlow(Flow flow) {

		TaskRunner.getInstance().checkThread();
		// This only appends. The flow runs when a later runNext reaches it.
		this.pendingFlows.add(flow);
	}

	protected final void setState(FlowManager.FlowState state) {

		TaskRunner.getInstance().checkThread();
		FlowState oldValue = this.state;
		this.state = state;

		if(oldValue != state) {

			logger.e("state " + state + " " + flowName);
			for(Object observer : this.observers) {
			}
		}
	}

	public final ViewHub getActivityMonitor() {

		return this.activityMonitor;
	}

	@Override
	public final void addSelectorFlow(Flow flow) {

		TaskRunner.getInstance().checkThread();
		logger.e("addSelectorFlow " + flowName);
		this.setState(FlowManager.FlowState.Unavailable);
		this.pendingFlows.add(flow);
		// runNext on the next line starts this flow at once. selectorPending stays true until
		// ActivityTracker sees an activity destroyed, so a RunNextTask still pending does not set
		// the manager to Available.
		this.selectorPending = true;
		this.runNext();
	}
}
