/*
 * Maps an offer type string to a new adapter. create accepts the same five types that isSupported
 * accepts, and any other type, including null, gives null from create and false from isSupported.
 */
package com.dratazo.rallavel.thirdoffer;

import android.text.TextUtils;

class OfferFactory {

    public static Offer create(String type) {
        Offer offer = null;
        if (TextUtils.equals(type, "nativex")) {
            offer = new NativexOffer();
        } else if (TextUtils.equals(type, "video")) {
            offer = new VideoOffer();
        } else if (TextUtils.equals(type, "tapjoy")) {
            offer = new TapjoyOffer();
        } else if (TextUtils.equals(type, "obrorio")) {
            offer = new ObrorioOffer();
        } else if (TextUtils.equals(type, "adcolony")) {
            offer = new AdcolonyOffer();
        }
        return offer;
    }

    public static boolean isSupported(String type) {
        return TextUtils.equals(type, "nativex") || TextUtils.equals(type, "video") || TextUtils.equals(type, "tapjoy") || TextUtils.equals(type, "obrorio") || TextUtils.equals(type, "adcolony");
    }
}
