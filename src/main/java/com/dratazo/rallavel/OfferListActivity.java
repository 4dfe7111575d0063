/*
 * Shows the server's offers in a ListView backed by an OfferAdapter, filtered by the platform
 * number read from the launching intent. The list is built first and starts empty, then one
 * background AsyncTask fetches the offers. If the request succeeds and the activity is still open,
 * the page's items go into the adapter.
 */
package com.dratazo.rallavel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.Offer;
import com.dratazo.model.PageResult;
import com.dratazo.rallavel.adapter.OfferAdapter;

/**
 * The offer list: the server's offers for the platform in extra_offer_type (all when absent).
 */
public class OfferListActivity extends ToolbarActivity {
    private OfferAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new OfferAdapter(this);
        listView.setAdapter(adapter);
        addContent(listView);
        int platform = 0;
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing extra lands
            // in the catch and platform stays 0.
            platform = Integer.parseInt(getIntent().getStringExtra("extra_offer_type"));
        } catch (NumberFormatException e) {
            // no or non-numeric type: every platform
        }
        new OfferLoadTask(platform).execute();
    }

    private class OfferLoadTask extends AsyncTask<Void, Void, HttpResponse> {
        private final int platform;

        OfferLoadTask(int platform) {
            this.platform = platform;
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            // A blocking network call, so it runs on the AsyncTask's worker thread; each onCreate
            // issues one request with the fixed arguments 1 and 50.
            return RallaVelApi.fetchOffers(OfferListActivity.this, "", platform, 1, 50);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(HttpResponse response) {
            // The isFinishing check keeps the adapter untouched once the user has left; a failed
            // response leaves the list empty.
            if (!isFinishing() && ResponseUtils.isSuccess(response)) {
                // getData returns a plain Object, so this generic cast is not checked at runtime.
                PageResult<Offer> page = (PageResult<Offer>) ResponseUtils.getData(response);
                if (page != null && page.items != null) {
                    adapter.setOffers(page.items);
                }
            }
        }
    }
}
