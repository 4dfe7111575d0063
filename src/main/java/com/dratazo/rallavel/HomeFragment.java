/*
 * Shows a pull-to-refresh list of offer entries fetched from the server, with a header view that
 * reports load failures. onCreateView builds the views and schedules the first load. loadOffers
 * starts an OfferLoadTask whose result is either filtered through OfferManager into the adapter
 * or, on failure, shown as the header's exception view. The loadTask field holds the running load,
 * and a new load cancels it first. The fragment also registers guide step 2 with GuideManager,
 * supplying the screen rectangle and click action of the second list entry.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.rallavel.fun.free.R;
import com.pulltorefresh.PullToRefreshListView;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient;
import com.dratazo.common.emulator.VpnDetector;
import com.dratazo.common.util.CommandUtil;
import com.dratazo.common.util.ListViewUtils;
import com.dratazo.model.IndexTask;
import com.dratazo.model.User;
import com.rallavel.control.DialogHelper;
import com.rallavel.control.GuideManager;
import com.rallavel.control.UserManager;
import com.rallavel.offers.MessageManager;
import com.rallavel.view.ExceptionView;
import com.rallavel.view.HomeHeadView;
import com.dratazo.rallavel.adapter.OfferEntryAdapter;
import com.dratazo.rallavel.thirdoffer.OfferManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    private PullToRefreshListView listView;
    OfferEntryAdapter adapter;
    HomeHeadView headView;
    OfferLoadTask loadTask;
    private GuideManager.RectRefresher rectProvider;
    /**
     * Acts only during guide step 2 and only when the adapter has at least two entries; it runs
     * the command of adapter entry 1, the same entry whose rectangle onScroll supplies.
     */
    private GuideManager.GuideTargetClickListener guideClickListener = new GuideManager.GuideTargetClickListener() {
        @Override
        public void onGuideClick() {
            if (GuideManager.getInstance().getCurrentGuide() != 2 || adapter.getCount() <= 1) {
                return;
            }

            IndexTask entry = (IndexTask) adapter.getItem(1);
            CommandUtil.handleCommand(getActivity(), entry.command);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        startInitialLoad();
        return view;
    }

    /**
     * Does nothing before initViews has set listView. Calls k() after 200 ms and loadOffers after
     * 1000 ms; calling it again, as onReload does, schedules another pair, and the later
     * loadOffers cancels any task still running.
     */
    private void startInitialLoad() {
        if (listView != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.k();
                }
            }, 200);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadOffers();
                }
            }, 1000);
        }
    }

    private void initViews(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.offer_list);
        // The two refresh callbacks differ: a() runs reload, which also refreshes user status and
        // messages, while b() only reloads the offers.
        listView.setOnRefreshListener(new com.pulltorefresh.i.f() {
            @Override
            public void a(com.pulltorefresh.i pullToRefreshBase) {
                reload();
            }

            @Override
            public void b(com.pulltorefresh.i pullToRefreshBase) {
                loadOffers();
            }
        });
        listView.setOnLastItemVisibleListener(new com.pulltorefresh.i.c() {
            @Override
            public void a() {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While a VPN is active, taps show a VPN error dialog and no command runs.
                if (VpnDetector.isVpnActive()) {
                    DialogHelper.getInstance().showVpnError(getActivity());
                    return;
                }

                // List positions count the header rows, so with one header, position 3 maps to
                // adapter index 2; taps on the header give a negative index and are ignored.
                int index = position - listView.getRefreshableView().getHeaderViewsCount();
                if (!(index < 0 || index >= adapter.getCount())) {
                    IndexTask entry = (IndexTask) adapter.getItem(index);
                    CommandUtil.handleCommand(getActivity(), entry.command);
                }
            }
        });

        headView = new HomeHeadView(getActivity());
        headView.getExceptionView().setActionListener(new ExceptionView.ExceptionActionListener() {
            @Override
            public void onReload() {
                startInitialLoad();
            }

            @Override
            public void onOffline() {
                headView.getExceptionView().setMessage(R.string.home_network_exception);
            }

            @Override
            public void onOnline() {
                headView.getExceptionView().setMessage(R.string.server_exception);
            }
        });
        listView.getRefreshableView().addHeaderView(headView
        );

        adapter = new OfferEntryAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position of the first row after the headers, which is adapter index 1. While it
                // is on screen, its view is captured, and GuideManager gets a provider that
                // recomputes the view's global visible rectangle on each request.
                int itemPosition = listView.getRefreshableView().getHeaderViewsCount() + 1;
                if (itemPosition >= firstVisibleItem && itemPosition < firstVisibleItem + visibleItemCount) {
                    final View itemView = ListViewUtils.getViewByPosition(itemPosition, listView.getRefreshableView());
                    rectProvider = new GuideManager.RectRefresher() {
                        @Override
                        public Rect getRect() {
                            Rect rect = new Rect();
                            itemView.getGlobalVisibleRect(rect);
                            return rect;
                        }
                    };
                    GuideManager.getInstance().setRectRefresher(2, rectProvider);
                }
            }
        });
        GuideManager.getInstance().setGuideClickListener(2, guideClickListener);
        // Refreshes the guide after each layout change so the highlight follows rows that moved.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                GuideManager.getInstance().refreshGuide();
            }
        });
    }

    /**
     * Cancelling the previous task keeps at most one load running, and the cancelled task's
     * onPostExecute does not run. Building the new task hides the header's exception view.
     */
    public void loadOffers() {
        if (null != loadTask) {
            loadTask.cancel(true);
        }
        loadTask = new OfferLoadTask(HomeFragment.this);
        loadTask.execute();
    }

    /**
     * Skipped when the fragment is detached or its activity is finishing.
     */
    public void reload() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        loadOffers();
        UserManager.getInstance().fetchStatus(getActivity(), null);
        MessageManager.getInstance().scheduleRefresh();
    }

    private void stopRefreshing() {
        listView.j();
    }

    /**
     * Keeps only entries for which OfferManager.openOffer returns true for the current user id,
     * which is null when no user info is stored. The adapter gets the filtered list even when it
     * is empty. A null list or a detached fragment leaves the adapter unchanged.
     */
    private void showOffers(List<IndexTask> entries) {
        Activity activity = getActivity();
        if (null == entries || null == activity) {
            return;
        }

        List<IndexTask> effectiveEntries = new ArrayList<>();
        User info = UserManager.getInstance().getUserInfo(activity);
        String userId = info != null ? String.valueOf(info.id) : null;
        for (IndexTask adEntry : entries) {
            if (OfferManager.getInstance().openOffer(activity, userId, adEntry.command)) {
                effectiveEntries.add(adEntry);
            }
        }
        adapter.setEntries(effectiveEntries);
    }

    private void refreshHeader() {
        headView.showException();
    }


    /**
     * Holds the fragment weakly so a pending request does not keep a destroyed fragment alive. The
     * constructor dereferences it at once, so the task must be built from a live fragment whose
     * initViews has run.
     */
    static class OfferLoadTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {
        private WeakReference<HomeFragment> fragmentRef;

        public OfferLoadTask(HomeFragment fragment) {
            fragmentRef = new WeakReference<HomeFragment>(fragment);
            fragmentRef.get().headView.hideException();
        }

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... nothing) {
            if (isFragmentGone(fragmentRef)) {
                return null;
            }
            return RallaVelApi.fetchIndexTasks(fragmentRef.get().getActivity());
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse httpResponse) {
            showResult(httpResponse);
        }

        /**
         * Rechecks the fragment, which may have been destroyed while the request ran. After that
         * check, refreshing stops in every case, a failed response shows the header's exception
         * view, and loadTask is cleared so the next loadOffers has nothing to cancel.
         */
        protected void showResult(HttpClient.HttpResponse response) {
            if (isFragmentGone(fragmentRef)) {
                return;
            }

            fragmentRef.get().stopRefreshing();
            if (ResponseUtils.isSuccess(response)) {
                Object object = ResponseUtils.getData(response);
                if (null != object) {
                    List<IndexTask> entries = (List<IndexTask>) object;
                    if (null != object) {
                        fragmentRef.get().showOffers(entries);
                    }
                }
            } else {
                fragmentRef.get().refreshHeader();
            }
            fragmentRef.get().loadTask = null;
        }
    }

    /**
     * True when there is no reference, the fragment has been collected, it has no activity, or
     * that activity is finishing.
     */
    private static boolean isFragmentGone(WeakReference<HomeFragment> fragmentRef) {
        if (null == fragmentRef) {
            return true;
        }

        HomeFragment fragment = fragmentRef.get();
        if (null == fragment) {
            return true;
        }

        Activity activity = fragment.getActivity();
        return null == activity || activity.isFinishing();
    }
}
