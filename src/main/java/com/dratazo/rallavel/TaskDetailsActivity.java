/*
 * Shows one offer's details, fetched by the id in the intent, and lets the user act on it through
 * OfferExecutor. Each onCreate or onNewIntent starts a LoadDetailTask, which shows a progress
 * dialog, fetches the offer off the main thread and hands the result to bindDetail. The download
 * button stays disabled until a load succeeds. The screen also drives step 3 of the GuideManager
 * walkthrough: it enables that step and supplies the target rectangle and click action. When the
 * user leaves by a back action, it advances the guide and opens MainActivity.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.rallavel.control.GuideManager;
import com.rallavel.control.OfferExecutor;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.view.AspectRatioImageView;
import com.dratazo.model.OfferDetail;
import com.rallavel.offers.ActivityHolder;

public class TaskDetailsActivity extends ToolbarActivity implements View.OnClickListener {

	private ImageView appIconView;
	private TextView appNameView;
	private TextView appSizeView;
	private TextView priceView;
	private TextView downloadView;
	private TextView detailDesView;
	private LinearLayout desLayout;
	/**
	 * Null until the first successful load; both the download button and the guide click pass it
	 * to OfferExecutor.
	 */
	private OfferDetail taskDetail;
	private TextView subBodyView;
	/**
	 * Read from the intent with a default of 1 and passed unchanged to OfferExecutor.
	 */
	private int offerAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		loadOffer(getIntent());
		setupGuide();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadOffer(intent);
		setupGuide();
	}

	private void setupGuide() {
		GuideManager guideManager = GuideManager.getInstance();
		// Step 3 is switched on here and switched off again in onDestroy and after a guide click.
		guideManager.setGuideEnabled(3, true);
		guideManager.showGuide(this, null);
		guideManager.setGuideClickListener(3, clickListener);
		guideManager.setGuideListener(3, guideListener);
		guideManager.setRectRefresher(3, rectRefresher);
	}

	private void initViews() {
		titleView.setText(R.string.task_details);
		rightText.setText(null);
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_task_details, null);
		addContent(contentView);
		appIconView = (ImageView) contentView.findViewById(R.id.app_icon);
		appNameView = (TextView) contentView.findViewById(R.id.app_name);
		appSizeView = (TextView) contentView.findViewById(R.id.app_size);
		priceView = (TextView) contentView.findViewById(R.id.app_price);
		downloadView = (TextView) contentView.findViewById(R.id.download_view);
		downloadView.setOnClickListener(this);
		downloadView.setEnabled(false);
		detailDesView = (TextView) contentView.findViewById(R.id.detail_des);
		desLayout = (LinearLayout) contentView.findViewById(R.id.des_layout);
		subBodyView = (TextView) contentView.findViewById(R.id.subBody_2);
		// Fills the text with a price of 0 until the real price arrives in bindDetail.
		setPlayDes(0);
	}

	private void setPlayDes(int price) {
		// The price is formatted into the play_des string, and the result is parsed as HTML, so
		// the resource may carry markup.
		Spanned des = Html.fromHtml(String.format(getString(R.string.play_des), price));
		subBodyView.setText(des);
	}

	private void loadOffer(Intent intent) {
		if (intent == null) {
			finish();
		} else {
			int offerId = intent.getIntExtra("TaskDetailsActivity.KEY_OFFER_ID", -1);
			// An id of -1 means the extra is missing, and the screen closes with nothing to show.
			if (offerId == -1) {
				finish();
			} else {
				offerAction = intent.getIntExtra("TaskDetailsActivity.KEY_OFFER_ACTION", 1);
				// onNewIntent starts a second load on this same screen; bindDetail replaces the
				// screenshot rows of the earlier offer.
				LoadDetailTask task = new LoadDetailTask(this, offerId);
				task.execute();
			}
		}
	}

	private void bindDetail(OfferDetail detail) {
		// A null detail leaves the screen as it was, with the download button still disabled.
		if (detail != null) {
			taskDetail = detail;
			downloadView.setEnabled(true);
			ImageLoader.load(this, detail.creative.iconUrl).into(appIconView);
			appNameView.setText(detail.creative.title);
			appSizeView
					.setText(String.format(getString(R.string.file_size), Formatter.formatFileSize(this, detail.size)));
			priceView.setText(String.valueOf(detail.price));
			detailDesView.setText(Html.fromHtml(detail.creative.description));

			setPlayDes(detail.price);

			// For price model 16, the button and the first step title take the start string, the
			// first step body shows the completion text, and the second step is hidden.
			if (detail.priceModel == 16) {
				downloadView.setText(getString(R.string.start));
				((TextView) findViewById(R.id.subTitle_1)).setText(getString(R.string.start));
				((TextView) findViewById(R.id.subBody_1)).setText(detail.creative.completionText);
				findViewById(R.id.subContent2_layout).setVisibility(View.GONE);
			}

			// screenshots are shown two per row
			int len = detail.screens.length;
			// Rounds up so an odd count gets a last row with one image. For example, 5 screenshots
			// make 3 rows, with the third holding only screens[4]; 0 screenshots make no rows.
			int layoutCount = (len + 1) / 2;
			desLayout.removeAllViews();
			for (int i = 0; i < layoutCount; i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.des_image_layout, desLayout, false);
				AspectRatioImageView image1 = (AspectRatioImageView) view.findViewById(R.id.app_screen_1);
				AspectRatioImageView image2 = (AspectRatioImageView) view.findViewById(R.id.app_screen_2);
				ImageLoader.load(this, detail.screens[i * 2]).into(image1);
				if (i * 2 + 1 < len) {
					ImageLoader.load(this, detail.screens[i * 2 + 1]).into(image2);
				}
				desLayout.addView(view);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == downloadView) {
			OfferExecutor.execute(this, taskDetail, offerAction);
		}
	}

	/**
	 * Static, and it reaches the activity only through ActivityHolder. isActive is checked before
	 * the fetch and again before binding, so an activity that is no longer active is not updated.
	 */
	static class LoadDetailTask extends AsyncTask<Void, Void, HttpResponse> {

		private ActivityHolder<TaskDetailsActivity> activityRef;
		private int offerId;
		private ProgressDialog progressDialog;

		public LoadDetailTask(TaskDetailsActivity activity, int offerId) {
			super();
			activityRef = new ActivityHolder<TaskDetailsActivity>(activity);
			this.offerId = offerId;

			// Built and shown in the constructor, so it appears on the thread that creates the
			// task. The user cannot cancel it, and it closes only in showDetail.
			progressDialog = new ProgressDialog(activity, R.style.ProgressDialogBg);
			progressDialog.setCancelable(false);
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_custom_progress);
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			// The null returned here still reaches onPostExecute, which then only closes the
			// dialog.
			if (!activityRef.isActive()) {
				return null;
			}
			return RallaVelApi.fetchOffer(activityRef.getActivity(), offerId, "");
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			showDetail(result);
			super.onPostExecute(result);
		}

		protected void showDetail(HttpResponse response) {
			try {
				// Any exception from dismiss is ignored, so the result is still handled.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {

			}
			if (activityRef.isActive()) {
				if (ResponseUtils.isSuccess(response)) {
					OfferDetail detail = (OfferDetail) ResponseUtils.getData(response);
					activityRef.getActivity().bindDetail(detail);
				} else {
					// error
					new CustomToast(activityRef.getActivity(), R.string.get_detail_failed, 1000L).show();
				}
			}
		}

	}

	private GuideManager.RectRefresher rectRefresher = new GuideManager.RectRefresher() {
		@Override
		public Rect getRect() {
			Rect rect = new Rect();
			downloadView.getGlobalVisibleRect(rect);
			int hPadding = getResources().getDimensionPixelOffset(R.dimen.guide_target_padding_horizontal);
			int vPadding = getResources().getDimensionPixelOffset(R.dimen.guide_target_padding_vertical);
			// Grows the button's on-screen bounds by the guide padding on each side. For example,
			// bounds 100,200,300,260 with paddings 8 and 4 give 92,196,308,264.
			return new Rect(rect.left - hPadding, rect.top - vPadding, hPadding + rect.right,
					vPadding + rect.bottom);
		}
	};

	private GuideManager.GuideTargetClickListener clickListener = new GuideManager.GuideTargetClickListener() {
		@Override
		public void onGuideClick() {
			// Acts as if the download button were clicked, then turns step 3 off and moves the
			// guide on.
			OfferExecutor.execute(TaskDetailsActivity.this, taskDetail, offerAction);
			GuideManager manager = GuideManager.getInstance();
			manager.setGuideEnabled(3, false);
			manager.nextGuideIndex();
		}
	};

	private GuideManager.GuideListener guideListener = new GuideManager.GuideListener() {
		@Override
		public void onGuideShown() {
			GuideManager manager = GuideManager.getInstance();
			// Acts only while step 3 is the current guide.
			if (manager.getCurrentGuide() == 3) {
				manager.nextGuideIndex();
				Intent intent = new Intent(TaskDetailsActivity.this, MainActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onDestroy() {
		GuideManager manager = GuideManager.getInstance();
		manager.setGuideEnabled(3, false);
		super.onDestroy();
	}

	@Override
	protected void onBackClicked() {
		// Leaving by the toolbar back counts as having seen step 3: the guide moves on and
		// MainActivity is started before this screen closes.
		guideListener.onGuideShown();
		super.onBackClicked();
	}

	@Override
	public void onBackPressed() {
		// The back key does the same guide step as the toolbar back.
		guideListener.onGuideShown();
		super.onBackPressed();
	};
}
