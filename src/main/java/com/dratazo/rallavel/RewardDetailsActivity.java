/*
 * Shows the user's reward history page by page in a pull-to-refresh list. details collects every
 * loaded page along with the last page number and the server's total; resetDetails empties it and
 * marks the total as unknown. loadNextPage asks hasMore and either stops without a request or runs
 * LoadRewardDetailsTask. That task requests page details.page + 1 and passes a successful result
 * to appendPage. The refresh listener's a callback restarts from the first page, while b fetches
 * the next one.
 */
package com.dratazo.rallavel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.rallavel.fun.free.R;
import com.pulltorefresh.PullToRefreshListView;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.adapter.RewardRecordAdapter;
import com.rallavel.view.ExceptionView;
import com.rallavel.view.ExceptionView.ExceptionActionListener;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.PageResult;
import com.dratazo.model.Withdrawal;
import com.rallavel.offers.ActivityHolder;

import java.util.ArrayList;

public class RewardDetailsActivity extends ToolbarActivity {
    private ExceptionView exceptionView;
    private PullToRefreshListView listView;
    private RewardRecordAdapter adapter;

    private PageResult<Withdrawal> details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // resetDetails must come before loadNextPage, because hasMore reads details, which stays
        // null until resetDetails creates it. Page 0 also makes the first request ask for page 1.
        resetDetails();
        loadNextPage();
    }

    private void initViews() {
        titleView.setText(R.string.reward_detail);
        rightText.setText(null);
        LayoutInflater mainInflater = LayoutInflater.from(this);
        View mainView = mainInflater.inflate(R.layout.activity_reward_details, null);
        addContent(mainView);
        listView = (PullToRefreshListView) mainView.findViewById(R.id.list_view);
        adapter = new RewardRecordAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new com.pulltorefresh.i.f<ListView>() {

            @Override
            public void a(com.pulltorefresh.i<ListView> refreshView) {
                resetDetails();
                loadNextPage();
            }

            @Override
            public void b(com.pulltorefresh.i<ListView> refreshView) {
                loadNextPage();
            }
        });

        exceptionView = (ExceptionView) mainView.findViewById(R.id.exception_view);
        listView.setEmptyView(exceptionView);
        exceptionView.setActionListener(new ExceptionActionListener() {

            @Override
            public void onReload() {
                // Reload continues from the current page instead of resetting, so rows already
                // loaded stay.
                loadNextPage();
            }

            @Override
            public void onOffline() {
                exceptionView.setMessage(R.string.reward_network_exception);
            }

            @Override
            public void onOnline() {
                exceptionView.setMessage(R.string.reward_empty_exception);
            }
        });

    }

    private void resetDetails() {
        // The container is created lazily and reused afterwards, so the same PageResult object
        // survives every refresh.
        if (details == null) {
            details = new PageResult<Withdrawal>();
        }
        if (details.items == null) {
            details.items = new ArrayList<Withdrawal>();
        }
        details.items.clear();
        details.page = 0;
        // -1 means the total is not known yet
        details.totalCount = -1;
    }

    /**
     * True while the total is unknown or fewer rows are held than the server reported. With
     * totalCount 25 and 20 items, one more request runs; at 25 items none does. An empty history
     * reporting 0 stops after the first page.
     */
    private boolean hasMore() {
        return details.totalCount == -1 || details.items.size() < details.totalCount;
    }

    private void loadNextPage() {
        if (hasMore()) {
            LoadRewardDetailsTask task = new LoadRewardDetailsTask(this);
            task.execute();
        } else {
            listView.j();
        }
    }

    private void appendPage(PageResult<Withdrawal> result) {
        // Appends rather than replaces, then takes the server's page and total so the next request
        // and hasMore work from the latest response.
        details.items.addAll(result.items);
        details.page = result.page;
        details.totalCount = result.totalCount;
        adapter.setRecords(details);
    }

    static class LoadRewardDetailsTask extends AsyncTask<Void, Void, HttpResponse> {
        private ActivityHolder<RewardDetailsActivity> holder;

        public LoadRewardDetailsTask(RewardDetailsActivity activity) {
            super();
            holder = new ActivityHolder<RewardDetailsActivity>(activity);
            activity.exceptionView.showLoading();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            if (!holder.isActive())
                return null;
            // The page is read from the activity on the background thread when the task runs. page
            // + 1 turns page 0 after a reset into a request for page 1.
            return RallaVelApi.fetchTransactions(holder.getActivity(), 4, holder
                    .getActivity().details.page + 1, 10);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HttpResponse result) {
            if (holder.isActive()) {
                holder.getActivity().listView.j();
                if (ResponseUtils.isSuccess(result)) {
                    // A failed response appends nothing, leaving the earlier rows, page and total
                    // as they were.
                    PageResult<Withdrawal> details = (PageResult<Withdrawal>) ResponseUtils.getData(result);
                    holder.getActivity().appendPage(details);
                }
                // Runs on success and failure alike, replacing the loading state set in the
                // constructor.
                holder.getActivity().exceptionView.showError();
            }
            super.onPostExecute(result);
        }

    }
}
