/*
 * Shows the user's balance, convertible value, today's revenue and total revenue in a header. It
 * fills them from the stored user at construction and again each time UserManager notifies while
 * the view is attached.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.control.UserManager;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.User;

import java.util.Observable;
import java.util.Observer;

public class IncomeHeadView extends RelativeLayout implements Observer {

	public IncomeHeadView(Context context) {
		this(context, null);
	}

	public IncomeHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IncomeHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	private void setupViews(Context context) {
		View rootView = inflate(context, R.layout.income_head_view, this);
		balanceView = (TextView) rootView.findViewById(R.id.balance_view);
		convertibleView = (TextView) rootView.findViewById(R.id.convertible);
		todayRevenueView = (TextView) rootView.findViewById(R.id.today_revenue);
		totalRevenueView = (TextView) rootView.findViewById(R.id.total_revenue);

		// The initial fill happens only when a user is already stored; otherwise the fields keep
		// their layout values until the first notification.
		UserManager userManager = UserManager.getInstance();
		User user = userManager.getUserInfo(context);
		if (user != null) {
			setUserData(user);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		UserManager.getInstance().addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		UserManager.getInstance().deleteObserver(this);
		super.onDetachedFromWindow();
	}

	private void setUserData(User user) {
		balanceView.setText(user.balance);
		convertibleView.setText(String.format(
				getContext().getString(R.string.convertible_value_1),
				user.convertible));
		// Revenue figures go through String.valueOf and show in their plain string form.
		todayRevenueView.setText(String.valueOf(user.todayRevenue));
		totalRevenueView.setText(String.valueOf(user.totalRevenue));
	}

	@Override
	public void update(Observable observable, Object data) {
		// Posted to the UI thread because Observable notifies on the caller's thread; the user is
		// reread from UserManager instead of taken from data.
		ThreadUtil.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				User user = UserManager.getInstance().getUserInfo(getContext());
				if (user != null) {
					setUserData(user);
				}
			}

		});
	}

	private TextView balanceView;
	private TextView convertibleView;
	private TextView todayRevenueView;
	private TextView totalRevenueView;
}
