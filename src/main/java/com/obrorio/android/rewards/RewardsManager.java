/*
 * Tracks reward completion ids in a CompletionState and drives availability of reward events. Ids
 * announced over the "rewards_available" bus reach handleAnnouncement; issued rewards from ViewHub
 * reach handleIssued, which delivers them to the RewardsListener, marks leftover announced ids
 * ignored and sends an ack whose "1" reply re-enables rewards. syncAvailability marks
 * "__default_flow__" available while rewards are enabled and an announced id is neither issued nor
 * ignored, then pushes the state to live events. Work arriving before updateConfig supplies a
 * state waits in deferredTasks. A completed reward flow disables rewards until the next successful
 * ack.
 */
package com.obrorio.android.rewards;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.config.UrlConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.event.Event;
import com.obrorio.android.flowrunner.ContainerConfig;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.bus.MessageBus;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.offers.OfferRepository;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.util.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

/**
 * ENSURE THE CODE IN THIS MODULE RUNS IN MAIN THREAD ONLY!
 *
 * Keeps track of reward ids
 *
 * Listens and accumulates enqueued postbacks. Skips issued.
 * Runs event if it has currently available postbacks
 *
 * Listens and stores issued event
 *
 * Zeroes out availability of event when complete event happened - until new is fired
 */
public final class RewardsManager {

    /**
     * Static, so shared by all instances: only the process's first syncAvailability call skips the
     * missing-default-flow warning.
     */
    private static boolean firstRun = true;
    /**
     * Weak references, so events are not kept alive here; cleared ones are pruned in
     * notifyRewardEvents, and callers must hold their own reference.
     */
    private LinkedList<WeakReference<RewardEvent>> pendingEvents = new LinkedList<WeakReference<RewardEvent>>();
    final DeviceInfo configSaver;
    private final FlowManager flowManager;
    Logger log = Logger.instance().attach(this);
    /**
     * Tasks queued while completionState is null, replayed in order by updateConfig.
     */
    ArrayList<Runnable> deferredTasks = new ArrayList<Runnable>();
    Downloader.StreamHandler ackCallback;
    /**
     * Non-null while an ack is in flight; doFireAck refuses to start another until AckCancelTask
     * clears it.
     */
    Downloader ackRequest;
    /**
     * False after a reward flow completes; true again after an ack reply of "1" or a
     * "__NO_REWARDS__" batch.
     */
    boolean rewardsEnabled = true;
    /**
     * Main-looper handler used for reward delivery and change notifications.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first non-null updateConfig; handleAnnouncement, handleIssued, doIssueReward
     * and syncAvailability read it without a null check, which is why work arriving earlier is
     * deferred.
     */
    CompletionState completionState;
    RewardsListener listener;
    DownloadConfig downloadConfig;
    private RewardEvent rewardsFlow;
    ConfigManager completionListener;
    /**
     * Last value of rewardsFlow.isAvailable seen by updateHasRewards.
     */
    boolean hasRewards = false;

    /**
     * Returns the shared TaskRunner, the same runner as TaskRunner.instance().
     */
    protected static TaskRunner mainThread() {
        return TaskRunner.instance();
    }

    public RewardsManager(MessageBus eventBus, ViewHub hub,
            DeviceInfo configSaver, OfferRepository offers, FlowManager flowManager, Event.EventCallbacks events, ConfigManager completionListener) {
        log.debug("init, subscribe");
        this.configSaver = configSaver;
        this.flowManager = flowManager;
        this.completionListener = completionListener;

        CompletedRewardEvent.Announcer rewardsAnnouncement = new CompletedRewardEvent.Announcer(this);
        // Bus messages are parsed into CompletedRewardEvent and posted to the runner as
        // AnnouncementTasks.
        eventBus.subscribe("rewards_available", new RewardAvailableListener(rewardsAnnouncement));

        // Fire ack here
        hub.dispatchRequest(new IssuedListener(this));

        TaskRunner.instance().checkThread();
        log.debug("init reward event");

        rewardsFlow = new RewardEvent(events);
        rewardsFlow.setCompletionCallback(new InitDisableTask(this));
        // completionState is still null here, so the event is initialized without a state;
        // notifyRewardEvents later passes the real one through setConfig.
        rewardsFlow.init(new JSONObject(), offers, configSaver, flowManager, completionState, null);
        pendingEvents.add(new WeakReference<RewardEvent>(rewardsFlow));

        // Also schedules a PeriodicUpdateTask 5000 ms later.
        updateHasRewards();
    }

