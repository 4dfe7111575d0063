// Stand-in for the Facebook Android SDK's ShareDialog (see com.facebook.FacebookSdk). It shares
// links only; a show with a link reports success at once on the main thread, any other content an
// error.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    /**
     * The callback manager is ignored here. The real dialog reports through it from
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareContent content) {
        final FacebookCallback<Sharer.Result> target = callback;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (canShow(content.getClass()) && content.getContentUrl() != null) {
                    target.onSuccess(new Sharer.Result());
                } else {
                    target.onError(new FacebookException("only link content with a url can be shared"));
                }
            }
        });
    }
}
