/*
 * Builds a withdrawal history grouped by month. setRecords sorts the page's records newest first
 * and flattens them into one list, where a MonthItem header comes before each run of records from
 * the same month and year. getView uses getItemViewType to fill either a plain TextView header or
 * a holder-backed record row, and hides a record's divider when the next item is a header.
 * ListItem.type doubles as the list's view type, so MONTH and RECORD must stay 0 and 1 to fit
 * getViewTypeCount of 2.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.PageResult;
import com.dratazo.model.Withdrawal;
import com.rallavel.offers.RewardTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RewardRecordAdapter extends BaseAdapter {

    /**
     * Headers and records in display order; adapter positions index into this list directly.
     */
    private List<ListItem> items;
    private LayoutInflater inflater;

    public RewardRecordAdapter(Context context) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void setRecords(PageResult<Withdrawal> pageResult) {
        this.items.clear();

        // Records are copied before sorting, so pageResult.items keeps its own order.
        List<Withdrawal> records = new ArrayList<>();
        records.addAll(pageResult.items);
        Collections.sort(records, new Comparator<Withdrawal>() {
            @Override
            public int compare(Withdrawal lhs, Withdrawal rhs) {
                return Long.compare(rhs.createdAt, lhs.createdAt);
            }
        });
        int size = records.size();
        Calendar calendar = Calendar.getInstance();
        // -1 matches no real month or year, so the first record always opens a header.
        int month = -1;
        int year = -1;
        // For example, records from May, May and April give May, record, record, April, record:
        // five items.
        for (int i = 0; i < size; i++) {
            calendar.setTimeInMillis(records.get(i).createdAt);
            int m = calendar.get(Calendar.MONTH);
            int y = calendar.get(Calendar.YEAR);
            // The year is compared too, so the same month of two years gets two headers.
            if (m != month || y != year) {
                month = m;
                year = y;
                items.add(new MonthItem(m));
            }
            items.add(new RecordItem(records.get(i)));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView;
        if (viewType == ListItem.MONTH) {
            // Only a TextView is reused as a header; anything else, including null, is replaced by
            // a fresh inflate whose root the cast below takes to be a TextView.
            if (view == null || !(view instanceof TextView)) {
                view = inflater.inflate(R.layout.list_item_reward_month, parent, false);
            }
            TextView monthView = (TextView) view;
            int month = ((MonthItem) items.get(position)).month;
            Calendar calendar = Calendar.getInstance();
            // The day is set to the 1st first, so a day like the 31st cannot roll into the next
            // month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, month);
            // MMM prints the short month name in the default locale; Calendar months start at 0,
            // so month 0 shows January's short name.
            monthView.setText(new SimpleDateFormat("MMM").format(calendar.getTime()));
        }

        if (ListItem.RECORD == viewType) {
            // A view is reused as a record row only if its tag is a RecordViewHolder; header views
            // carry no tag, so they are replaced.
            if (view == null || !(view.getTag() instanceof RecordViewHolder)) {
                view = inflater.inflate(R.layout.list_item_reward_record, parent, false);
                view.setTag(new RecordViewHolder(view));
            }
            RecordViewHolder holder = (RecordViewHolder) view.getTag();
            holder.bind((RecordItem) items.get(position));
            // The divider is hidden on the last record before a header and shown on the list's
            // final record: in May, r1, r2, April, r3, the record r2 hides it while r1 and r3 show
            // it.
            if (position + 1 < getCount() && getItemViewType(position + 1) == ListItem.MONTH) {
                holder.setDividerVisible(false);
            } else {
                holder.setDividerVisible(true);
            }
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the item's own type lets the list recycle headers and records separately.
        return items.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2;
    }

    static class MonthItem extends ListItem {
        public int month;

        public MonthItem(int month) {
            type = MONTH;
            this.month = month;
        }
    }

    static class RecordItem extends ListItem {
        public Withdrawal record;

        public RecordItem(Withdrawal record) {
            type = RECORD;
            this.record = record;
        }
    }

    static class ListItem {
        public static final int MONTH = 0;
        public static final int RECORD = 1;

        public int type;
    }

    static class RecordViewHolder implements View.OnClickListener {

        public View itemView;
        public TextView weekView;
        public TextView dateView;
        public ImageView iconView;
        public TextView titleView;
        public TextView accountView;
        public TextView amountView;
        public View dividerView;
        public TextView statusView;

        RecordItem item;

        public RecordViewHolder(View view) {
            itemView = view;
            weekView = (TextView) view.findViewById(R.id.week);
            dateView = (TextView) view.findViewById(R.id.date);
            iconView = (ImageView) view.findViewById(R.id.record_icon);
            titleView = (TextView) view.findViewById(R.id.reward_title);
            accountView = (TextView) view.findViewById(R.id.account_id);
            amountView = (TextView) view.findViewById(R.id.amount);
            dividerView = view.findViewById(R.id.divider);
            // Starts hidden; getView sets the divider again on every bind.
            dividerView.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
            statusView = (TextView) view.findViewById(R.id.status);
        }

        public void bind(RecordItem item) {
            this.item = item;
            Withdrawal record = item.record;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(record.createdAt);
            Date date = calendar.getTime();
            weekView.setText(new SimpleDateFormat("EEE").format(date));
            dateView.setText(new SimpleDateFormat("MM-dd").format(date));
            ImageLoader.load(itemView.getContext(), record.iconUrl)
                    .placeholder(RewardTypes.getIconResId(record.exchangeType))
                    .into(iconView);
            // Title and price are joined as title $price: a title Reward with price 10 shows
            // Reward $10.
            titleView.setText(String.format("%s $%s", record.title, record.price));
            accountView.setText(record.accountId);
            amountView.setText(String.valueOf(record.amount));

            Resources r = statusView.getResources();
            // Status 0 shows pending in yellow and 1 shows success in gray; any other value shows
            // failure in red.
            if (record.status == 0) {
                statusView.setText(r.getString(R.string.status_pending));
                statusView.setTextColor(r.getColor(R.color.text_color_yellow));
            } else if (record.status == 1) {
                statusView.setText(r.getString(R.string.status_success));
                statusView.setTextColor(r.getColor(R.color.text_color_gray));
            } else {
                statusView.setText(r.getString(R.string.status_fail));
                statusView.setTextColor(r.getColor(R.color.text_color_red));
            }
        }

        public void setDividerVisible(boolean flag) {
            if (flag)
                dividerView.setVisibility(View.VISIBLE);
            else
                dividerView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
