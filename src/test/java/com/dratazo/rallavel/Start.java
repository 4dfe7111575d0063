package com.dratazo.rallavel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start (README: the start command): a phone's identity, the two local
 * servers, then the launcher activity under the app's Application, with the looper and background
 * work running, every started activity and service followed, and each screen's texts printed and
 * drawn to target/screens/. Not part of the test run; tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * The back stack, oldest first, with the top activity last. "stopped" holds those already
     * paused and stopped, so settle never stops one twice.
     */
    static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    /** Every activity class started, in order, ended ones included. */
    static final List<Class<? extends Activity>> started = new ArrayList<>();
    /**
     * Numbers every screenshot so file names sort in the order taken, for example "03_start1.png".
     */
    static int screens;

    @Test
    public void start() throws Exception {
        phone();
        servers();
        // Each launch first finishes the activities of the one before, so every start begins from
        // an empty stack.
        for (int launch = 1; launch <= 3; launch++) {
            System.out.println("=== start " + launch);
            close();
            Activity loading = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
            // first start: the splash pages go on by themselves; the user taps the last one
            View pager = loading.findViewById(com.rallavel.fun.free.R.id.view_pager);
            // At most four pages at 2.5 s each; the loop stops early once the pager is hidden.
            for (int page = 0; pager.getVisibility() == View.VISIBLE && page < 4; page++) {
                show(loading, "splash_" + (page + 1));
                run(2500);
            }
            if (pager.getVisibility() == View.VISIBLE) {
                tapSplash(pager);
            }
            // Waits up to 60 s for the loading screen to be destroyed and for any main screen's
            // list to hold entries.
            runUntil(() -> loading.isDestroyed() && homeShown(), 60000);
            run(3000); // messages that pop up over the screen
            for (ActivityController<? extends Activity> c : shown) {
                if (!c.get().isFinishing()) {
                    show(c.get(), "start" + launch);
                }
            }
        }
        // a tap on the home list's last task runs its command
        ListView list = ((PullToRefreshListView) find(MainActivity.class).findViewById(com.rallavel.fun.free.R.id.offer_list)).getRefreshableView();
        // getChildAt counts only laid-out rows, so the list position is made relative to the first
        // visible one.
        int last = list.getCount() - 1;
        System.out.println("tap: " + ((com.dratazo.model.IndexTask) list.getItemAtPosition(last)).title);
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
        run(3000);
        show(shown.get(shown.size() - 1).get(), "task");
    }

    /** Ends the activities of an earlier start, as leaving the app does. */
    static void close() {
        // Finishing every activity first lets settle stop and destroy them all in one pass.
        for (ActivityController<? extends Activity> c : shown) {
            c.get().finish();
        }
        settle();
        shown.clear();
    }

    /** Stops what a newer activity covers, destroys what has finished and resumes what it uncovers. */
    static void settle() {
        for (int i = 0; i < shown.size(); i++) {
            ActivityController<? extends Activity> c = shown.get(i);
            // Every entry below the top is covered. A finishing top counts as covered too, so it
            // is stopped before it is destroyed.
            boolean covered = i < shown.size() - 1 || c.get().isFinishing();
            if (covered && !stopped.contains(c)) {
                c.pause().stop();
                stopped.add(c);
            }
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.destroy();
            }
        }
        shown.removeIf(c -> c.get().isDestroyed());
        stopped.removeIf(c -> c.get().isDestroyed());
        // The top is resumed only if it had been stopped, that is, when what covered it has just
        // gone.
        if (!shown.isEmpty() && stopped.remove(shown.get(shown.size() - 1))) {
            shown.get(shown.size() - 1).restart().start().resume();
        }
    }

    /** A phone's identity: build fields, a device id with READ_PHONE_STATE, a battery state. */
    static void phone() {
        // Empties the back-stack lists kept in the static fields.
        shown.clear();
        stopped.clear();
        started.clear();
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("a52q");
        ShadowBuild.setProduct("a52qxx");
        ShadowBuild.setModel("SM-A525F");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("samsung/a52qxx/a52q:13/TP1A.220624.014/A525FXXU4DWB1:user/release-keys");
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setNetworkOperatorName("Vodafone");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Because the broadcast is sticky, a later registration for ACTION_BATTERY_CHANGED
        // receives this state at once.
        app.sendStickyBroadcast(battery);
    }

    /** The backend and ad server stand-ins; each sets its property (key, endpoint, config URL). */
    static void servers() throws Exception {
        backend.BackendServer.start();
        System.setProperty("obrorio.config.url", com.obrorio.stub.AdServer.start().configUrl());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity the way the system does and runs until it has settled. */
    static Activity launch(Intent intent) throws Exception {
        // Settles first so finishing activities are gone before the search for one to reuse.
        settle();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // LAUNCH_MULTIPLE always builds a new instance. singleTop reuses only the top entry; the
        // other modes reuse any open instance and finish those above it.
        int mode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (int i = shown.size() - 1; i >= 0 && mode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
            ActivityController<? extends Activity> c = shown.get(i);
            if (c.get().getClass() == cls && !c.get().isFinishing()
                    && (mode != ActivityInfo.LAUNCH_SINGLE_TOP || i == shown.size() - 1)) {
                for (int j = i + 1; j < shown.size(); j++) {
                    shown.get(j).get().finish(); // singleTask clears what is above it
                }
                settle();
                c.newIntent(intent);
                // A reused activity that was stopped comes back through restart, start and resume,
                // as it would on returning to the front.
                if (stopped.remove(c)) {
                    c.restart().start().resume();
                }
                run(300);
                return c.get();
            }
        }
        started.add(cls);
        // setup() takes the new activity through create, start, resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shown.add(controller);
        settle();
        run(300);
        return controller.get();
    }

    /** The newest activity of that class that is not finishing, or null. */
    static <T extends Activity> T find(Class<T> cls) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity activity = shown.get(i).get();
            if (cls.isInstance(activity) && !activity.isFinishing()) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    /**
     * Lets ms of app time pass in 50 ms steps, giving background threads real time to answer, and
     * follows each activity and service the app starts.
     */
    static void run(long ms) throws Exception {
        // For example, run(3000) makes 60 steps of 50 ms of app time. Each step also sleeps 10 ms
        // of real time, about 0.6 s in all.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            Intent service;
            // Robolectric only records started services and activities; draining them here builds
            // and runs each one.
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                startService(service);
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                // Only the app's own activities can be built. Intents with no component or for
                // another package are only printed.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    System.out.println("--> " + next.getComponent().getShortClassName());
                    launch(next);
                } else {
                    System.out.println("--> [other app] " + next.getAction() + " " + next.getData());
                }
            }
        }
        settle();
    }

    /** Runs until the condition holds, for at most maxMs of real time. */
    static void runUntil(BooleanSupplier condition, long maxMs) throws Exception {
        // The limit is real time, while each run(50) advances only 50 ms of app time.
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
    }

    /** True unless a main screen is open whose home list has not yet got its entries. */
    static boolean homeShown() {
        MainActivity main = find(MainActivity.class);
        if (main == null) {
            return true;
        }
        ListView list = ((PullToRefreshListView) main.findViewById(com.rallavel.fun.free.R.id.offer_list)).getRefreshableView();
        // getCount includes header views, so a list holding only headers counts as not yet filled.
        return list.getCount() > list.getHeaderViewsCount();
    }

    @SuppressWarnings("unchecked")
    static void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** A tap on the splash pages (any page goes on from the current one). */
    static void tapSplash(View pager) throws Exception {
        ((ViewGroup) pager).getChildAt(0).performClick();
        run(300);
    }

    /** Prints the screen's visible texts (and an open dialog's) and writes its screenshot. */
    static void show(Activity activity, String name) throws Exception {
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + texts(activity));
        View root = activity.getWindow().getDecorView();
        // A window that is not laid out has no size and createBitmap rejects a zero dimension, so
        // it gets no screenshot. Its texts are still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This is -1 when the activity is not in the stack, and then nothing is drawn below
            // it.
            int below = shown.indexOf(controllerOf(activity)) - 1;
            // A translucent window lets the activity under it show through, so that activity is
            // drawn first.
            if (below >= 0 && translucent(activity)) {
                shown.get(below).get().getWindow().getDecorView().draw(canvas);
            }
            root.draw(canvas);
            Dialog dialog = dialogOf(activity);
            if (dialog != null) { // a dialog window is drawn centred over its activity
                View view = dialog.getWindow().getDecorView();
                // For example, a 720x1280 window and a 600x400 dialog give an offset of (60, 440).
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
            }
            File file = new File("target/screens/" + String.format("%02d_%s.png", ++screens, name));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    static boolean translucent(Activity activity) {
        // The result is false when the theme does not set the attribute.
        return activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false);
    }

    static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : shown) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    static Dialog dialogOf(Activity activity) {
        // Only the newest dialog is considered; an older one still open is neither drawn nor read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && activityOf(dialog.getContext()) == activity ? dialog : null;
    }

    /** The texts shown on the activity's screen and in an open dialog. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    static Activity activityOf(Context context) {
        // A dialog's context can wrap its activity, so the chain is unwrapped until it reaches an
        // activity or a context that is not a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
