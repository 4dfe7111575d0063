package com.obrorio.android;

/**
 * Offer availability reported to EventStatusListener. toString gives the label: HAS_OFFERS prints
 * "Has offers" and carries code 3.
 */
public enum OffersState {
    NO_OFFERS("NO offers", 2),
    HAS_OFFERS("Has offers", 3);

    public final int code;
    private String label;

    private OffersState(String label, int code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String toString() {
        return this.label;
    }

}
