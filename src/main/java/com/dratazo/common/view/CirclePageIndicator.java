/*
 * Draws a centered row of page dots and fills the current page's dot. setViewPager supplies the
 * adapter for the count and the starting page, and onPageSelected moves the fill afterwards.
 * Nothing here registers the view with the pager, so page changes have to be forwarded to it.
 */
package com.dratazo.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled. It follows the pages it is told
 * through its OnPageChangeListener methods.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    /**
     * The dot radius in pixels is 3dp, which is 9px at density 3.
     */
    private final float radius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        // Unselected dots are translucent white, the selected dot is opaque white and the outline
        // is light grey. The stroke width starts at Paint's default of 0, so no outline is drawn
        // until setStrokeWidth is called.
        pagePaint.setColor(0x88FFFFFF);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFDDDDDD);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Starts from the pager's current item, so the fill is correct before any page change
        // arrives.
        currentPage = view.getCurrentItem();
        invalidate();
    }

    /** The real pages: an UnlimitSlidePager adapter's extra snapshot page gets no dot. */
    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int count = adapter.getCount();
        // With that adapter, a count of 6 gets 5 dots; a count of 1 stays 1.
        return adapter instanceof UnlimitSlidePager.InfinitePagerAdapter && count > 1 ? count - 1 : count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one dot plus the stroke on both sides and the padding; the width takes
        // whatever the parent offers.
        int height = (int) (2 * radius + 2 * strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count <= 1) {
            return;
        }
        float gap = 3 * radius;
        // Centers the dots, spaced 3 radii apart. For example, width 300 with 4 dots and a gap of
        // 27 gives a first center of (300 - 81) / 2 = 109.5.
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float cy = getPaddingTop() + radius + strokePaint.getStrokeWidth();
        for (int i = 0; i < count; i++) {
            float cx = left + i * gap;
            // currentPage is compared as a raw index, so a position at or past count fills no dot.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : pagePaint);
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
