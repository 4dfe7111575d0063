/*
 * Dialog with three actions for choosing an avatar source: take, choose and cancel. Take and
 * choose call the matching AvatarDialogCallback method, if one is set, and then dismiss the
 * dialog. Cancel only dismisses it. The listener field is read at click time, so setListener works
 * before or after show.
 */
package com.dratazo.rallavel.avatar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.rallavel.fun.free.R;

public class AvatarDialog extends Dialog {
	
	private View takeButton;
	private View chooseButton;
	private View cancelButton;
	private AvatarDialogCallback listener;
	
	public AvatarDialog(Context context) {
		super(context, R.style.CustomNormalDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features must be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_avatar);
		// Set after the content view so the dialog spans the full screen width and wraps its
		// height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bindButtons();
	}
	
	public void setListener(AvatarDialogCallback listener) {
		this.listener = listener;
	}
	
	private void bindButtons() {
		takeButton = findViewById(R.id.take);
		takeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog closes even when no listener is set.
				if (listener != null) {
					listener.onTake();
				}
				dismiss();
			}
		});
		
		chooseButton = findViewById(R.id.choose);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChoose();
				}
				dismiss();
			}
		});
		
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public interface AvatarDialogCallback {

		void onTake();
		void onChoose();
	}
	
}
