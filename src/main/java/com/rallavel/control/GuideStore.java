/*
 * Keeps guide and screen-lock tutorial progress in the private "guide_store" SharedPreferences and
 * syncs part of it with the server. Values are stored as ints, or as JSON strings through
 * JsonUtil. checkScreenGuideStatus and loadScreenLockStep send requests on an AsyncTask and write
 * results back in onPostExecute on the main thread. loadScreenLockStep also reports the income to
 * a callback and marks the finished step in the stored ScreenLockStep.
 */
package com.rallavel.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.model.Income;
import com.dratazo.model.TaskRewards;

public class GuideStore {
	private static final GuideStore instance = new GuideStore(); 
	
	private static final String GUIDE_STORE = "guide_store";
	private static final String APP_GUIDE_INDEX = "app_guide_index";
	private static final String SCREEN_LOCK_STEP = "screen_lock_slide";
	private static final String SCREEN_LOCK_STEP_REMOTE = "screen_lock_remote_step";
	private static final String SCREEN_GUIDE_STATUS = "screen_guide_status";

	/**
	 * 100 lies outside GuideManager's valid range of 1 to 4.
	 */
	private static final int DEFAULT_GUIDE_INDEX = 100;
	
	private GuideStore() {
		
	}
	
	public static GuideStore getInstance() {
		return instance;
	}
	
	/**
	 * Returns DEFAULT_GUIDE_INDEX without reading the stored APP_GUIDE_INDEX.
	 */
	public int getInitialIndex(Context context) {
        return DEFAULT_GUIDE_INDEX;
	}
	
	public void saveGuideIndex(Context context, int index) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		shared.edit().putInt(APP_GUIDE_INDEX, index).commit();
	}
	
	public int getScreenLockSlide(Context context) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		return shared.getInt(SCREEN_LOCK_STEP, 0);

	}
	
	public void saveScreenLockSlide(Context context, int slide) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		shared.edit().putInt(SCREEN_LOCK_STEP, slide).commit();
	}
	
	/**
	 * Anything JsonUtil returns other than a ScreenLockStep gives null.
	 */
	public ScreenLockStep getScreenLockStep(Context context) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		String value = shared.getString(SCREEN_LOCK_STEP_REMOTE, null);
		Object obj = JsonUtil.fromJson(ScreenLockStep.class, value);

		if (obj instanceof ScreenLockStep) {
			return (ScreenLockStep) obj;
		} else {
			return null;
		}
	}

	public void saveScreenLockStep(Context context, ScreenLockStep slide) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		shared.edit().putString(SCREEN_LOCK_STEP_REMOTE, JsonUtil.toJson(slide)).commit();
	}

	public TaskRewards getScreenGuideStatus(Context context) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		String value = shared.getString(SCREEN_GUIDE_STATUS, null);
		
		TaskRewards status = null;
		// A missing or empty string skips parsing and returns null.
		if (!TextUtils.isEmpty(value)) {
			Object obj = JsonUtil.fromJson(TaskRewards.class, value);
			if (obj instanceof TaskRewards) {
				status = (TaskRewards) obj;
			}
		}
		return status;
	}
	
	public void saveScreenGuideStatus(Context context, TaskRewards status) {
		SharedPreferences shared = context.getSharedPreferences(GUIDE_STORE, Context.MODE_PRIVATE);
		// A null status stores a null string, which SharedPreferences treats as removing the key.
		shared.edit().putString(SCREEN_GUIDE_STATUS, status == null ? null : JsonUtil.toJson(status)).commit();
	}
	
	public void checkScreenGuideStatus(final Context context) {
		TaskRewards status = getScreenGuideStatus(context);

		// Once the stored status says finished, no further request is made.
		if (status != null && status.finished) {
			return;
		}

		// The response is saved only on success; a failed request leaves the stored status
		// unchanged.
		new AsyncTask<Void, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(Void... params) {
				return RallaVelApi.fetchGuideStatus(context);
			}

			protected void onPostExecute(HttpResponse result) {
				applyStatus(result);
			}

			protected void applyStatus(HttpResponse result) {
				if (ResponseUtils.isSuccess(result)) {
					TaskRewards status = (TaskRewards) ResponseUtils.getData(result);
					saveScreenGuideStatus(context, status);
				}
			}
		}.execute();
	}
	
	/**
	 * The JSON names hold the three swipe steps. applyResult sets a field to 1 once that step is
	 * done.
	 */
	public static class ScreenLockStep {
		@SerializedName("step_right")
		public int stepRight;
		@SerializedName("step_left")
		public int stepLeft;
		@SerializedName("step_updown")
		public int stepUpdown;
	}

	public interface StepCallback {
		public void onStep(int step, int income);
	}
	
	/**
	 * Step 1 is right, 2 is left and 3 is up/down, as applyResult maps them.
	 */
	public void loadScreenLockStep(Context context, int step, StepCallback callback) {
		new StepSaveTask(context, step, callback).execute();
	}
	
	private class StepSaveTask extends AsyncTask<Void, Void, HttpResponse> {
		private Context context;
		private int step;
		private StepCallback callback;
		
		StepSaveTask(Context context, int step, StepCallback callback) {
			this.context = context;
			this.step = step;
			this.callback = callback;
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			return RallaVelApi.finishGuide(context, step);
		}

		protected void onPostExecute(HttpResponse result) {
			applyResult(result);
		}
		
		protected void applyResult(HttpResponse result) {
			if (ResponseUtils.isSuccess(result)) {
				Income income = (Income) ResponseUtils.getData(result);
				if (income != null && callback != null) {
					callback.onStep(step, income.income);
				}
			}
			
			// The step is marked done either on success or on code 400 with status 3; the second
			// case does not call the callback. Example: step 2 with that 400 reply sets stepLeft
			// to 1 and skips onStep.
			if (ResponseUtils.isSuccess(result) || (ResponseUtils.getCode(result) == 400 && ResponseUtils.getStatus(result) == 3)) {
				ScreenLockStep lockStep = getScreenLockStep(context);
				if (lockStep == null) {
					lockStep = new ScreenLockStep();
				}
				// Any other step value saves the object unchanged.
				if (step == 1) {
					lockStep.stepRight = 1;
				} else if (step == 2) {
					lockStep.stepLeft = 1;
				} else if (step == 3) {
					lockStep.stepUpdown = 1;
				}
				saveScreenLockStep(context, lockStep);
			}
		}
		
	}
}
