/*
 * Covers the view with a translucent black layer, cuts the target rectangle out of it and keeps
 * touches only inside that hole. setTarget converts the target from screen coordinates into the
 * view's own coordinates, which onDraw and onTouchEvent both use. The offset is taken when
 * setTarget is called, so if this view moves later, the hole no longer lines up.
 */
package com.dratazo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the screen except a target rectangle (in screen coordinates) and reports taps inside it.
 * Taps outside fall through to the parent.
 */
public class GuideTargetView extends View {

    public interface OnTargetClickListener {
        void onTargetClick();
    }

    private final Rect target = new Rect();
    private final Paint dim = new Paint();
    private final Paint clear = new Paint();
    private OnTargetClickListener listener;

    public GuideTargetView(Context context) {
        this(context, null);
    }

    public GuideTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer lets the CLEAR paint erase the dim pixels to transparent.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        dim.setColor(Color.argb(160, 0, 0, 0));
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setOnTargetClickListener(OnTargetClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param view unused when rect is given; otherwise its on-screen bounds become the target
     */
    public void setTarget(View view, Rect rect) {
        if (rect != null) {
            target.set(rect);
        } else if (view != null) {
            view.getGlobalVisibleRect(target);
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // A target at screen (100, 400) on a view at screen (0, 75) becomes (100, 325) in local
        // coordinates.
        target.offset(-location[0], -location[1]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
        canvas.drawRect(target, clear);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event is tested on its own, so a gesture that starts in the hole but lifts outside
        // it returns false on UP and never fires the listener.
        if (!target.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onTargetClick();
        }
        return true;
    }
}
