/*
 * Performs one fire on the scheduler thread: counts it in the config node, checks availability,
 * builds the event's flow and asks shouldOpen. It then places the reward flow by reward mode,
 * hands the flows to the flow runner and schedules a recalculation after the auto-update delay.
 * event supplies the state; target is what the callbacks hear about.
 */
package com.obrorio.android.event;

import com.obrorio.android.OffersState;
import com.obrorio.android.flowrunner.Flow;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.rewards.RewardEvent;

/**
 * Fires the event
 * 
 *
 */
final class FireTask implements Runnable {

    final Event event;
    final Event target;

    FireTask(Event event, Event target) {
        this.event = event;
        this.target = target;
    }

    @Override
    public final void run() {
        if (event.config != null) {
            // The count lives in the config's node under "fire_counter", starting from 0.
            int fires = event.config.node
                    .getInteger("fire_counter", 0);
            event.config.node.setInteger("fire_counter",
                    fires + 1);

            if (event.config.isPreRender()) {
                event.fireRequested = true;
            }
        }

        // A registered listener counts as available without calling isAvailable, which would
        // recalculate.
        final boolean isAvailable = (event.listener != null)
                || event.isAvailable("fire");
        Flow flow = null;

        synchronized (event) {
            // Also unavailable when the runner is Available but the last status was not
            // HAS_OFFERS.
            if (!isAvailable
                    || (event.status != OffersState.HAS_OFFERS && event.flowRunner
                            .getState() == FlowManager.FlowState.Available)) {
                event.log.debug("Unavailable");
                event.callbacks.onUnavailable(target);
                return;

            } else {
                flow = event.createCurrentFlow();
                if (flow == null) {
                    event.log.debug("Unavailable - missing config");
                    event.callbacks.onUnavailable(target);
                    return;
                }

                // A refusal from shouldOpen ends the fire quietly, with no onUnavailable call.
                if (!event.callbacks.shouldOpen(target)) {
                    event.log.debug("should not open");
                    return;
                }

                event.rewardFlowAdded = false;
            }
        }

        Flow[] flows;

        Event.getScheduler().assertThread();

        if (event.rewardEvent != null) {
            event.log.value("rewardMode", event.config.getRewardMode());

            switch (event.config.getRewardMode()) {
            case NoRewards:
            case Unknown:
                flows = new Flow[] { flow };
                break;

            // Before puts the reward flow first, After puts it second and Replace uses it alone;
            // any mode falls back to the event's flow alone when the reward event is not
            // available.
            case Before:
                flows = event.rewardEvent != null
                        && event.rewardEvent
                                .isAvailable("reward event generateFlowSequence - before") ? new Flow[] {
                        event.rewardEvent.createCurrentFlow(), flow }
                        : new Flow[] { flow };
                break;

            case After:
                flows = event.rewardEvent != null
                        && event.rewardEvent
                                .isAvailable("reward event generateFlowSequence - after") ? new Flow[] { flow,
                        event.rewardEvent.createCurrentFlow() }
                        : new Flow[] { flow };
                break;

            case Replace:
                flows = event.rewardEvent != null
                        && event.rewardEvent
                                .isAvailable("reward event generateFlowSequence - replace") ? new Flow[] { event.rewardEvent
                        .createCurrentFlow() }
                        : new Flow[] { flow };
                break;

            default:
                event.log.warn("unknown reward mode "
                        + event.config.getRewardMode());
                flows = new Flow[] { flow };
                break;
            }
        } else {
            if (event instanceof RewardEvent) {
                flows = new Flow[] { flow };
            } else {
                event.log.warn("unexpected behavior: no reward event");
                flows = new Flow[] { flow };
            }
        }

        // Two flows means the reward flow is already in the sequence, so FireFollowUpTask will not
        // add it again.
        event.rewardFlowAdded = flows.length == 2;

        // a single flow that is not the event's own flow is the reward flow
        if (flows.length == 1 && flow != flows[0]) {
            event.rewardFlowAdded = true;
        }

        // FireFollowUpTask runs when the flows finish and may append the reward flow in After
        // mode.
        event.flowRunner.fire(target, flows, new FireFollowUpTask(this));

        final int delay = event.config.getAutoUpdateDelay();
        // A recalculation is forced after the delay, since firing may change what the repository
        // returns.
        Event.getScheduler().postDelayed(new RecalculateAfterFireTask(this), delay);
    }

}
