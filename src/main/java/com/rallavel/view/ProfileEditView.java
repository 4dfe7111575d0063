/*
 * Shows a single-field editor with an optional tip line and an OK button, and opens the soft
 * keyboard shortly after inflation. setupEditor fills the field and wires the button.
 * configureInput must be called after it, because setupEditor resets the input type to numbers.
 */
package com.rallavel.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.ThreadUtil;

public class ProfileEditView extends LinearLayout {

	public ProfileEditView(Context context) {
		this(context, null);
	}

	public ProfileEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	private void setupViews(final Context context) {
		inflate(context, R.layout.view_profile_edit, this);
		setOrientation(LinearLayout.VERTICAL);
		ThreadUtil.setBackgroundCompat(this, getResources().getDrawable(R.color.bg_gray));

		tipsView = (TextView) findViewById(R.id.tips);
		editText = (EditText) findViewById(R.id.edit_text);
		okButton = findViewById(R.id.ok_button);

		// The keyboard request runs 100 ms later through the edit text's message queue, not during
		// construction.
		editText.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}

		}, 100);
	}

	public void setupEditor(String tips, String value, String hint,
			OnClickListener okListener) {
		// Null or empty tips hide the tip line completely.
		if (TextUtils.isEmpty(tips)) {
			tipsView.setVisibility(GONE);
		} else {
			tipsView.setVisibility(VISIBLE);
			tipsView.setText(tips);
		}

		editText.setText(value);
		editText.setHint(hint);
		okButton.setOnClickListener(okListener);

		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void configureInput(int inputType, int maxLength) {
		editText.setInputType(inputType);

		// Replaces any earlier filters with a single length cap; with maxLength 10, input stops at
		// 10 characters.
		InputFilter filters[] = { new InputFilter.LengthFilter(maxLength) };
		editText.setFilters(filters);
	}

	public String getEditString() {
		CharSequence text = editText.getText();
		// Empty text returns null. Other text is trimmed, so "  ab " gives "ab", and whitespace
		// alone gives an empty string, not null.
		if (!TextUtils.isEmpty(text)) {
			return text.toString().trim();
		} else {
			return null;
		}
	}

	private TextView tipsView;
	private EditText editText;
	private View okButton;
}
