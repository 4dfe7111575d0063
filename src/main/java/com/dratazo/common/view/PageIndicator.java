/*
 * Declares a page-change listener that gets bound to a ViewPager through setViewPager.
 */
package com.dratazo.common.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
}
