/*
 * Outlines text by keeping a second TextView with a stroke-style paint and the border colour, and
 * drawing it under this view's normal fill. The outline view is built from the same context,
 * attributes and style. Each measure, layout and draw pass on this view is repeated on it, so its
 * text and size follow this one.
 */
package com.dratazo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.DisplayUtil;

public class StrokeTextView extends TextView {

    // Second text view drawn underneath this one with a stroked paint to outline the text
    private TextView outlineView = null;

    public StrokeTextView(Context context) {
        super(context);
        outlineView = new TextView(context);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        outlineView = new TextView(context, attrs);
        setupStroke();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        outlineView = new TextView(context, attrs, defStyle);
        setupStroke();

    }

    /**
     * The stroke width is 1 dp converted to pixels. Gravity is copied only here, so a later
     * setGravity on this view is not passed to the outline.
     */
    public void setupStroke()
    {
        TextPaint strokePaint = outlineView.getPaint();
        strokePaint.setStrokeWidth(
                DisplayUtil.dpToPx(1));
        strokePaint.setStyle(Paint.Style.STROKE);
        outlineView.setTextColor(getResources().getColor(R.color.border_text));
        outlineView.setGravity(getGravity());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        outlineView.setLayoutParams(params);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        CharSequence outlineText = outlineView.getText();
        // The outline's text is synced during measuring, because setText is not overridden. A
        // mismatch copies the text and requests a redraw so the new outline gets drawn.
        if (outlineText == null || !outlineText.equals(this.getText()))
        {
            outlineView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        outlineView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The outline is given the same bounds this view received.
        outlineView.layout(left, top, right, bottom);
    }

    protected void onDraw(Canvas canvas) {
        // The order matters: the stroked copy is drawn first so the normal text is painted on top,
        // leaving only the stroke's outer edge visible.
        outlineView.draw(canvas);
        super.onDraw(canvas);
    }

}
