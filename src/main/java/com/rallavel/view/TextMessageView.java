/*
 * Renders one notification message either as a plain title and content or, for notifyType 1, as a
 * card showing amount, code, expiration and PIN. Tapping the card copies its code to the clipboard
 * and shows a toast. Both paths look up icon and string resources in CARD_TABLE by the extra's
 * type, and both accept only types from 1 up to the table's last row.
 */
package com.rallavel.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.ClipboardUtils;
import com.dratazo.model.NotifyMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextMessageView extends LinearLayout {

	public TextMessageView(Context context) {
		super(context);
		setupView(context);
	}

	private void setupView(Context context) {
		inflate(context, R.layout.activity_text_message, this);
		container = findViewById(R.id.text_message_container);
		titleView = (TextView) findViewById(R.id.message_title);
		contentView = (TextView) findViewById(R.id.message_content);

		cardContainer = findViewById(R.id.card_container);
		cardIcon = (ImageView) findViewById(R.id.card_icon);
		amountView = (TextView) findViewById(R.id.message_amount);
		cardNumberView = (TextView) findViewById(R.id.card_number);
		leftView = (TextView) findViewById(R.id.left);
		rightView = (TextView) findViewById(R.id.right);

		cardContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the message saved by bind, so a tap before any bind, or on a message
				// without extra, does nothing.
				if (message != null && message.notifyType == 1
						&& message.extra != null) {
					int type = message.extra.type;
					if (type > 0 && type < CARD_TABLE.length) {
						String messageFormat = getResources().getString(
								R.string.message_card_copy_format);
						String cardName = getResources().getString(
								CARD_TABLE[type][2]);
						// The toast uses column 2 of the row, the card name, while bind's title
						// uses column 1.
						String toastText = String.format(messageFormat, cardName);
						Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT)
								.show();

						ClipboardUtils.copyText(getContext(), message.extra.code);
					}
				}
			}
		});
	}

	public void bind(NotifyMessage message) {
		// A null message changes nothing and keeps the previous one for the click handler.
		if (message != null) {
			this.message = message;
			if (message.notifyType == 1) {
				if (message.extra != null) {
					int type = message.extra.type;
					// Row 0 is never read because type must be above 0; with type 2, the icon,
					// host name and card name all come from row 2.
					if (type > 0 && type < CARD_TABLE.length) {
						cardIcon.setImageDrawable(getResources().getDrawable(
								CARD_TABLE[type][0]));
						String titleFormat = getResources().getString(
								R.string.message_card_title_format);
						String name = getResources().getString(
								CARD_TABLE[type][1]);
						// The format receives the amount first, then the host name.
						String title = String.format(titleFormat, message.extra.amount, name);
						amountView.setText(title);
						cardNumberView.setText(message.extra.code);

						String expirationFormat = getResources().getString(
								R.string.message_expiration_format);
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						// Expiration is treated as milliseconds since the epoch and shown in the
						// device's time zone; 0 means none and prints "none".
						String time = message.extra.expiration == 0 ? "none" : format
								.format(new Date(message.extra.expiration));
						leftView.setText(String.format(expirationFormat, time));

						String pinFormat = getResources().getString(
								R.string.message_pin_format);
						// A null or empty PIN prints "none".
						String pin = TextUtils.isEmpty(message.extra.pin) ? "none"
								: message.extra.pin;
						rightView.setText(String.format(pinFormat, pin));
					}
				}

				// The card layout is shown for every notifyType 1 message, even when extra is null
				// or the type is out of range; in that case the card fields keep the values they
				// held before.
				container.setVisibility(GONE);
				cardContainer.setVisibility(VISIBLE);
			} else {
				titleView.setText(message.title);
				contentView.setText(message.content);

				container.setVisibility(VISIBLE);
				cardContainer.setVisibility(GONE);
			}
		}
	}

	private View container;
	private TextView titleView;
	private TextView contentView;

	private View cardContainer;
	private ImageView cardIcon;
	private TextView amountView;
	private TextView cardNumberView;
	private TextView leftView;
	private TextView rightView;

	// Indexed by card type: icon, host name, card name.
	private static final int[][] CARD_TABLE = new int[][] {
			{ 0, 0 },
			{ R.mipmap.ic_detail_paypal, R.string.message_card_paypal_host,
					R.string.message_card_paypal },
			{ R.mipmap.ic_detail_amazon, R.string.message_card_amazon_host,
					R.string.message_card_amazon },
			{ R.mipmap.ic_detail_googleplay,
					R.string.message_card_google_host,
					R.string.message_card_google_play },
			{ R.mipmap.ic_detail_itunes, R.string.message_card_itunes_host,
					R.string.message_card_itunes },
			{ R.mipmap.ic_detail_facebook,
					R.string.message_card_facebook_host,
					R.string.message_card_facebook },
			{ R.mipmap.ic_detail_rixty, R.string.message_card_rixty_host,
					R.string.message_card_rixty } };

	private NotifyMessage message;
}
