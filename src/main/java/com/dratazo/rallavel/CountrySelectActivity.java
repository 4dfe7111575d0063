/*
 * Lets the user pick a country from a list fetched from the server, then saves the chosen code and
 * opens RewardActivity. A LoadCountriesTask fetches the options off the main thread. Its result
 * becomes countryData, which the adapter displays and which item clicks update through
 * defaultCode. A previously saved country code overrides the server default, and the list scrolls
 * to it. The ExceptionView stands in as the list's empty view: it shows loading, error or network
 * messages and offers a reload that starts a new fetch.
 */
package com.dratazo.rallavel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.adapter.CountryAdapter;
import com.rallavel.view.ExceptionView;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.Option;
import com.dratazo.model.SelectionConfig;

/**
 * 选择国家
 *
 */
public class CountrySelectActivity extends ToolbarActivity {

    private TextView okButton;
    private ListView countryList;
    private ExceptionView exceptionView;

    private LoadCountriesTask loadTask;
    /**
     * Shared with the adapter and the click handlers. It stays null until a fetch succeeds, and
     * its defaultCode holds the current choice.
     */
    private SelectionConfig countryData;
    private CountryAdapter countryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(this);
    }

    private void initViews(final Context context) {
        titleView.setText(R.string.select_country_title);
        rightText.setText(null);

        // Inflated straight into contentFrame, so the returned view is contentFrame itself and the
        // lookups below search it.
        View view = View.inflate(context, R.layout.activity_country_select, contentFrame);

        okButton = (TextView) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppPreferences preferences = new AppPreferences(context);
                // Saves whatever defaultCode holds at tap time: the clicked row, the previously
                // saved code or the server default.
                preferences.setCountryCode(countryData.defaultCode);
                
                Intent intent = new Intent(context, RewardActivity.class);
                startActivity(intent);
                // Finishes so that pressing back in RewardActivity does not return here.
                finish();
            }
        });

        countryList = (ListView) view.findViewById(R.id.list);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Option country = (Option) countryAdapter.getItem(position);
                // Writes the choice into countryData itself, and notifyDataSetChanged redraws the
                // rows against the new default.
                countryData.defaultCode = country.code;
                okButton.setEnabled(true);
                countryAdapter.notifyDataSetChanged();
            }
        });
        exceptionView = (ExceptionView) view.findViewById(R.id.exception);
        // While the adapter has no rows, the ExceptionView is shown in place of the list.
        countryList.setEmptyView(exceptionView);

        exceptionView.setActionListener(new ExceptionView.ExceptionActionListener() {
            public void onReload() {
                loadCountries();
            }

            @Override
            public void onOffline() {
                exceptionView.setMessage(R.string.country_select_network_exception);
            }

            @Override
            public void onOnline() {
                exceptionView.setMessage(R.string.country_select_empty);
            }
        });

        countryAdapter = new CountryAdapter(this);
        countryList.setAdapter(countryAdapter);

        loadCountries();
        // Disabled until a fetch returns a default code or the user taps a row.
        okButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels the fetch so that no result is delivered after the activity is gone.
        cancelLoad();
        super.onDestroy();
    }

    private void loadCountries() {
        // Any earlier task is cancelled before a new one starts, so the result of a cancelled
        // fetch does not reach onPostExecute.
        cancelLoad();
        loadTask = new LoadCountriesTask();
        loadTask.execute();
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class LoadCountriesTask extends AsyncTask<Void, Void, HttpResponse> {

        @Override
        protected void onPreExecute() {
            exceptionView.showLoading();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return fetchCountries();
        }

        protected HttpResponse fetchCountries() {
            return RallaVelApi.fetchSupportCountries(CountrySelectActivity.this);
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            showCountries(result);
        }

        protected void showCountries(HttpResponse result) {
            // The error state is set first. It is visible only while the list is empty, so a
            // successful non-empty result keeps it hidden.
            exceptionView.showError();

            if (ResponseUtils.isSuccess(result)) {
                SelectionConfig configData =
                        (SelectionConfig) ResponseUtils.getData(result);

                AppPreferences preferences = new AppPreferences(CountrySelectActivity.this);
                String countryCode = preferences.getCountryCode();
                // A code saved from an earlier selection takes precedence over the server's
                // default.
                if (!TextUtils.isEmpty(countryCode)) { //选择过国家
                    configData.defaultCode = countryCode;
                }

                // 如果没有配置国家，不允许选择
                okButton.setEnabled(!TextUtils.isEmpty(configData.defaultCode));

                countryData = configData;
                countryAdapter.setCountries(countryData);
                countryAdapter.notifyDataSetChanged();

                scrollToSelected(countryData);
            }

            // After a failed fetch countryData keeps its earlier value, so a list loaded before
            // stays usable and the OK button stays visible.
            if (countryData == null ||
                    countryData.options == null || countryData.options.isEmpty()) {
                okButton.setVisibility(View.GONE);
            } else {
                okButton.setVisibility(View.VISIBLE);
            }
        }

        private void scrollToSelected(final SelectionConfig data) {
            // There is nothing to scroll to without a default code or a list of options.
            if (TextUtils.isEmpty(data.defaultCode) || data.options == null) {
                return;
            }

            // 找到设置过的国家
            int selectedIndex = -1;
            for (int i = 0, size = data.options.size(); i < size; i++) {
                Option country = data.options.get(i);
                // isDefault decides the match, and the first matching option wins.
                if (data.isDefault(country)) {
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex != -1) {
                final int index = selectedIndex;
                // Runs 500 ms after the adapter update and is skipped if the activity is finishing
                // by then.
                countryList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        countryList.setSelection(index);
                    }
                }, 500);
            }
        }
    }
}