    /**
     * Example: completions {1: Enqueued, 2: ForceEnqueued} with issued {1,2} removes 2 from the
     * issued list, skips 1 as issued and appends only 2 to the announced list.
     */
    void handleAnnouncement(HashMap<Long, CompletedRewardEvent.CompletionType> completions) {
        TaskRunner.instance().checkThread();

        log.debug("handling reward announcement");

        Set issuedIds = completionState.getIssuedIds();
        Set ignored = completionState.getIgnoredIds();
        HashMap<Long, CompletedRewardEvent.CompletionType> announcement = new HashMap<Long, CompletedRewardEvent.CompletionType>();
        for (Long completionId : completions.keySet()) {
            boolean forced = completions.get(completionId) == CompletedRewardEvent.CompletionType.ForceEnqueued;
            if (forced) {
                if (issuedIds.contains(completionId)) {
                    log.debug("was issued before");
                    // Restore if necessary
                    completionState.unissueCompletion(completionId);
                    // The sets are snapshots of the node, so they are re-read after each change to
                    // see the removal.
                    issuedIds = completionState.getIssuedIds();
                }
                if (ignored.contains(completionId)) {
                    log.debug("was ignored before");
                    completionState.unignoreCompletion(completionId);
                    ignored = completionState.getIgnoredIds();
                }
                log.debug("forcing reward completion " + completionId);
            }

            if (issuedIds.contains(completionId)) {
                log.info("skip " + completionId + ", was already issued");
            } else if (ignored.contains(completionId)) {
                log.info("skip " + completionId + ", was already ignored");
            } else
                announcement.put(completionId, completions.get(completionId));
        }

        if (announcement.size() == 0) {
            // Nothing new
            log.debug("nothing to do");
        } else {
            // Resetting lets the next updateHasRewards post RewardsChangedTask again if the flow
            // is still available.
            hasRewards = false;
            for (Long completionId : announcement.keySet()) {
                if (completionId != null) {
                    log.log("completionId", completionId);
                    completionState.node.appendToArray("completion_ids_announced", Long.valueOf(completionId.longValue()));
                }
            }

            // With false, events are notified only if availability flipped.
            syncAvailability(false);
        }

        // Flushes after every announcement, including one that added nothing.
        if (completionListener != null)
            completionListener.forceFlush();
    }

    public final void setDownloadConfig(DownloadConfig downloadConfig) {
        this.downloadConfig = downloadConfig;
    }

    /**
     * A null state or one equal to the current one is ignored; otherwise a snapshot is kept, so
     * later changes to conf do not reach completionState, and conf itself is saved.
     */
    public final void updateConfig(CompletionState conf) {
        TaskRunner.instance().checkThread();
        log.debug("update config");
        if (conf == null) {
            log.verbose("nothing to do at 1");
        } else if (conf.equals(completionState)) {
            log.verbose("nothing to do at 2");
        } else {

            completionState = conf.snapshot();
            configSaver.save(conf);

            if (deferredTasks.size() > 0) {
                // Replays queued announcements and issues in arrival order; they now find
                // completionState set and run directly.
                for (Runnable action : deferredTasks) {
                    action.run();
                }
                deferredTasks.clear();
            }

            // true forces notification so every live event receives the new state.
            syncAvailability(true);
        }
    }

    /**
     * Synchronized on this, the same lock RewardDeliveryTask takes before calling the listener.
     */
    public final synchronized void setListener(RewardsListener listener) {
        this.listener = listener;
    }

    void handleIssued(Reward[] rewards) {
        TaskRunner.instance().checkThread();

        boolean fireAck = true;
        // A batch holding only "__NO_REWARDS__" delivers nothing, sends no ack and re-enables
        // rewards. An empty array takes the other branch and is still acked.
        if (rewards.length == 1 && "__NO_REWARDS__".equals(rewards[0].getRewardId())) {
            log.info("no rewards");
            fireAck = false;

            // We have connection - reenable rewards
            rewardsEnabled = true;
        } else {
            // Deliver
            for (Reward reward : rewards) {
                doIssueReward(reward);
            }
        }

        // Ignore completions that were announced, but not issued and not ignored yet
        Set<Long> announced = completionState.getAnnouncedIds();
        // Read after delivery, so ids just issued count: with announced {1,2,3} and a reward
        // covering 1, ids 2 and 3 become ignored.
        Set issued = completionState.getIssuedIds();
        Set ignored = completionState.getIgnoredIds();
        for (Long completionId : announced) {
            if (!issued.contains(completionId) && !ignored.contains(completionId)) {
                completionState.ignoreCompletion(completionId);
                log.log("newIgnoredId", completionId);
            }
        }

        if (completionListener != null)
            completionListener.forceFlush();

        // true forces every live event to receive the updated state.
        syncAvailability(true);

        // The ack goes out last, after the flush and the availability update.
        if (fireAck)
            doFireAck();
    }

    private void doIssueReward(Reward reward) {
        TaskRunner.instance().checkThread();
        log.debug("doIssueReward");
        log.log("data", reward.getRawData());

        Set issued = completionState.getIssuedIds();
        Set ignored = completionState.getIgnoredIds();
        boolean preventDelivery = false;
        // If any id of the reward was already issued or ignored, the whole reward is withheld and
        // all its ids are recorded as issued and ignored. Example: ids [4,5] with 5 ignored
        // records 4 and 5 in both lists and delivers nothing.
        final long[] completionIds = reward.getCompletionIds();
        for (long completionId : completionIds) {
            if (issued.contains(completionId) || ignored.contains(completionId)) {
                log.warn("the reward interferes with earlier ones, skip " + completionId);
                preventDelivery = true;
            }
        }

        for (long completionId : completionIds) {
            completionState.node.appendToArray("completion_ids_issued", Long.valueOf(completionId));
            log.log("newCompletionId", Long.valueOf(completionId));

            if (preventDelivery)
                completionState.ignoreCompletion(completionId);
        }

        // Delivery is posted to the main looper; the ids are already recorded before it runs.
        if (!preventDelivery)
            handler.post(new RewardDeliveryTask(this, reward));
    }

