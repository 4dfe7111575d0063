/*
 * Creates a native ad during construction and listens to it itself. When that exact ad reports
 * loaded, the view makes itself visible, loads the ad's image into a full-width image view and
 * registers that image for interaction, then notifies the inherited listener. The ad object is
 * both the request and the source of the displayed image, so loading starts before any caller can
 * set a callback.
 */
package com.rallavel.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dratazo.common.image.ImageLoader;

public class FacebookBannerView extends BaseAdView implements AdListener{
	private ImageView adImageView;
	private NativeAd facebookAd;
	
	/**
	 * Both flags are set to true together, at the moment this view's own ad finishes loading.
	 */
	boolean adLoaded = false, adShown = false;

	public FacebookBannerView(Context context) {
		this(context, null);
	}

	public FacebookBannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FacebookBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupViews(context);
	}

	private void setupViews(Context context) {
		adImageView = new ImageView(context);
		addView(adImageView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		facebookAd = new NativeAd(context, context.getString(R.string.facebook_ad_native_banner_id));
		facebookAd.setAdListener(this);
		facebookAd.loadAd();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// The identity check ignores callbacks for any other ad object that might share this
		// listener.
		if (ad == facebookAd) {
			adLoaded = true;
			adShown = true;
			showAd();
			if (adLoadedListener != null) {
				adLoadedListener.onAdLoaded(this);
			}
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		
	}
	
	private void showAd() {
        setVisibility(VISIBLE);
        // The placeholder image stays until the remote image arrives.
        ImageLoader.load(getContext(), Uri.parse(facebookAd.d().a())).placeholder(R.mipmap.img_default).into(adImageView);
        facebookAd.registerViewForInteraction(adImageView);
    }

}
