package com.dratazo.rallavel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    static int screens;

    @Test
    public void start() throws Exception {
        phone();
        servers();
        for (int launch = 1; launch <= 3; launch++) {
            System.out.println("=== start " + launch);
            Activity loading = launch(new Intent(app(), LoadingActivity.class));
            // first start: the splash pages go on by themselves; the user taps the last one
            View pager = loading.findViewById(com.rallavel.fun.free.R.id.view_pager);
            for (int page = 0; pager.getVisibility() == View.VISIBLE && page < 4; page++) {
                show(loading, "splash_" + (page + 1));
                run(2500);
            }
            if (pager.getVisibility() == View.VISIBLE) {
                tapSplash(pager);
            }
            run(8000);
            show(top(), "start" + launch);
        }
    }

    /** A phone's identity: build fields, a device id with READ_PHONE_STATE, a battery state. */
    static void phone() {
        shown.clear();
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
        for (ActivityController<? extends Activity> c : shown) {
            if (!c.get().isFinishing()) {
                c.pause().stop();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shown.add(controller);
        run(300);
        return controller.get();
    }

    /** The newest activity that is not finishing. */
    static Activity top() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!shown.get(i).get().isFinishing()) {
                return shown.get(i).get();
            }
        }
        return null;
    }

    /**
     * Lets ms of app time pass in 50 ms steps, giving background threads real time to answer, and
     * follows each activity and service the app starts.
     */
    static void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                startService(service);
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                System.out.println("--> " + next.getComponent().getShortClassName());
                launch(next);
            }
        }
        for (ActivityController<? extends Activity> c : shown) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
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
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + String.format("%02d_%s.png", ++screens, name));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The texts shown on the activity's screen and in an open dialog. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    static void collect(View view, List<String> texts) {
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
