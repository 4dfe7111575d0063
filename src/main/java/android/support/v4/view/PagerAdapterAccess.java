package android.support.v4.view;

import android.database.DataSetObserver;

/**
 * support-v4 r7 keeps PagerAdapter's observer methods package-private; this opens them to the app.
 */
public class PagerAdapterAccess {

    /**
     * Placed in android.support.v4.view so the package-private methods of PagerAdapter can be
     * called from here.
     */
    public static void registerDataSetObserver(PagerAdapter adapter, DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    public static void unregisterDataSetObserver(PagerAdapter adapter, DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
