/*
 * Keeps a process-wide record of live activities and of how many are resumed, fed only by the
 * Application lifecycle callbacks this class implements. Created and destroyed events add and
 * remove activities from a set. Resumed and paused events move a counter. Start and stop events
 * are passed on to OfferManager. The lookup and finish helpers scan that set by exact class, and
 * launchIntent uses it to route an intent through MainActivity when none is alive.
 */
package com.rallavel.control;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.thirdoffer.OfferManager;

import java.util.HashSet;
import java.util.Set;

/**
 * used to track created activities and how many of them are resumed
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Eager singleton; the private constructor keeps it the only instance, so every registered
     * callback and every query share one set and one counter.
     */
    private final static ActivityTracker instance = new ActivityTracker();
    /**
     * Holds each activity from onActivityCreated until onActivityDestroyed. Matching below uses
     * getClass() ==, so a subclass of the requested class never matches.
     */
    private Set<Activity> activities = new HashSet<>();
    private int resumedCount;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * True while some activity is between onResume and onPause. It can briefly read false during a
     * switch between activities, since the outgoing pause comes before the incoming resume.
     */
    public boolean isForeground() {
        return resumedCount > 0;
    }

    public boolean hasActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    public void launchIntent(Context context, Intent intent) {
        // With no MainActivity alive, the intent travels as the "extra_inner_intent" extra of an
        // INNER_START launch of MainActivity in a new task. Otherwise it is started directly with
        // the caller's context.
        if (!hasActivity(MainActivity.class)) {
            Intent launch = new Intent(context, MainActivity.class);
            launch.setAction("com.dratazo.rallavel.INNER_START");
            launch.putExtra("extra_inner_intent", intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The finish helpers only request finishing; each activity leaves the set later, when its
     * onActivityDestroyed arrives.
     */
    public void finishActivities(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    public void finishAllExceptMain() {
        for (Activity activity : activities) {
            if (activity.getClass() != MainActivity.class) {
                activity.finish();
            }
        }
    }

    public void finishAllExcept(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass() != cls) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        OfferManager.onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        OfferManager.onStopTapjoy(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

}
