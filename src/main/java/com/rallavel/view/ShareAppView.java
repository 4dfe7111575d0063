/*
 * A vertical share panel inflates a set of share targets and routes their taps by view id. The
 * Facebook target starts the share helper with the hosting context as an activity, and the QR code
 * target opens a QR code dialog.
 */
package com.rallavel.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.QrCodeDialog;
import com.rallavel.control.ShareHelper;

/**
 * 分享应用内容view
 *
 */
public class ShareAppView extends LinearLayout implements View.OnClickListener {
    private View shareAppContent;
    /**
     * Every id must exist in view_share_app, since the loop calls setOnClickListener on each
     * lookup result without a null check.
     */
    private int[] shareViewIds = new int[]{R.id.facebook_view, R.id.twitter_view, R.id.google_plus_view, R.id.message_view, R.id.qr_code_view};

    public ShareAppView(Context context) {
        this(context, null);
    }

    public ShareAppView(Context context, AttributeSet attrs) {
        // Only this constructor sets the vertical orientation and binds the targets; the
        // one-argument form delegates here.
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setupShareViews();
    }

    private void setupShareViews() {
        shareAppContent = inflate(getContext(), R.layout.view_share_app, this);
        int viewCount = shareViewIds.length;
        for (int i = 0; i < viewCount; i++) {
            shareAppContent.findViewById(shareViewIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.facebook_view) {
            // The cast requires this view to have been created with an Activity context; any other
            // context type throws ClassCastException here.
            ShareHelper.startShare((Activity) getContext());
        } else if (viewId == R.id.twitter_view) {
        } else if (viewId == R.id.google_plus_view) {
        } else if (viewId == R.id.message_view) {
        } else if (viewId == R.id.qr_code_view) {
            new QrCodeDialog(getContext()).show();
        }
    }
}
