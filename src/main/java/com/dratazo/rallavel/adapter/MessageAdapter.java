/*
 * Renders notification messages from a database cursor. CursorAdapter positions the cursor on each
 * row, then calls newView to create a row and bindView to fill it. Each row shows a time label
 * relative to today, a title and content. All three are greyed when the message status is not 0,
 * and the decoded message is kept as the row's tag.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.model.NotifyMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Cursor-backed message list; each row is decoded with NotifyMessage.fromCursor.
 */
public class MessageAdapter extends CursorAdapter {

    private Context context;

    public MessageAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds the row with the context given at construction, not the one passed in.
        return new MessageItemView(this.context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageItemView itemView = view instanceof MessageItemView ?
                (MessageItemView) view : new MessageItemView(this.context);
        // fromCursor reads whichever row the cursor is currently positioned on.
        NotifyMessage notification = NotifyMessage.fromCursor(cursor);
        itemView.bind(notification);
    }

    private static class MessageItemView extends RelativeLayout {

        private ImageView iconView;
        private TextView timeView;
        private TextView titleView;
        private TextView subtitleView;

        public MessageItemView(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            inflate(context, R.layout.view_message, this);
            iconView = (ImageView) findViewById(R.id.icon);
            timeView = (TextView) findViewById(R.id.time);
            titleView = (TextView) findViewById(R.id.title);
            subtitleView = (TextView) findViewById(R.id.subtitle);
        }

        public void bind(NotifyMessage notification) {
            // createdAt is taken as epoch milliseconds.
            Date date = new Date(notification.createdAt);
            if (date != null) {
                long timeMillis = date.getTime();
                // Today shows HH:mm. A time that falls on today once a day is added shows as
                // yesterday: for example, 23:50 on the previous day plus 24 hours lands today.
                // Anything older, or in the future, shows yy/MM/dd.
                if (DateUtils.isToday(timeMillis)) {
                    timeView.setText(new SimpleDateFormat("HH:mm").format(date));
                } else if (DateUtils.isToday(timeMillis + DateUtils.DAY_IN_MILLIS)) {
                    timeView.setText(R.string.yesterday);
                } else {
                    timeView.setText(new SimpleDateFormat("yy/MM/dd").format(date));
                }
            }
            titleView.setText(notification.title);
            subtitleView.setText(notification.content);
            // Status 0 gets a black title and dark gray text; any other status turns all three
            // fields light gray.
            if (notification.status == 0) {
                titleView.setTextColor(getResources().getColor(R.color.text_color_black));
                subtitleView.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
                timeView.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            } else {
                titleView.setTextColor(getResources().getColor(R.color.text_color_gray));
                subtitleView.setTextColor(getResources().getColor(R.color.text_color_gray));
                timeView.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
            // The decoded message becomes the row's tag, so code holding the row view can get the
            // message back.
            this.setTag(notification);
        }
    }
}
