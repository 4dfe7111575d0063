/*
 * Fills a looping pager with banner slides fetched from the app API. The constructor hides the
 * pager, attaches an adapter and starts an AsyncTask that fetches the banner list in the
 * background and passes the result to addAds on the main thread. Each ActionInfo becomes either a
 * Facebook or AdMob native view, which joins the pager only once its ad has loaded, or an image
 * slide, which joins at once and runs the item's command when tapped. The pager becomes visible
 * with the first slide added, so it stays hidden when nothing is added.
 */
package com.rallavel.control;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.rallavel.view.AdmobNativeBannerView;
import com.rallavel.view.BaseAdView;
import com.rallavel.view.FacebookBannerView;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.common.net.HttpClient;
import com.dratazo.common.util.CommandUtil;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.common.view.UnlimitSlidePager;
import com.dratazo.model.ActionInfo;

import java.util.ArrayList;
import java.util.List;

public class AdSlider {
    /**
     * Substrings searched for in a native-ad command to pick the ad network. Facebook is tested
     * first, so a command containing both words gets a Facebook view.
     */
    static String FACEBOOK_KEY = "facebook";
    static String ADMOB_KEY = "admob";

    Context context;
    UnlimitSlidePager pager;
    AdPagerAdapter adapter;

    public AdSlider(Context context, UnlimitSlidePager pager) {
        this.context = context;
        this.pager = pager;
        // Stays hidden until addAds adds a first slide.
        this.pager.setVisibility(View.GONE);
        this.adapter = new AdPagerAdapter(this.context);
        this.pager.setPagerAdapter(this.adapter);

        // Started from the constructor, so creating an AdSlider is enough to issue the network
        // request.
        new AdListLoader().execute();
    }

    class AdListLoader extends AsyncTask<Void, Object, HttpClient.HttpResponse> {

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... voids) {
            return loadAds(voids);
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse response) {
            handleAds(response);
        }

        /**
         * Called from doInBackground, so the fetch runs off the main thread.
         */
        protected HttpClient.HttpResponse loadAds(Void... params) {
            return RallaVelApi.fetchBanners(context);
        }

        @SuppressWarnings("unchecked")
        protected void handleAds(HttpClient.HttpResponse response) {
            // On a failed response nothing is added and the pager stays hidden.
            if (ResponseUtils.isSuccess(response)) {
                // Unchecked cast: the data of a banner response is taken to be a list of
                // ActionInfo.
                List<ActionInfo> list = (List<ActionInfo>) ResponseUtils.getData(response);
                addAds(list);
            }
            super.onPostExecute(response);
        }
    }

    private void addAds(List<ActionInfo> list) {
        // Walks the list in order. Image slides therefore enter the adapter in list order, while
        // native slides enter in the order their ads finish loading.
        int length = list.size();
        for (int i = 0; i < length; i++) {
            final ActionInfo info = list.get(i);
            // commands starting with "12" stand for native ads
            if (info.command.startsWith("12")) {
                BaseAdView adView = null;
                if (info.command.contains(FACEBOOK_KEY)) {
                    adView = new FacebookBannerView(context);
                } else if (info.command.contains(ADMOB_KEY)) {
                    adView = new AdmobNativeBannerView(context);
                }
                // A native command naming neither network creates no view and is skipped.
                if (adView != null) {
                    adView.setOnAdLoadedCallback(new BaseAdView.AdLoadedListener() {
                        @Override
                        public void onAdLoaded(final View adView) {
                            // Adding to the adapter and showing the pager are posted to the main
                            // thread rather than run on the thread the load callback arrives on.
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addView(adView);
                                    pager.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            } else {
                // Image slides are added at once with a placeholder while the image loads. FIT_XY
                // stretches the image to fill the slide, and a tap hands info.command to
                // CommandUtil.
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.load(context, Uri.parse(info.image))
                        .placeholder(R.mipmap.img_default)
                        .into(imageView);
                adapter.addView(imageView);
                pager.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommandUtil.handleCommand(context, info.command);
                    }
                });
            }


        }
    }

    private class AdPagerAdapter extends PagerAdapter {
        private List<View> views;
        Context context;

        public AdPagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Creates the list on first use. notifyDataSetChanged makes the pager read getCount again,
         * so the new slide appears at the end.
         */
        public void addView(View view) {
            if (views == null) {
                views = new ArrayList<View>();
            }
            views.add(view);

            notifyDataSetChanged();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the slide views themselves, because instantiateItem returns the
            // very view it adds.
            return view == object;
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view stored at the position; that view is the same object
            // instantiateItem returned for that position.
            container.removeView(views.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the PagerAdapter default, which leaves existing pages where they are. This
            // suffices because slides are only ever appended.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the added view so that isViewFromObject can match page and key by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }
    }

}
