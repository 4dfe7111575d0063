package com.referrer.store;

import android.content.Context;
import android.text.TextUtils;

import com.dratazo.googlereferrer.ReferrerParams;

import java.net.URLDecoder;

/**
 * Keeps the install referrer and reads the channel (utm_source) from it.
 */
public class ReferrerStore {

    /**
     * commit() writes synchronously and blocks until the value is stored.
     */
    public static void save(Context context, String referrer) {
        context.getSharedPreferences("referrer_store", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer).commit();
    }

    public static String getChannel(String referrer) {
        // Null or empty gives no channel and skips parsing.
        if (TextUtils.isEmpty(referrer)) {
            return null;
        }
        try {
            // Decoded once. A referrer that fails to decode, such as one with a malformed %
            // escape, is parsed as it came.
            referrer = URLDecoder.decode(referrer, "utf-8");
        } catch (Exception e) {
            // keep it as it came
        }
        return ReferrerParams.parse(referrer).getUtmSource();
    }
}
