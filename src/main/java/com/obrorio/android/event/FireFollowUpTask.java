/*
 * Passed to the flow runner as the completion callback of a fire.
 */
package com.obrorio.android.event;

// runs after the fired flows; may add the reward flow as a follow-up
final class FireFollowUpTask implements Runnable {

    private FireTask fireTask;

    FireFollowUpTask(FireTask task) {
        this.fireTask = task;
    }

    @Override
    public final void run() {
        Event event = fireTask.event;

        Event.getScheduler().assertThread();

        // In After mode this adds the reward flow at most once, setting rewardFlowAdded so the
        // next completion reaches onComplete; in every other case the fire target is reported as
        // complete.
        if (event.config.getRewardMode() == FlowsConfig.RewardMode.After
                && !event.rewardFlowAdded && event.rewardEvent != null
                && event.rewardEvent.isAvailable("reward event in fire")) {

            event.flowRunner.addFlow(event.rewardEvent.createCurrentFlow());
            event.rewardFlowAdded = true;

        } else {
            event.callbacks.onComplete(fireTask.target);
        }
    }

}