    void syncAvailability(boolean notify) {
        TaskRunner.instance().checkThread();
        // Logs the calling method, taken from frame 1 of a fresh stack trace.
        log.debug("syncAvailability " + rewardsEnabled + " by " + new Exception("trace").getStackTrace()[1]);
        ContainerConfig defaultFlow = completionState.getFlow("__default_flow__");
        if (defaultFlow != null) {
            final String key = "is_available";

            // Previous value, compared below to decide whether to notify.
            boolean wasAvailable = defaultFlow.node.getBoolean(key, false);

            boolean isAvail = false;
            if (rewardsEnabled) {
                Set<Long> announcedIds = completionState.getAnnouncedIds();
                Set issued = completionState.getIssuedIds();
                Set ignored = completionState.getIgnoredIds();
                // Example: announced {7} with issued {} and ignored {} makes the flow available;
                // once 7 is issued or ignored, or rewards are disabled, it is not.
                for (Long announcedId : announcedIds) {
                    boolean candidate = !issued.contains(announcedId) && !ignored.contains(announcedId);
                    if (candidate) {
                        isAvail = true;
                        break;
                    }
                }
            }
            log.log("newIsAvail", Boolean.valueOf(isAvail));
            defaultFlow.node.setBoolean(key, isAvail);

            // notify forces the push; otherwise events hear only about a change.
            if (notify || wasAvailable != isAvail) {
                notifyRewardEvents();
            }
        } else {
            if (!firstRun) {
                // skip for the 1st time
                log.warn("no default flow config was found");
            }
        }
        // Cleared after every call, whether the default flow was found or not.
        firstRun = false;
    }

    private void notifyRewardEvents() {
        Iterator<WeakReference<RewardEvent>> iter = pendingEvents.iterator();
        while (iter.hasNext()) {
            WeakReference<RewardEvent> ref = iter.next();
            RewardEvent event = ref.get();
            // Cleared references are removed; each live event gets the same completionState
            // object.
            if (event == null)
                iter.remove();
            else
                event.setConfig(completionState);
        }

    }

    void doFireAck() {
        TaskRunner.instance().checkThread();
        log.debug("fire ack");
        if (ackRequest != null) {
            log.warn("cannot ack, seems that already acking, something is terribly wrong, halt");
        } else {
            ackRequest = new Downloader(downloadConfig);
            // The state is saved before the request is sent.
            configSaver.save(completionState);

            // Assumes completionState has a "__default_flow__" config; the URL comes from its ack
            // config through configSaver.
            UrlConfig urlCfg = completionState.getFlow("__default_flow__").getAckConfig();
            // ackCallback is kept so AckCancelTask knows to detach the handler.
            ackRequest.setHandler(ackCallback = new AckCallback(this));
            ackRequest.download("rewards_ack", configSaver.buildUrl(urlCfg), 0.0);
        }
    }

    final synchronized void updateHasRewards() {
        TaskRunner.instance().checkThread();
        boolean prevStatus = hasRewards;
        // The poll continues through a PeriodicUpdateTask posted 5000 ms after each call.
        hasRewards = rewardsFlow.isAvailable("syncHasRewards");
        // RewardsChangedTask is posted only when availability turns from false to true, not on
        // each poll.
        if (hasRewards && !prevStatus) {
            handler.post(new RewardsChangedTask(this));
        }

        // Schedule a follow-up task in 5 seconds
        TaskRunner.instance().postDelayed(new PeriodicUpdateTask(this), 5000);
    }

    void disableRewards() {
        TaskRunner.instance().checkThread();
        // Availability becomes false at once, and events are notified only if it was true.
        rewardsEnabled = false;
        log.debug("disable rewards flow until not acked");
        syncAvailability(false);
    }

    public final RewardEvent createSubordinateEvent(String key, JSONObject details, OfferRepository offers, Event.EventCallbacks events) {
        TaskRunner.instance().checkThread();
        log.debug("create subordinate reward event " + key);

        // The event gets the current completionState, which is null before the first updateConfig,
        // and is tracked only weakly, so the caller must keep it.
        RewardEvent event = new SubordinateRewardEvent(key, details, offers, configSaver, flowManager, completionState, events);
        event.setCompletionCallback(new SubordinateDisableTask(this));
        pendingEvents.add(new WeakReference<RewardEvent>(event));
        return event;
    }

    public final RewardEvent getRewardsFlow() {
        return rewardsFlow;
    }


    /**
     * Callbacks for the app; onReward is called by RewardDeliveryTask on the main looper with the
     * reward id and amount.
     */
    public interface RewardsListener {

        public void onRewardsChanged();

        public void onReward(String rewardKey, int amount);
    }
}
