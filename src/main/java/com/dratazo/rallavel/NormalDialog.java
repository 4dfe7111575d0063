/*
 * A two-button dialog whose texts, visibilities and click handlers are set by the caller before it
 * is shown. The setters only store values in fields, and onCreate copies them into the views.
 * Apart from setNeverVisibility, the setters therefore have no visible effect once the dialog has
 * been created. The never button always closes the dialog, while the ok button and the back key
 * close it only while auto-dismiss is on.
 */
package com.dratazo.rallavel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.control.DialogHelper;
import com.dratazo.common.util.DisplayUtil;

public class NormalDialog extends DialogHelper.ActionDialog {

	private TextView titleView;
	private TextView neverButton;
	private TextView okButton;
	private TextView messageView;

	private CharSequence titleText;
	private CharSequence messageText;
	private CharSequence neverText;
	private CharSequence okText;

	private View.OnClickListener okListener;
	private View.OnClickListener neverListener;
	private View.OnClickListener cancelListener;
	/**
	 * Set through setAutoDismiss; it governs the ok button and the back key, but not the never
	 * button.
	 */
	private boolean cancelable = true;
	private int neverVisibility = View.VISIBLE;
	private int okVisibility = View.VISIBLE;
	private IntentCallback intentCallback;
	private ScrollView scrollView;

	public NormalDialog(Context context) {
		super(context, R.style.CustomNormalDialog);
	}

	public void setAutoDismiss(boolean cancelable) {
		this.cancelable = cancelable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom_normal);
		titleView = (TextView) findViewById(R.id.titile_view);
		messageView = (TextView) findViewById(R.id.message_view);
		neverButton = (TextView) findViewById(R.id.btn_never);
		okButton = (TextView) findViewById(R.id.btn_ok);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		// Runs once after the first layout and then unregisters itself. If the measured message is
		// taller than 300dp, it caps the scroll area at that height, so a long message scrolls
		// instead of growing the dialog.
		messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				messageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (messageView.getMeasuredHeight() > DisplayUtil.dpToPx(300)) {
					scrollView.getLayoutParams().height = DisplayUtil.dpToPx(300);
				}
			}
		});

		if (titleText != null) {
			titleView.setText(titleText);
		}
		if (messageText != null) {
			messageView.setText(messageText);
		}
		if (neverText != null) {
			neverButton.setText(neverText);
		}
		if (okText != null) {
			okButton.setText(okText);
		}
		neverButton.setVisibility(neverVisibility);

		// With the never button gone, the ok button gets the btn_bottom_corner background instead
		// of its layout default.
		if (neverVisibility == View.GONE) {
			okButton.setBackgroundResource(R.drawable.btn_bottom_corner);
		}

		okButton.setVisibility(okVisibility);

		neverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (neverListener != null) {
					neverListener.onClick(v);
				}
				// The caller's listener runs before dismiss, so it still sees the dialog open.
				dismiss();

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (okListener != null) {
					okListener.onClick(v);
				}
				if (cancelable) {
					dismiss();
				}
			}
		});

	}

	@Override
	public boolean handleIntent(Intent intent) {
		if (intentCallback != null) {
			intentCallback.onIntent(intent);
		}
		// Always reports the intent as handled, whether or not a callback is set.
		return true;
	}

	public void setNeverListener(View.OnClickListener neverListener) {
		this.neverListener = neverListener;
	}

	public void setOkListener(View.OnClickListener okListener) {
		this.okListener = okListener;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleText = title;
	}

	@Override
	public void setTitle(int titleId) {
		titleText = getContext().getString(titleId);
	}

	public void setMessage(CharSequence message) {
		messageText = message;
	}

	public void setMessageRes(int messageId) {
		messageText = getContext().getString(messageId);
	}

	public void setNeverText(int neverTextId) {
		neverText = getContext().getString(neverTextId);
	}

	public void setOkText(int okTextId) {
		okText = getContext().getString(okTextId);
	}

	/**
	 * Works both before and after onCreate. Before, the value is kept in a field for onCreate to
	 * apply; after, it is applied to the button at once.
	 */
	public void setNeverVisibility(int visibility) {
		if (neverButton != null) {
			neverButton.setVisibility(visibility);
			if (visibility == View.GONE && okButton != null) {
				okButton.setBackgroundResource(R.drawable.btn_bottom_corner);
			}
		} else {
			neverVisibility = visibility;
		}
	}

	public interface IntentCallback {
		public void onIntent(Intent intent);
	}

	public void setCancelListener(View.OnClickListener listener) {
		this.cancelListener = listener;
	}

	@Override
	public void onBackPressed() {
		if (cancelListener != null) {
			// The listener gets a null view, since no button was clicked, and it runs even when
			// the dialog stays open.
			cancelListener.onClick(null);
		}
		if (cancelable) {
			dismiss();
			super.onBackPressed();
		}
	};

}
