/*
 * Decides whether a VPN-style link is up by scanning network interfaces, either on a new
 * background thread or inline, and publishes the result in a volatile flag that isVpnActive reads.
 * The scan runs only while NotifyService.vpnCheckEnabled is set.
 */
package com.dratazo.common.emulator;

import android.content.Context;

import com.dratazo.rallavel.notify.NotifyService;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class VpnDetector {
    static volatile boolean vpnActive = false;
    static Thread worker;

    public static boolean isVpnActive() {
        return vpnActive;
    }

    /**
     * Each call starts a new thread and overwrites worker, and isVpnActive keeps returning the
     * previous value until that thread finishes.
     */
    public static void startCheck(final Context context) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                checkVpn(context);
            }
        });
        worker.start();
    }

    public static void checkVpn(Context context) {
        if (!NotifyService.vpnCheckEnabled) {
            vpnActive = false;
            return;
        }
        boolean active = false;
        try {
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            if (niEnum != null) {
                for (NetworkInterface niIf : Collections.list(niEnum)) {
                    // An interface counts only if it is up and has at least one address, and its
                    // name is exactly tun0 or ppp0.
                    if (!niIf.isUp() || niIf.getInterfaceAddresses().size() == 0)
                        continue;
                    if ("tun0".equals(niIf.getName()) || "ppp0".equals(niIf.getName())) {
                        active = true;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // If enumeration throws, the error is printed and the flag takes whatever was found before
        // the failure.
        vpnActive = active;
    }
}
