/*
 * Shows the reward catalog and sends a chosen item to the exchange screen. onCreate builds the
 * list and its header, then starts LoadRewardTask. The task fetches the exchange types off the
 * main thread and passes a successful result to setReward, which keeps it in reward and fills the
 * adapter. Tapping an item stores it in selectedItem. If RewardTypes says the user can't use that
 * type yet, an edit dialog opens instead, and a later RESULT_OK for request code 1 resumes the
 * same exchange. The toolbar's right text opens the history screen.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.adapter.RewardAdapter;
import com.dratazo.rallavel.adapter.RewardAdapter.ExchangeItem;
import com.dratazo.rallavel.adapter.RewardAdapter.ExchangeListener;
import com.rallavel.control.UserManager;
import com.rallavel.view.ExceptionView;
import com.rallavel.view.ExceptionView.ExceptionActionListener;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.ExchangeGroup;
import com.dratazo.model.User;
import com.rallavel.offers.ActivityHolder;
import com.rallavel.offers.RewardTypes;

public class RewardActivity extends ToolbarActivity {
    private ExceptionView exceptionView;
    private ListView listView;
    private RewardAdapter adapter;
    private ExchangeGroup reward;
    private ExchangeItem selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first, because the LoadRewardTask constructor calls
        // exceptionView.showLoading and exceptionView is only assigned inside initViews.
        initViews();
        loadReward();
    }

    private void initViews() {
        titleView.setText(R.string.reward);
        rightText.setText(R.string.detail);
        LayoutInflater mainInflater = LayoutInflater.from(this);
        View mainView = mainInflater.inflate(R.layout.activity_reward, null);
        addContent(mainView);
        View headerView = View.inflate(this, R.layout.exchange_header, null);
        TextView noteView = (TextView) headerView.findViewById(R.id.note_message);
        noteView.setText(Html.fromHtml(getString(R.string.reward_note)));
        listView = (ListView) mainView.findViewById(R.id.list_view);
        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        listView.addHeaderView(headerView);
        adapter = new RewardAdapter(this);
        listView.setAdapter(adapter);
        adapter.setListener(new ExchangeListener() {
            @Override
            public void onExchange(ExchangeItem item) {
                // Stored before either branch because startExchange reads the item from this
                // field, not from a parameter. That happens here, or later from onActivityResult
                // after the edit dialog.
                selectedItem = item;
                User user = UserManager.getInstance().getUserInfo(RewardActivity.this);
                if (RewardTypes.isAvailableFor(item.exchangeType, user)) {
                    startExchange();
                } else {
                    RewardTypes.showEditDialog(RewardActivity.this, item.exchangeType);
                }
            }
        });

        exceptionView = (ExceptionView) mainView.findViewById(R.id.exception_view);
        // The exception view is also the list's empty view, so its loading, error or message state
        // shows while the catalog has no rows.
        listView.setEmptyView(exceptionView);
        exceptionView.setActionListener(new ExceptionActionListener() {
            @Override
            public void onReload() {
                // Each reload creates a new LoadRewardTask, since an AsyncTask instance can only
                // be executed once.
                loadReward();
            }

            @Override
            public void onOffline() {
                exceptionView.setMessage(R.string.reward_network_exception);
            }

            @Override
            public void onOnline() {
                exceptionView.setMessage(R.string.server_exception);
            }
        });
    }

    private void startExchange() {
        Intent intent = new Intent(this, ExchangeActivity.class);
        intent.putExtra("ExchangeActivity.KEY_EXCHANGE_TYPE", selectedItem.exchangeType);
        intent.putExtra("ExchangeActivity.KEY_PRICE", selectedItem.points);
        // The unit comes from the whole loaded group, not from the item, so it reflects the last
        // ExchangeGroup passed to setReward.
        intent.putExtra("ExchangeActivity.KEY_UNIT", reward.unit);
        intent.putExtra("ExchangeActivity.KEY_SKU", selectedItem.name);
        intent.putExtra("ExchangeActivity.KEY_IMG", selectedItem.imageUrl);
        startActivity(intent);
    }

    @Override
    protected void onRightClicked() {
        startActivity(new Intent(this, RewardDetailsActivity.class));
    }

    private void loadReward() {
        LoadRewardTask task = new LoadRewardTask(this);
        task.execute();
    }

    private void setReward(ExchangeGroup reward) {
        // A null group is ignored, leaving any catalog and unit already shown in place.
        if (reward != null) {
            this.reward = reward;
            adapter.loadCatalog(reward);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the user-info editor: continue the pending exchange
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startExchange();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so the task holds no implicit reference to the activity. It reaches the activity
     * only through holder and checks that it is still usable before touching views.
     */
    static class LoadRewardTask extends AsyncTask<Void, Void, HttpResponse> {
        private ActivityHolder<RewardActivity> holder;

        public LoadRewardTask(RewardActivity activity) {
            super();
            holder = new ActivityHolder<RewardActivity>(activity);
            // Runs on the thread that creates the task, which is the UI thread in loadReward, so
            // the loading state appears before the request starts.
            activity.exceptionView.showLoading();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            // Skips the network call when the activity is no longer active and hands null on to
            // onResult.
            if (!holder.isActive())
                return null;
            return RallaVelApi.fetchExchangeTypes(holder.getActivity());
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            onResult(result);
        }

        protected void onResult(HttpResponse result) {
            RewardActivity activity = holder.getActivity();
            // A finished or finishing activity gets no UI updates.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The loading state is replaced in both outcomes. On success the filled list takes
            // over; on failure the view is forced visible so the error state stays on screen.
            activity.exceptionView.showError();
            if (ResponseUtils.isSuccess(result)) {
                activity.setReward((ExchangeGroup) ResponseUtils.getData(result));
            } else {
                activity.exceptionView.setVisibility(View.VISIBLE);
            }
        }

    }
}
