package com.rallavel.offers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a mailto: address in a mail app and a web address in a browser.
 */
public class MailLauncher {

    public static void openMailTo(Context context, String mailtoUrl) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl)));
    }

    public static void openWebUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * NEW_TASK lets an application or service context start an Activity, which without this flag
     * throws. An address no app handles is dropped silently, and the caller is not told.
     */
    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles it
        }
    }
}
