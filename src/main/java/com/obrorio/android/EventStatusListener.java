/*
 * Public callback that SdkEvent.addListener hands to the event, so the event can report changes in
 * offer state.
 */
package com.obrorio.android;

public interface EventStatusListener {
    void onStatusChanged(SdkEvent event, OffersState state);
}
