/*
 * Decides which accepted offers count as completed and how long to wait before checking again.
 * checkTasksCompleted passes offers of one group to OfferStore by status. getUsageTimeSlice picks
 * a usage source by platform level: usage stats on Lollipop and above, the top running task below
 * that. The chosen checker processes offers of a second group and returns a delay in milliseconds
 * before the next check. The usage-stats path keeps the end of each non-empty query in the private
 * "check_store" preferences, so the next query starts there.
 */
package com.rallavel.control;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dratazo.model.Offer;
import com.rallavel.offers.OfferStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks which accepted offers have been completed, from app usage
 */
public class AppUsageChecker {

    /**
     * Returns 0 when no offer is left waiting, otherwise a delay: 1200000 ms (20 minutes) from the
     * usage-stats path, or 60000 ms from the top-activity path.
     */
    public static long getUsageTimeSlice(Context context) {
        UsageChecker checker = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checker = new UsageStatsChecker(context);
        } else {
            checker = new TopActivityChecker(context);
        }

        return checker.getCheckInterval();
    }

    public static void checkTasksCompleted(Context context) {
        List<Offer> tasks = OfferStore.getModelOneOffers();
        
        for (Offer task : tasks) {
            // Only statuses 1 and 3 are passed to processOffer; offers in any other status are
            // left as they are.
            if (task.offerStatus == 1 || task.offerStatus == 3) {
                OfferStore.processOffer(context, task);
            }
        }
    }

    /**
     * Implementations also process offers while computing the delay, so every call to
     * getCheckInterval has side effects.
     */
    public interface UsageChecker {

        public long getCheckInterval();
    }
    
    /**
     * commit writes synchronously, so the saved time is in place before the next check reads it.
     */
    private static void saveLastCheckTime(Context context, long value){
        SharedPreferences sp = context.getSharedPreferences(
                "check_store", Context.MODE_PRIVATE);
        sp.edit().putLong("last_check_time", value).commit();
    }
    
    private static long getLastCheckTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(
                "check_store", Context.MODE_PRIVATE);
       // 0 is the "never checked" value that getCheckInterval tests for.
       return  sp.getLong("last_check_time", 0);
        
    }

    private static class UsageStatsChecker implements UsageChecker {

        private Context context;

        UsageStatsChecker(Context context) {
            this.context = context;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public long getCheckInterval() {
            long timeSlice = 0;

            // 1、Get tasks
            List<Offer> tasks = OfferStore.getModelTwoOffers();
            
            // A null or empty list skips the query entirely and returns 0.
            if (tasks != null && !tasks.isEmpty()) {
                // Keyed by package name, so of two offers for the same package only the later one
                // is kept.
                Map<String, Offer> appMap = new HashMap<String, Offer>(tasks.size());

                for (Offer task : tasks) {
                    // Status 3 offers are processed at once without waiting for usage, and are
                    // kept out of appMap.
                    if (task.offerStatus == 3) {
                        OfferStore.processOffer(context, task);
                        continue;
                    }
                    
                    // Build app map
                    appMap.put(task.packageName, task);
                }

                // 2、Query usage status
                long endTime = System.currentTimeMillis();
                UsageStatsManager usageStatsManager = (UsageStatsManager) context
                        .getSystemService(Context.USAGE_STATS_SERVICE);
                long lastCheck = getLastCheckTime(context);
                long startTime = 0;
                // The first run looks back 10 seconds. Later runs start at the end of the last
                // non-empty query, so no span is queried twice. Example: last check at T, now
                // T+300000 gives the window [T, T+300000].
                if(lastCheck == 0){
                    //10 seconds ago
                    startTime = endTime - 10*1000;
                }else{
                    startTime = lastCheck;
                }
                
                List<UsageStats> stats = usageStatsManager
                        .queryUsageStats(
                                UsageStatsManager.INTERVAL_BEST,
                                startTime,
                                endTime);

                // An empty result leaves the saved time unchanged, so the next query starts from
                // the same point. It returns 20 minutes even when appMap is empty.
                if (stats == null || stats.size() == 0) {
                    return 1200000;
                }
                
                // Saved only after a non-empty result.
                saveLastCheckTime(context, endTime);

                Offer task = null;
                for (UsageStats us : stats) {
                    // Removing each package that shows usage leaves appMap holding only offers
                    // whose app had no recorded use in the window.
                    task = appMap.remove(us.getPackageName());
                    OfferStore.processOffer(context, task);
                }
                
                // Any unmatched offer asks for another check in 1200000 ms; when none is left the
                // result stays 0.
                if (!appMap.isEmpty()) {
                    timeSlice = 1200000;
                }
            }

            return timeSlice;
        }
    }

    private static class TopActivityChecker implements UsageChecker {

        private Context context;

        TopActivityChecker(Context context) {
            this.context = context;
        }

        @Override
        public long getCheckInterval() {
            long timeSlice = 0;
            List<Offer> tasks = OfferStore.getModelTwoOffers();

            if (!tasks.isEmpty()) {
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Only the single most recent task is read, and its top activity's package is
                // compared with each offer.
                List<ActivityManager.RunningTaskInfo> taskInfos = am
                        .getRunningTasks(1);
                ComponentName top = taskInfos.get(0).topActivity;

                for (Offer task : tasks) {
                    if (task.offerStatus == 3) {
                        OfferStore.processOffer(context, task);
                    } else if (TextUtils.equals(task.packageName,
                            top.getPackageName())) {
                        OfferStore.processOffer(context, task);
                    } else {
                        // Any offer that is neither status 3 nor in the foreground sets a
                        // 60-second delay. A later match in the loop does not reset it.
                        timeSlice = 60*1000;
                    }
                }
            }

            return timeSlice;
        }
    }
}
