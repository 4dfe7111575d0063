/*
 * Shows a text message in its own window added through WindowManager, without going through the
 * platform Toast queue. The constructor inflates the layout and sets the window parameters. show
 * posts showRunnable, which adds the view and schedules hideRunnable after duration milliseconds,
 * and hide then removes the view. All of these steps run through the one Handler, so they happen
 * in order on the thread that built the object.
 */
package com.dratazo.rallavel;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.DisplayUtil;

public class CustomToast {

	Context context;
	View view;
	TextView textView;
	long duration;
	WindowManager windowManager;
	float horizontalMargin;
	float verticalMargin;
	int gravity;
	int offsetX;
	int offsetY;
	/**
	 * One instance is reused for every addToWindow call; gravity and margins are copied into it
	 * just before the view is added.
	 */
	private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

	final Handler handler = new Handler();

	final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			addToWindow();
			// The hide delay is counted from the moment the view is added, not from the call to
			// show.
			handler.postDelayed(hideRunnable, duration);
		}
	};

	final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public CustomToast(Context context, String message, long duration) {
		this.context = context;

		// generate params
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = R.style.CustomAnimationToast;
		params.type = WindowManager.LayoutParams.TYPE_TOAST;

		params.setTitle("Toast");
		// The window never takes focus or touches, so input keeps going to the screen below it.
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		offsetX = 0;
		offsetY = DisplayUtil.dpToPx(40);

		view = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
		textView = (TextView) view.findViewById(R.id.text_view);
		textView.setText(message);

		this.duration = duration;
	}

	public CustomToast(Context context, int id, long duration) {
		this(context, context.getResources().getString(id), duration);
	}

	public CustomToast setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public void show() {
		handler.post(showRunnable);
	}

	public void addToWindow() {
		if (view != null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// A gravity of 0 means none was set. Only in that case are offsetX and offsetY
			// applied, which lifts the message 40dp above the bottom edge.
			if (gravity != 0) {
				params.gravity = gravity;
			} else {
				// default
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				params.x = offsetX;
				params.y = offsetY;

			}
			params.verticalMargin = verticalMargin;
			params.horizontalMargin = horizontalMargin;
			// Removing the view first keeps addView from being called on a view that already has a
			// parent.
			if (view.getParent() != null) {
				windowManager.removeView(view);
			}
			windowManager.addView(view, params);

		}
	}

	public void hide() {
		if (view != null) {
			if (view.getParent() != null) {
				windowManager.removeView(view);
			}
			// Once the view is dropped, later addToWindow and hide calls do nothing, so this
			// instance cannot be shown again after it hides.
			view = null;
		}
	}
}
