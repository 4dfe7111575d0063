/*
 * Non-cancelable prompt with a fill button and a next-time button. Each button calls its listener
 * if one is set, and any click dismisses the dialog, as does back.
 */
package com.dratazo.rallavel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rallavel.fun.free.R;

public class PromptDialog extends Dialog implements View.OnClickListener {
    private View toFillView;
    private View nextTimeView;
    private TextView messageView;

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public PromptDialog(Context context) {
        super(context, R.style.CustomNormalDialog);
        setContentView(R.layout.dialog_prompt);
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        toFillView = findViewById(R.id.to_fill);
        toFillView.setOnClickListener(this);
        nextTimeView = findViewById(R.id.next_time);
        nextTimeView.setOnClickListener(this);
        messageView = (TextView)findViewById(R.id.message_view);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Ignored when the layout has no message view.
     */
    public void setMessage(String msg) {
        if (messageView != null) {
            messageView.setText(msg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == toFillView) {
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        } else if (v == nextTimeView) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        }
        // Reached on every click, so both buttons close the dialog after their listener runs.
        dismiss();
    }

    /**
     * Needed because setCancelable(false) keeps Dialog's default back handling from closing it.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }
}
