/*
 * Holds the offer state for one named event: it queries an OfferRepository with the event's data,
 * turns the JSON result into a ContainerConfig (or one per entry of "native_api_offers"), reports
 * HAS_OFFERS or NO_OFFERS to a listener on the main thread and builds the Flow that a fire runs.
 * Most methods must run on the TaskRunner thread, which they check with assertThread, and
 * recalculation is driven by small tasks posted to that runner. The event's monitor guards
 * touchpointInfo and is also taken by FireTask around its availability checks. emptyFlow is a
 * shared marker for a failed query with nothing to show.
 */
package com.obrorio.android.event;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obrorio.android.EventStatusListener;
import com.obrorio.android.OffersState;
import com.obrorio.android.PreferencesSnapshot;
import com.obrorio.android.config.JsonDataStore;
import com.obrorio.android.flowrunner.ContainerConfig;
import com.obrorio.android.flowrunner.Flow;
import com.obrorio.android.flowrunner.FlowManager;
import com.obrorio.android.flowrunner.PopupWebFlow;
import com.obrorio.android.flowrunner.WebFlow;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.offers.OfferRepository;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.util.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

    protected FlowsConfig config;
    private String name;
    private String label;
    protected ContainerConfig currentFlow;

    FlowManager flowRunner;

    Event rewardEvent;
    protected Logger log;

    private DeviceInfo deviceInfo;
    private OfferRepository offerRepository;

    private Flow flow;
    /**
     * Weak, so the event does not keep its owner alive; once the owner is collected, status
     * notifications are dropped and the listener is cleared.
     */
    private WeakReference owner;
    /**
     * Sent to the repository with each query; init replaces it with the given JSON.
     */
    private String data = "{}";
    /**
     * Null means a recalculation is due on the next updateIfNeeded.
     */
    private Date lastUpdated;
    private PreferencesSnapshot touchpointInfo;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by FireTask when pre-rendering is on; it makes an unchanged result rebuild the
     * pre-rendered flow.
     */
    boolean fireRequested = false;
    /**
     * String form of the last result, used to skip rebuilding containers when the repository
     * returns the same JSON.
     */
    private String lastResult = null;
    private ArrayList offers = new ArrayList();
    private int offerIndex = 0;
    EventStatusListener listener;

    /**
     * Null until the first notification; setStatusChangeListener replays it to a new listener.
     */
    OffersState status = null;
    EventCallbacks callbacks;
    boolean rewardFlowAdded = false;

    public Event(String name, EventCallbacks callbacks) {
        this.name = name;
        this.label = name;
        this.callbacks = callbacks;
        this.log = Logger.getInstance().withTag("Event[" + label + ":" + this + "]");
        log.debug("created event " + label);
    }

    /**
     * The listener call is posted to the main looper; if the owner is already gone the listener is
     * cleared first, so the posted task only logs.
     */
    private void notifyStatusChanged(OffersState status) {
        log.debug("callStatusChangedCallback " + status.toString());

        if (getOwner() == null) {
            log.debug("parent is null");
            clearStatusListener("parent null in callStatusChangedCallback");
        }

        if (status != OffersState.HAS_OFFERS) {
            clearOffers();
        }

        handler.post(new StatusChangedTask(this, status));
        this.status = status;
    }

    private void clearOffers() {
        offers.clear();
        offerIndex = 0;
    }

    /**
     * Queries the repository and reschedules itself through ScheduledRecalculateTask after ttl
     * plus the auto-update delay; e.g. a container ttl of 30 s with a delay of 5000 ms gives a
     * next check after 35000 ms, while errors and unchanged results use 120000 ms.
     */
    final void updateFlow(String reason) {
        getScheduler().assertThread();

        String newData; JSONObject newResult;
        log.debug("updateCurrentFlow - " + reason);

        if (this.config == null) {
            log.debug("no config provided, no flow factory, skip");
            setCurrentFlowConfig(null);
            notifyStatusChanged(OffersState.NO_OFFERS);
            return;
        }

        int delay = config.getAutoUpdateDelay();

        newResult = this.offerRepository.query(
            name, this.data);

        log.debug("the brain returned the result");
        log.value("result", newResult);

        lastUpdated = new Date();

        // A result carrying an "error" key is treated the same as no result.
        if (newResult != null && newResult.has("error")) {
            log.debug("error: " + newResult.optString("error"));
            newResult = null;
        }

        int ttl;

        if (newResult == null) {
            log.debug("some error, no current flow, not available");
            setCurrentFlowConfig(emptyFlow);
            notifyStatusChanged(OffersState.NO_OFFERS);
            ttl = 120000;
            newData = null;
        } else if ((newData = 
            newResult.toString()).equals(lastResult))
        {
            // With an unchanged result the current config stays; setting it again rebuilds the
            // pre-rendered flow for a pending fire.
            if (fireRequested) {
                this.setCurrentFlowConfig(currentFlow);
            }
            ttl = 120000;
        } else {
            clearOffers();
            final JSONArray offersConfig = newResult.optJSONArray("native_api_offers");

            ContainerConfig config;

            if (offersConfig != null && offersConfig.length() > 0) {
                for (int index = 0; index < offersConfig.length(); index++) {
                    JSONObject offerConfig = offersConfig.optJSONObject(index);
                    offers.add(this.config.getFlowFactory().createContainer(new JsonDataStore(offerConfig)));
                }

                // The first offer becomes the current flow; clearOffers has reset offerIndex to 0.
                config = (ContainerConfig)offers.get(0);
            } else {
                config = this.config.getFlowFactory().createContainer(new JsonDataStore(newResult));
            }

            setCurrentFlowConfig(config);
            // getTtl is in seconds, so 30 becomes 30000 ms.
            ttl = config.getTtl() * 1000; // the container ttl is in seconds, the tick in ms
            notifyStatusChanged(OffersState.HAS_OFFERS);
        }

        // fireRequested is cleared only after a successful query, so a failed one keeps the
        // request for the next attempt.
        if (newResult != null) {
            fireRequested = false;
        }
        // After a failure newData is null, so the next successful result never compares equal and
        // is always rebuilt.
        lastResult = newData;

        final int tick = ttl + delay;
        getScheduler().postDelayed(new ScheduledRecalculateTask(this), tick);

    }

    public interface EventCallbacks {
        void onUnavailable(Event event);
        void onComplete(Event event);
        boolean shouldOpen(Event event);
        void onNotify(Event event, String message);
    }

    /**
     * A null config or one equal to the current config is ignored; otherwise config.copy() is
     * stored and invalidate schedules a recalculation.
     */
    public final void setConfig(FlowsConfig config) {
        getScheduler().assertThread();

        log.debug("set config");
        if (config == null) {
            log.debug("nothing to do, keep " + this.config);
        } else if (config.equals(this.config)) {
            log.debug("nothing to do(2), keep " + this.config);
        } else {
            this.config = config.copy();
            invalidate("setConfig");
        }
    }

    /**
     * A known status is replayed at once; otherwise a calculation is posted so the listener gets a
     * first status.
     */
    public final void setStatusChangeListener(EventStatusListener listener) {
        log.value("setOnStatusChangeListener", listener);
        this.listener = listener;
        if (status != null) {
            notifyStatusChanged(status);
        } else {
            getScheduler().post(new ImmediateRecalculateTask(this));
        }
    }

    /**
     * touchpointInfo is built only for a real config with display info; with pre-rendering on, the
     * flow is also created now and web flows are preloaded, popup ones with true.
     */
    protected final void setCurrentFlowConfig(ContainerConfig config) {
        getScheduler().assertThread();

        currentFlow = config;

        log.debug("setCurrentFlowConfig");

        synchronized (this) {
            touchpointInfo = (config != null
                    && config != emptyFlow
                    && config.getMobileDisplayInfo() != null)
                    ? new PreferencesSnapshot(config.getMobileDisplayInfo()) : null;
            if (touchpointInfo != null) {
                log.debug("updating touchpointInfo " + touchpointInfo.asMap());
            }
        }

        if (this.config != null && this.config.isPreRender()) {
            this.flow = createCurrentFlow();

            if (flow instanceof PopupWebFlow) {
                ((WebFlow)flow).preload(true);
            } else if (flow instanceof WebFlow) {
                ((WebFlow)flow).preload(false);
            }
        }
    }

    public final void setOwner(Object owner) {
        this.owner = new WeakReference(owner);
    }

    /**
     * A recalculation is scheduled only when both a config and a listener exist; otherwise the
     * cleared lastUpdated makes the next updateIfNeeded recalculate.
     */
    public final void invalidate(String reason) {
        log.debug("invalidate: " + reason);
        this.lastUpdated = null;

        if (this.config != null && listener != null) {
            int delay = this.config.getAutoUpdateDelay();

            getScheduler().postDelayed(new DelayedRecalculateTask(this), delay);
        }
    }

    /**
     * Dependencies are stored before setConfig, because setConfig may schedule a recalculation
     * that uses the repository. A subordinate reward event is created only when a rewards manager
     * is given.
     */
    public final void init(JSONObject data,
                              OfferRepository offerRepo,
                              DeviceInfo device,
                              FlowManager flowRunner,
                              FlowsConfig config,
                              RewardsManager rewardsManager)
    {
        getScheduler().assertThread();

        log.value("init", name);

        if (data != null) {
            // recreate logger with default tag
            this.log = Logger.getInstance().withTag("Event[" + name + ":" + this + "]");
            this.data = data.toString();
        }

        this.offerRepository = offerRepo;
        this.deviceInfo = device;
        this.flowRunner = flowRunner;

        if (rewardsManager != null) {
            rewardEvent = rewardsManager.createSubordinateEvent(
                name, data, offerRepo, callbacks);
        }

        setConfig(config);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Calls updateIfNeeded first, so this can trigger a repository query; true only if the flow
     * runner is Available and the current flow is set and is not emptyFlow.
     */
    public final boolean isAvailable(String reason) {

        log.debug("isAvailable: " + reason);
        getScheduler().assertThread();

        updateIfNeeded();
        boolean flowRunnerAvailable = flowRunner != null && flowRunner.getState() == FlowManager.FlowState.Available;
        boolean currentFlowAvailable = currentFlow != null;
        boolean contentAvailable = currentFlow != emptyFlow;

        final boolean available = (flowRunnerAvailable
            && currentFlowAvailable
            && contentAvailable);

        log.debug("isAvailable "
            + (available ? "YES" : "NO"));

        if (!available) {
            log.value("flowRunnerCheck", flowRunnerAvailable);
            log.value("currentFlowCheck", currentFlowAvailable);
            log.value("flowAvailableCheck", contentAvailable);
        }

        return available;
    }

    public final String getData() {
        return this.data;
    }

    public final void notifyCallbacks(String message) {
        callbacks.onNotify(this, message);
    }

    /**
     * A container of this event was closed: the callbacks hear of it and the offers are
     * recalculated.
     */
    public final void onContainerClosed(String vic) {
        notifyCallbacks(vic);
        invalidate("container closed " + vic);
    }

    protected static TaskRunner getScheduler() {
        return TaskRunner.getInstance();
    }

    /**
     * Recalculates when never calculated or when the current flow's ttl has run out; e.g. ttl 10
     * after an update at time t recalculates once now passes t plus 10000 ms. With no current flow
     * after a calculation, nothing happens.
     */
    protected final void updateIfNeeded() {
        getScheduler().assertThread();

        log.debug("updateIfNeeded");

        if (lastUpdated == null) {
            updateFlow("updateIfNeeded - recalculate");
        } else if (this.currentFlow != null) {

                int ttl = currentFlow.getTtl();
                long now = new Date().getTime();
                long last = lastUpdated.getTime()
                    + ttl * 1000;

                if (now > last) {
                    updateFlow("updateIfNeeded - expired, recalculate - "
                        + DateUtils.getRelativeTimeSpanString(now * 1000, last * 1000, 0)
                        + " ttl " + ttl);
                }
            } else {
                log.debug("updateIfNeeded - already calculated and has no flow");
            }

    }

    public final void clearStatusListener(String msg) {
        log.info("clearOnStatusChangeListener " + msg);
        this.listener = null;
    }

    /**
     * Logging reads touchpointInfo under the lock; the fire itself runs later as a FireTask on the
     * scheduler thread.
     */
    public final void fire() {
        synchronized (this) {
            log.debug("Event.fire! - " + label
                + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.asMap()
                    : " no tpinfo"));
        }
        getScheduler().post(new FireTask(this, this));
    }

    /**
     * The previous web flow is retired before replacement, and the new flow is stored in flow.
     */
    protected Flow createCurrentFlow() {
        getScheduler().assertThread();
        log.debug("createCurrentFlow");

        if (this.flow != null && this.flow instanceof WebFlow) {
            ((WebFlow)this.flow).retire();
        }

        if (config == null) {
            log.debug("no config");
            return null;
        } else if (this.currentFlow == null || currentFlow == emptyFlow) {
            log.debug("no current flow");
            return null;
        } else {
            return this.flow = config.getFlowFactory().createFlow(currentFlow, this.flowRunner, this);
        }
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Marker for a failed query; its ttl of 10 seconds makes updateIfNeeded retry 10 s after such
     * an update.
     */
    private static final ContainerConfig emptyFlow = new ContainerConfig(null);

    static {
        emptyFlow.node.setInteger("ttl", 10);
    }

    public final Object getOwner() {
        return owner == null
            ? null : owner.get();
    }

}
