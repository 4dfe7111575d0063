/*
 * Displays one selectable language row. bind sets its image, label and code and shows the check
 * mark when selected, and setItemSelected toggles the mark afterwards.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;

public class LanguageItemView extends RelativeLayout {

	public LanguageItemView(Context context) {
		this(context, null);
	}

	public LanguageItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LanguageItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews(context);
	}

	private void setupViews(Context context) {
		View rootView = inflate(context, R.layout.view_language_item, this);

		imageView = (ImageView) rootView.findViewById(R.id.image_view);
		selectView = (ImageView) rootView.findViewById(R.id.select_view);
		textView = (TextView) rootView.findViewById(R.id.text_view);

		// The row starts unselected until bind sets the state.
		selected = false;
	}

	public void bind(int code, int imageId, int textId, boolean selected) {
		this.code = code;
		imageView.setImageResource(imageId);
		textView.setText(textId);
		this.selected = selected;
		setItemSelected(selected);
	}

	/**
	 * Changes only the mark's visibility, not the selected field. INVISIBLE rather than GONE keeps
	 * the mark's space, so the row layout does not shift.
	 */
	public void setItemSelected(boolean value) {
		if (value) {
			selectView.setVisibility(VISIBLE);
		} else {
			selectView.setVisibility(INVISIBLE);
		}
	}

	ImageView imageView;
	ImageView selectView;
	TextView textView;
	boolean selected;

	public int code;
}
