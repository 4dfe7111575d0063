/*
 * Full-window dialog that shows an inviter QR image loaded from a URL built by RallaVelApi.
 * Loading starts in the constructor, after initViews has found qrView. The close icon calls
 * closeListener if one is set and then dismisses.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.common.image.ImageLoader;

public class QrCodeDialog extends Dialog {
    private ImageView qrView;
    private ImageView cancelView;

    private View.OnClickListener closeListener;

    public QrCodeDialog(Context context) {
        super(context, R.style.CustomNormalDialog);
        setContentView(R.layout.dialog_qr_code);
        Window win = getWindow();
        // The context must be an Activity; its window's height and width attributes are copied so
        // the dialog matches it.
        Window activityWin = ((Activity)context).getWindow();
        WindowManager.LayoutParams wlp = win.getAttributes();
        wlp.height = activityWin.getAttributes().height;
        wlp.width = activityWin.getAttributes().width;
        win.setAttributes(wlp);
        setCancelable(false);
        initViews();
        loadQrCode();
    }

    private void initViews() {
        qrView = (ImageView)findViewById(R.id.qr_view);
        cancelView = (ImageView)findViewById(R.id.cancel_view);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
                QrCodeDialog.this.dismiss();
            }
        });
    }

    /**
     * Builds the URL from the dialog's context and loads the image straight into qrView.
     */
    private void loadQrCode() {
        String qrUrl = RallaVelApi.buildInviterQrUrl(getContext());
        ImageLoader.load(getContext(), qrUrl).into(qrView);
    }

    /**
     * Dismisses explicitly because setCancelable(false) blocks Dialog's default back handling.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }
}
