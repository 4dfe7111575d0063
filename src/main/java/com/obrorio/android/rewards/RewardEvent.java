package com.obrorio.android.rewards;

import com.obrorio.android.event.Event;
import com.obrorio.android.flowrunner.Flow;
import com.obrorio.android.util.TaskRunner;

/**
 * Event named "rewards" whose flows are built from its config; each created flow gets a
 * CompletionCallback, so the Runnable set through setCompletionCallback runs when that flow
 * completes. createCurrentFlow returns null when there is no config or no current flow.
 */
public class RewardEvent extends Event {

    /**
     * Package-private so CompletionCallback can read it at run time.
     */
    Runnable completionCallback;

    protected RewardEvent(EventCallbacks host) {
        super("rewards", host);
    }

    @Override final protected Flow createCurrentFlow() {
        TaskRunner.instance().checkThread();
        log.debug("createCurrentFlow");

        Flow result = null;

        if (this.config == null) {
            log.debug("no config");
        } else if (currentFlow == null) {
            log.debug("no current flow");
        } else {
            result = config.getFlowFactory().createFlow(currentFlow, null, this);
            result.setCallback(new CompletionCallback(this));
        }

        return result;
    }

    final void setCompletionCallback(Runnable callback) {
        this.completionCallback = callback;
    }


}
