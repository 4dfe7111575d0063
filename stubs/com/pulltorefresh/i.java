// Stand-in for the pull-to-refresh widget library's base view (no registry serves it under the
// shortened names the app calls: i = the base view, i.f = its refresh listener, i.c = the
// last-item listener, j() = refresh complete, k() = set refreshing). A small working widget: a
// vertical layout holding the refreshable view between a header and a footer label. Pulling down
// at the start or up at the end past a threshold, or k(), starts a refresh and calls the listener.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class i<T extends View> extends LinearLayout {

    /** Refresh listener: a = pulled down from the start, b = pulled up from the end. */
    public interface f<V extends View> {
        void a(i<V> refreshView);

        void b(i<V> refreshView);
    }

    /** Called when the last item of the list comes into view. */
    public interface c {
        void a();
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private final int threshold;
    private f<T> refreshListener;
    private boolean refreshing;
    private float downY;
    /** 1 while pulling down from the start, -1 while pulling up from the end, else 0. */
    private int pull;

    public i(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (64 * getResources().getDisplayMetrics().density);
        header = label(context);
        footer = label(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView label(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(f<T> listener) {
        refreshListener = listener;
    }

    /** Refresh complete: hides the labels so the list can be pulled again. */
    public final void j() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    /** Set refreshing: shows the header and calls the pulled-from-start listener. */
    public final void k() {
        if (!refreshing) {
            startRefresh(1);
        }
    }

    private void startRefresh(int direction) {
        refreshing = true;
        TextView label = direction > 0 ? header : footer;
        label.setText("Refreshing\u2026");
        label.setVisibility(VISIBLE);
        if (refreshListener != null) {
            if (direction > 0) {
                refreshListener.a(this);
            } else {
                refreshListener.b(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (dy > touchSlop && isReadyForPullStart()) {
                    pull = 1;
                } else if (dy < -touchSlop && isReadyForPullEnd()) {
                    pull = -1;
                }
                break;
            default:
                break;
        }
        return pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pull == 0 || refreshing) {
            return super.onTouchEvent(event);
        }
        TextView label = pull > 0 ? header : footer;
        float distance = (event.getY() - downY) * pull;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                label.setText(distance > threshold ? "Release to refresh" : "Pull to refresh");
                label.setVisibility(distance > 0 ? VISIBLE : GONE);
                return true;
            case MotionEvent.ACTION_UP:
                int direction = pull;
                pull = 0;
                if (distance > threshold) {
                    startRefresh(direction);
                } else {
                    label.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pull = 0;
                label.setVisibility(GONE);
                return true;
            default:
                return true;
        }
    }
}
