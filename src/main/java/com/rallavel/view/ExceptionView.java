/*
 * Shows either a loading state or an error state from one inflated layout, and reports network
 * status and reload taps to a single listener. showLoading and showError switch which of the two
 * inner layouts is visible. showError checks connectivity at call time, exposes the reload control
 * only when offline, and then tells the listener whether the device was offline or online. Taps on
 * the reload control become onReload calls.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.offers.NetworkUtil;

/**
 * 网络异常view
 *
 */
public class ExceptionView extends LinearLayout implements View.OnClickListener {

    /**
     * Callbacks raised by showError (offline or online) and by a tap on the reload control.
     */
    public static interface ExceptionActionListener {
        void onOffline();

        void onOnline();

        void onReload();
    }

    ExceptionActionListener actionListener;
    View contentView;

    View exceptionLayout;
    TextView messageView;
    View loadingLayout;
    View reloadView;

    public ExceptionView(Context context) {
        this(context, null);
    }

    public ExceptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExceptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        contentView = inflate(context, R.layout.view_exception, this);
        loadingLayout = contentView.findViewById(R.id.loading_layout);
        exceptionLayout = contentView.findViewById(R.id.exception_layout);
        messageView = (TextView) contentView.findViewById(R.id.exception_message);
        reloadView = contentView.findViewById(R.id.reload_view);
        // Only the reload control gets this click listener, so onClick is only reached from that
        // view.
        reloadView.setOnClickListener(this);
    }

    public void setActionListener(ExceptionActionListener listener) {
        actionListener = listener;
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setMessage(int textId) {
        messageView.setText(textId);
    }

    public void showError() {
        loadingLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        // Connectivity is read on every call, so the same view can show the reload control on one
        // error and hide it on the next.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            reloadView.setVisibility(View.VISIBLE);
            if (actionListener != null) {
                actionListener.onOffline();
            }
        } else {
            reloadView.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.onOnline();
            }
        }
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        exceptionLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the bound reload view.
        if (v == reloadView) {
            if (actionListener != null) {
                actionListener.onReload();
            }
        }
    }

}
