/*
 * Wraps a ViewPager so that swiping past the last real page appears to loop back to the first. An
 * inner adapter adds one extra page showing a bitmap taken from page 0. When scrolling reaches
 * that page, the pager jumps to item 0 without animation. A private page-change listener hides the
 * extra page from the registered listeners, and the circle indicator from the layout is one of
 * them. setPagerAdapter installs the real adapter and binds the indicator.
 */
package com.dratazo.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerAdapterAccess;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallavel.fun.free.R;

import java.util.ArrayList;
import java.util.List;

public class UnlimitSlidePager extends FrameLayout {
    /**
     * One instance lives as long as this view; setPagerAdapter only changes what it wraps.
     */
    private InfinitePagerAdapter adapter = new InfinitePagerAdapter();
    private ViewPager pager;
    private PageIndicator indicator;
    /**
     * One ImageView is reused as the extra page whenever that position is instantiated.
     */
    private ImageView snapshotView;
    /**
     * Holds the bitmap currently shown by snapshotView; it is recycled when a newer one replaces
     * it.
     */
    private Bitmap snapshot;
    private List<ViewPager.OnPageChangeListener> pageListeners = new ArrayList<ViewPager.OnPageChangeListener>();
    public UnlimitSlidePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public UnlimitSlidePager(Context context)
    {
        this(context, null);
    }

    public UnlimitSlidePager(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Wraps an adapter and, when it has more than one page, appends an extra last page
     * showing a snapshot of the first page so the pager can jump back to page 0 seamlessly.
     */
    public class InfinitePagerAdapter extends PagerAdapter {
        private PagerAdapter wrappedAdapter;
        /**
         * Holds the view that the wrapped adapter returned for position 0, which is the source of
         * the snapshot.
         */
        private View cachedView;

        /**
         * Re-announces the wrapped adapter's changes as this adapter's own, so the ViewPager
         * recomputes the count including the extra page.
         */
        private DataSetObserver observer = new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            };

            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetChanged();
            };
        };

        /**
         * The observer moves from the previous adapter to the new one, so only the current
         * adapter's changes get forwarded.
         */
        public void setWrappedAdapter(PagerAdapter pagerAdapter) {
            if (wrappedAdapter != null) {
                PagerAdapterAccess.unregisterDataSetObserver(wrappedAdapter, observer);
            }
            wrappedAdapter = pagerAdapter;
            PagerAdapterAccess.registerDataSetObserver(wrappedAdapter, observer);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (wrappedAdapter == null) {
                return 0;
            }
            int pagerCount = wrappedAdapter.getCount();
            // A single page gets no extra page and an empty adapter none at all; any other count
            // gets one more for the snapshot page, so 3 real pages give a count of 4.
            return (pagerCount <= 1) ? pagerCount : (pagerCount + 1);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Keys are compared by identity with page views, so the wrapped adapter must return
            // the page view itself from instantiateItem.
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Real positions go to the wrapped adapter. The extra one only detaches the snapshot
            // view; with 3 real pages, position 3 takes the last branch.
            if (wrappedAdapter.getCount() == 1) {
                wrappedAdapter.destroyItem(container, position, object);
            } else if ( wrappedAdapter != null &&
                    position < wrappedAdapter.getCount()) {
                wrappedAdapter.destroyItem(container, position, object);
            } else {
                container.removeView(snapshotView);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object returned = null;
            if (wrappedAdapter.getCount() == 1) {
                returned = wrappedAdapter.instantiateItem(container, position);
            } else if ( wrappedAdapter != null &&
                    position < wrappedAdapter.getCount()) {
                returned = wrappedAdapter.instantiateItem(container, position);
                // Only a View for position 0 is kept, since the extra page mirrors page 0.
                if (position == 0 && returned instanceof View) {
                    cachedView = (View)returned;
                }
            } else if (cachedView != null) {
                // The view's own drawing-cache setting is saved so it can be restored after the
                // capture.
                boolean isDrawingCacheEnabled = cachedView.isDrawingCacheEnabled();
                cachedView.setDrawingCacheEnabled(true);
                Bitmap cacheSnapshot = cachedView.getDrawingCache();

                if (cacheSnapshot != null) {
                    Bitmap old = snapshot;
                    // The previous bitmap is recycled only after the ImageView has been switched
                    // to the new one, so the ImageView is not left holding a recycled bitmap.
                    snapshot = Bitmap.createBitmap(cacheSnapshot);
                    snapshotView.setImageBitmap(snapshot);

                    if (old != null) {
                        old.recycle();
                    }
                    // A view can have only one parent, so any earlier parent gives it up before it
                    // is added here.
                    ViewParent parent = snapshotView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup)parent).removeView(snapshotView);
                    }
                    container.addView(snapshotView);

                    cachedView.setDrawingCacheEnabled(isDrawingCacheEnabled);
                }
                // If the cache came back null, the snapshot view is returned without being added
                // by this call and still shows any older bitmap. If page 0 was never captured, the
                // extra position returns null.
                returned = snapshotView;

            }

            return returned;
        }
    };

    private void initViews() {
        // The inflated layout must contain a pager and an indicator; the indicator is cast to
        // CirclePageIndicator below for styling.
        inflate(getContext(), R.layout.view_unlimit_slide_page, this);
        snapshotView = new ImageView(getContext());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With a single page there is no loop, so scroll events pass straight through.
                if (adapter.getCount() == 1) {
                    for (ViewPager.OnPageChangeListener listener : pageListeners) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                } else {
                    // Reaching the snapshot page jumps back to the real first page
                    if (position == adapter.getCount() - 2 &&
                            positionOffset > 0.99F) {
                        // For example, with 4 pages in total, scrolling from position 2 jumps to 0
                        // once past 99%, and listeners get no event for that frame.
                        pager.setCurrentItem(0, false);
                    } else if (position == adapter.getCount() - 1) {
                        // If the pager already rests on the snapshot page, it jumps too.
                        pager.setCurrentItem(0, false);
                    } else {
                        // Only real page positions reach the listeners.
                        for (ViewPager.OnPageChangeListener listener : pageListeners) {
                            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The snapshot position is reported as page 0; with 4 pages in total, selecting 3
                // tells listeners 0.
                if (adapter.getCount() != 1 &&
                        position == adapter.getCount() - 1) {
                    position = 0;
                }
                for (ViewPager.OnPageChangeListener listener : pageListeners) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (ViewPager.OnPageChangeListener listener : pageListeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        indicator = (PageIndicator)findViewById(R.id.indicator);
        // r7's pager keeps one listener (the loop-back one above), so the indicator follows it from here.
        pageListeners.add(indicator);
        ((CirclePageIndicator)indicator).setFillColor(getResources().getColor(R.color.text_color_white));
        ((CirclePageIndicator)indicator).setPageColor(getResources().getColor(R.color.circle_point_not_selected));
        ((CirclePageIndicator)indicator).setStrokeWidth(0);
    }

    /**
     * The wrapped adapter is set first, so the count already includes the extra page when the
     * ViewPager takes the adapter. The indicator is bound once the pager holds it.
     */
    public void setPagerAdapter(PagerAdapter pagerAdapter) {
        adapter.setWrappedAdapter(pagerAdapter);
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
    }
}
