/*
 * Opens the share screen and, from inside it, runs a Facebook link share. shareToFacebook hands a
 * callback manager to the ShareActivity, registers its result handlers, and then builds link
 * content from the cached user's share URL.
 */
package com.rallavel.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rallavel.fun.free.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dratazo.api.RallaVelApi;
import com.dratazo.rallavel.ShareActivity;
import com.dratazo.rallavel.thirdoffer.OfferManager;
import com.dratazo.model.User;

public class ShareHelper {
    /**
     * A null activity is ignored; the share type extra is always 255.
     */
    public static void startShare(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShareActivity.class);
            intent.putExtra("ShareActivity.KEY_SHARE_TYPE", 255);
            activity.startActivity(intent);
        }
    }

    /**
     * Every outcome finishes the activity; a successful share first runs the daily share callback
     * and finishes only when it completes.
     */
    public static void shareToFacebook(final ShareActivity activity) {
        final ShareDialog dialog = new ShareDialog(activity);
        // The same manager is given to the activity and used to register the callback below; the
        // dialog's result reaches these handlers through it.
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        activity.setCallbackManager(callbackManager);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                OfferManager.getInstance().startDailyShare(activity,
                        new OfferManager.OnShareCompleteListener() {
                            @Override
                            public void onComplete() {
                                activity.finish();
                            }
                        });
            }

            @Override
            public void onCancel() {
                activity.finish();
            }

            @Override
            public void onError(FacebookException error) {
                activity.finish();
            }
        });
        // When the link share dialog cannot be shown, or no user is cached, the activity finishes
        // without showing anything.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            User user = UserManager.getInstance().getUserInfo(activity);
            if (user == null) {
                activity.finish();
            } else {
                // The share URL carries the user id and the channel name "facebook".
                String shareUrl = RallaVelApi.buildShareUrl(user.id, "facebook");
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentDescription(activity.getString(R.string.share_description))
                        .setContentTitle(activity.getString(R.string.app_name))
                        .setImageUrl(Uri.parse("http://cdn.example/images/share_icon.png"))
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();
                dialog.show(content);
            }
        } else {
            activity.finish();
        }
    }
}
