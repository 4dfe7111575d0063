/*
 * Guesses whether the app runs on an emulator by chaining independent probes: qemu driver names in
 * /proc/tty/drivers, known file and pipe paths, the network interfaces reported by ifconfig
 * through ShellUtil, the telephony device id and operator name, and Build fields. Every probe is a
 * private static boolean, and isEmulator ORs them together. A separate pair of methods stores and
 * reads the last verdict as a boolean in private shared preferences, so callers can reuse it
 * without probing again.
 */
package com.dratazo.common.emulator;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dratazo.common.util.ShellUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EmulatorDetector {
    private static final String TAG = EmulatorDetector.class.getSimpleName();

    private static String[] KNOWN_DEVICE_IDS = {
            "000000000000000"
    };

    private static String[] KNOWN_HARDWARE = {
            "goldfish"
    };

    private static String[] EMULATOR_FILES = {
    };

    private static String[] EMULATOR_PIPES = new String[]{
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    /**
     * equalsIgnoreCase returns false for a null id, so a device that reports no id never matches.
     */
    private static boolean hasKnownDeviceId(Context context) {
        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        for (String known_deviceId : KNOWN_DEVICE_IDS) {
            if (known_deviceId.equalsIgnoreCase(deviceId)) {
                Log.v(TAG, "Find ids: " + known_deviceId);
                return true;
            }
        }
        return false;
    }

    /**
     * Any one matching field is enough; for example, a MODEL of "sdk" alone returns true whatever
     * the brand is.
     */
    private static boolean hasEmulatorBuild() {
        if ("generic".equalsIgnoreCase(Build.BRAND)
                || "Android".equalsIgnoreCase(android.os.Build.BRAND)
                || "generic".equalsIgnoreCase(android.os.Build.DEVICE)
                || "sdk".equalsIgnoreCase(android.os.Build.MODEL)
                || "google_sdk".equalsIgnoreCase(android.os.Build.MODEL)
                || "sdk".equalsIgnoreCase(android.os.Build.PRODUCT)
                || "goldfish".equalsIgnoreCase(android.os.Build.HARDWARE)) {
            Log.v(TAG, "Find Emulator by EmulatorBuild!");
            return true;
        } else {
            Log.v(TAG, "Not Find Emulator by EmulatorBuild!");
            return false;
        }
    }

    private static boolean hasEmulatorOperator(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if ("android".equalsIgnoreCase(operator)) {
            Log.v(TAG, "Find Emulator by OperatorName!");
            return true;
        } else {
            Log.v(TAG, "Not Find Emulator by OperatorName!");
            return false;
        }
    }

    /**
     * Returns true at the first listed path that exists; when no paths are listed it only logs and
     * returns false.
     */
    private static boolean hasEmulatorFiles() {
        for (int i = 0; i < EMULATOR_FILES.length; i++) {
            String file_path = EMULATOR_FILES[i];
            File qemu_file = new File(file_path);
            if (qemu_file.exists()) {
                Log.v(TAG, "Find Emulator Files!");
                return true;
            }
        }
        Log.v(TAG, "Not Find Emulator Files!");
        return false;
    }

    /**
     * Reads the whole file in 1024-byte chunks and then searches the text for each known hardware
     * name. A read error is swallowed, so only the text read before the failure is searched. A
     * missing or unreadable file goes straight to false.
     */
    private static boolean hasQemuDrivers() {
        File drivers_file = new File("/proc/tty/drivers");
        if (drivers_file.exists() && drivers_file.canRead()) {
            StringBuffer buf = new StringBuffer();
            InputStream is = null;
            try {
                is = new FileInputStream(drivers_file);
                byte[] buffer = new byte[1024];
                int read = -1;
                while ((read = is.read(buffer)) != -1) {
                    // Copies just the bytes read so that a short final chunk does not append stale
                    // bytes left from the previous read.
                    byte[] newBuffer = new byte[read];
                    System.arraycopy(buffer, 0, newBuffer, 0, read);
                    buf.append(new String(newBuffer));
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(is);
            }
            for (String known_qemu_driver : KNOWN_HARDWARE) {
                if (buf.indexOf(known_qemu_driver) != -1) {
                    Log.v(TAG, "Find known_qemu_drivers!");
                    return true;
                }
            }
        }
        Log.v(TAG, "Not Find known_qemu_drivers!");
        return false;
    }

    private static boolean hasQemuPipes() {
        for (int i = 0; i < EMULATOR_PIPES.length; i++) {
            String pipe_path = EMULATOR_PIPES[i];
            File qemu_socket = new File(pipe_path);
            if (qemu_socket.exists()) {
                Log.v(TAG, "Find pipes!");
                return true;
            }
        }
        Log.v(TAG, "Not Find pipes!");
        return false;
    }

    private static boolean interfaceExists(String iface) {
        String ret = ShellUtil.exec(new String[]{"ifconfig", iface});
        // The interface counts as present unless ifconfig's output mentions "No such device";
        // empty output, including a failed command, also counts as present.
        return TextUtils.isEmpty(ret) || !ret.contains("No such device");
    }

    /**
     * The checks short-circuit from left to right, so the later ones, including up to three
     * ifconfig shell runs and the telephony lookups, run only when every earlier check returned
     * false. && binds tighter than ||, so the interface test is a single term: with no wlan0, it
     * is true when eth0 or eth1 exists.
     */
    public static boolean isEmulator(Context context) {
        return hasQemuDrivers()
                || hasEmulatorFiles()
                || hasQemuPipes()
                // no wifi interface, but an ethernet one
                || !interfaceExists("wlan0") && (interfaceExists("eth0") || interfaceExists("eth1"))
                || hasKnownDeviceId(context)
                || hasEmulatorBuild()
                || hasEmulatorOperator(context);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * commit writes synchronously and replaces any earlier stored result.
     */
    public static void saveCheckResult(Context context, boolean is) {
        context.getSharedPreferences("check_store", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("last_check_result", is)
                .commit();
    }

    /**
     * Returns true when no result has been saved yet.
     */
    public static boolean loadCheckResult(Context context) {
        return context.getSharedPreferences("check_store", Context.MODE_PRIVATE)
                .getBoolean("last_check_result", true);
    }
}
