/*
 * Entry point for sharing. The share type extra decides what happens: 0 closes the activity at
 * once and 255 starts a Facebook share, whose activity results are forwarded to the Facebook
 * CallbackManager.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.rallavel.control.ShareHelper;

public class ShareActivity extends LocaleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareType = getIntent().getIntExtra("ShareActivity.KEY_SHARE_TYPE", 0);
        // Any type other than 0 or 255 leaves the activity open with nothing started.
        if (shareType == 0) {
            finish();
        } else if (shareType == 255) {
            ShareHelper.shareToFacebook(this);
        }
    }

    public void setCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only for Facebook shares, and only after setCallbackManager has
        // supplied a manager.
        if(shareType == 255 && callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    CallbackManager callbackManager;
    int shareType;
}
