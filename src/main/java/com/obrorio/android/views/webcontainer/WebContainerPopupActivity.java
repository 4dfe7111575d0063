package com.obrorio.android.views.webcontainer;

/**
 * The offer wall in a popup window (a dialog-themed activity in the manifest).
 */
public class WebContainerPopupActivity extends WebContainerActivity {
}
