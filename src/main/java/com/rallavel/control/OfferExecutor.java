/*
 * Starts an offer. It rejects offers already active, records the action on the offer, picks an
 * Executor from the action and offer type, and runs it on a new thread. Link executors open
 * clickUrl with an ACTION_VIEW intent. Only if that starts do they save the offer as accepted, and
 * they process it at once when priceModel is 4. The action-3 executor saves and processes without
 * opening anything.
 */
package com.rallavel.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.CustomToast;
import com.dratazo.common.util.Logger;
import com.dratazo.model.Offer;
import com.rallavel.offers.OfferStore;

public class OfferExecutor {

    public static void execute(Context context, Offer task, int action) {
        if (context == null || task == null) {
            return;
        }

        // 1.Task status check
        Executor executor = null;

        // Action 3 checks impression state; any other action checks isActive. Either way an active
        // offer gets the invalid_task toast and stops here.
        if ((action != 3 && task.isActive()) || (action == 3 && task.isImpressionActive())) {
            new CustomToast(context, R.string.invalid_task, 1000L).show();
            return;
        }

        // Set before the executor runs, so the saved offer carries the action.
        task.action = action;

        // 2.Executor
        if (action == 3) {
            executor = new ApiExecutor();
        } else {
            switch (task.offerType) {
            // default shares the case 1 branch, so any unlisted offerType opens like types 1 and
            // 4.
            default:
            case 1:
            case 4:
                executor = new BrowserExecutor();
                break;
            case 2:
                executor = new ShareExecutor();
                break;
            case 8:
                executor = new LinkExecutor();
                break;
            }
        }

        if (executor != null) {
            // Runs off the calling thread; executeUrl adds NEW_TASK so startActivity works from
            // there.
            new Thread(new ExecutorTask(executor, context, task)).start();
        }
    }

    private static interface Executor {
        public void runTask(Context context, Offer task);
    }
    
    private static class ExecutorTask implements Runnable {
        private Executor executor;
        private Context context;
        private Offer task;
        
        ExecutorTask(Executor executor, Context context, Offer task) {
            this.executor = executor;
            this.context = context;
            this.task = task;
        }
        
        @Override
        public void run() {
            executor.runTask(context, task);
        }
    }
    
    /**
     * Offers with priceModel 4 are processed right after saving; other offers are only saved here.
     */
    private static class BaseExecutor implements Executor {

        @Override
        public void runTask(Context context, Offer task) {
            OfferStore.saveOfferIfAccepted(context, task);
            
            if (task.priceModel == 4) {
                OfferStore.processOffer(context, task);
            }
        }

    }

    private static class ApiExecutor implements Executor {

        @Override
        public void runTask(Context context, Offer task) {
            OfferStore.saveOfferIfAccepted(context, task);
            
            OfferStore.processOffer(context, task);
        }

    }
    
    /**
     * The three link executors behave the same; only the class differs.
     */
    private static class BrowserExecutor extends BaseExecutor {

        @Override
        public void runTask(Context context, Offer task) {
            if (executeLink(context, task)) {
                super.runTask(context, task);
            }
        }
    }
    
    private static class ShareExecutor extends BaseExecutor {

        @Override
        public void runTask(Context context, Offer task) {
            if (executeLink(context, task)) {
                super.runTask(context, task);
            }
        }
    }
    
    private static class LinkExecutor extends BaseExecutor {

        @Override
        public void runTask(Context context, Offer task) {
            if (executeLink(context, task)) {
                super.runTask(context, task);
            }
        }
    }
    
    private static boolean executeLink(Context context, Offer task) {
        return executeUrl(context, task.clickUrl);
    }
    
    /**
     * Any exception, such as a null url or no app for the intent, is logged and returns false, so
     * the offer is not saved.
     */
    private static boolean executeUrl(Context context, String url) {
        boolean result = true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK lets startActivity work from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (Exception ex) {
            Logger.error("OfferExecutor", "ExecuteUrl", ex);
            
            result = false;
        }
        
        return result;
    }
}
