package com.dratazo.common.util;

import android.view.View;
import android.widget.ListView;

public class ListViewUtils {

    /** The row view at a list position: the visible child, or a freshly made one when off screen. */
    public static View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            // An off-screen row is built fresh with no parent, so changes to it never show on
            // screen.
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }
}
