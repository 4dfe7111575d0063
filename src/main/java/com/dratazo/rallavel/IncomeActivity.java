/*
 * Shows the user's transaction history as a paged list with pull-to-refresh. An IncomeTask fetches
 * one page at a time, and each page is appended to pagedData. The page and totalCount in pagedData
 * decide what the next request asks for and when loading stops. loadTask marks a request in
 * flight: loadNextPage will not start another while it is set, and resetData cancels it before
 * clearing the list.
 */
package com.dratazo.rallavel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.rallavel.fun.free.R;
import com.pulltorefresh.PullToRefreshListView;
import com.pulltorefresh.i;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.adapter.IncomeAdapter;
import com.rallavel.view.IncomeHeadView;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.PageResult;
import com.dratazo.model.Withdrawal;
import com.rallavel.offers.ActivityHolder;

import java.util.ArrayList;

public class IncomeActivity extends ToolbarActivity
{
    private PullToRefreshListView refreshList;
    private IncomeAdapter adapter;
    private PageResult<Withdrawal> pagedData;
    IncomeTask loadTask;

    static class IncomeTask extends AsyncTask<Void, Void, HttpResponse>
    {
        ActivityHolder<IncomeActivity> activityRef;

        public IncomeTask(IncomeActivity activity)
        {
            activityRef = new ActivityHolder<IncomeActivity>(activity);

        }

        @Override
        protected HttpResponse doInBackground(Void... params)
        {
            return fetch(params);
        }

        /**
         * Asks for the page after the last one loaded, so after resetData sets page to 0 the first
         * request is for page 1. Returns null when the activity is no longer active.
         */
        protected HttpResponse fetch(Void... params)
        {
            if (!activityRef.isActive())
            {
                return null;
            }
            return RallaVelApi.fetchTransactions(activityRef.getActivity(), 11,
                    activityRef.getActivity().pagedData.page + 1, 10);
        }

        protected void handleResponse(HttpResponse response)
        {
            if (activityRef.isActive())
            {
                IncomeActivity activity = activityRef.getActivity();
                activity.refreshList.j();
                // Clearing loadTask lets loadNextPage start another request. It is cleared on
                // failure too, so the next pull or scroll retries the page.
                activity.loadTask = null;
                if (ResponseUtils.isSuccess(response))
                {
                    PageResult<Withdrawal> data = (PageResult<Withdrawal>) ResponseUtils.getData(response);
                    if (data != null && activity != null)
                    {
                        activity.appendPage(data);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(HttpResponse result)
        {
            super.onPostExecute(result);
            handleResponse(result);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
        resetData();
        loadNextPage();
    }

    private void initViews()
    {
        titleView.setText(R.string.menu_income);

        rightText.setText(null);

        View incomePage = LayoutInflater.from(this).inflate(R.layout.activity_income, null);
        addContent(incomePage);
        refreshList = (PullToRefreshListView) incomePage.findViewById(R.id.income_list);
        // The first callback restarts from an empty list; the second only fetches the next page.
        refreshList.setOnRefreshListener(new i.f<ListView>() {

            @Override
            public void a(i<ListView> pullToRefreshBase)
            {
                resetData();
                loadNextPage();
            }

            @Override
            public void b(i<ListView> pullToRefreshBase)
            {
                loadNextPage();
            }
        });
        // Reaching the last item also asks for the next page; loadNextPage ignores this while a
        // page is loading or once all items are in.
        refreshList.setOnLastItemVisibleListener(new i.c() {
            @Override
            public void a()
            {
                loadNextPage();
            }
        });

        IncomeHeadView headerView = new IncomeHeadView(this);
        refreshList.getRefreshableView().addHeaderView(headerView);
        adapter = new IncomeAdapter(this);
        refreshList.setAdapter(adapter);
    }

    /**
     * Creates pagedData on first use, empties its items, cancels any running request, and sets the
     * total to -1 (unknown) so the end check in loadNextPage does not block the next load.
     */
    private void resetData()
    {
        if (null == pagedData)
        {
            pagedData = new PageResult<Withdrawal>();
        }
        if (pagedData.items == null)
        {
            pagedData.items = new ArrayList<Withdrawal>();
        }
        pagedData.items.clear();
        // A page still in flight belongs to the old list, so it is dropped and not appended.
        if (null != loadTask)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pagedData.totalCount = -1;
        pagedData.page = 0;

    }

    private void loadNextPage()
    {
        if (null != loadTask)
        {
            refreshList.j();
            return;
        }
        // Stops once the items reach the server's total, for example 20 of 20. A total of -1 means
        // no page has arrived since the last reset, so loading goes ahead.
        if (pagedData.totalCount != -1 && pagedData.items.size() >= pagedData.totalCount)
        {
            refreshList.j();
            return;
        }
        loadTask = new IncomeTask(this);
        loadTask.execute();
    }

    /**
     * The page number and total come from the server response, and the adapter is given the whole
     * accumulated list each time.
     */
    private void appendPage(PageResult<Withdrawal> newPage)
    {
        pagedData.items.addAll(newPage.items);
        pagedData.page = newPage.page;
        pagedData.totalCount = newPage.totalCount;
        adapter.setRecords(pagedData.items);
    }
}
