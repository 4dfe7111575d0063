/*
 * Lists withdrawal records newest first, each row showing an icon, title, timestamp and amount.
 * setRecords copies the given records into the adapter's own list, sorts them and notifies the
 * view. getView reuses rows through a view holder stored as the row's tag.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.Withdrawal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class IncomeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Withdrawal> records;

    public IncomeAdapter(Context context) {
        records = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setRecords(List<Withdrawal> records) {
        // Copying into the owned list means later changes to the caller's list are not seen until
        // setRecords is called again.
        this.records.clear();
        this.records.addAll(records);
        Collections.sort(this.records, new Comparator<Withdrawal>() {
            @Override
            public int compare(Withdrawal lhs, Withdrawal rhs) {
                // The arguments are swapped to sort newest first, so createdAt 2000 sorts before
                // 1000; Long.compare avoids the overflow that subtracting and casting to int could
                // cause.
                return Long.compare(rhs.createdAt, lhs.createdAt);
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_income, parent, false);
            // The holder is created only for a newly inflated row and stored as its tag, so
            // recycled rows skip the findViewById lookups.
            convertView.setTag(new IncomeViewHolder(convertView));
        }
        IncomeViewHolder holder = (IncomeViewHolder) convertView.getTag();
        holder.bind(records.get(position));
        return convertView;
    }

    private static class IncomeViewHolder {
        View itemView;
        ImageView iconView;
        TextView dateView;
        TextView titleView;
        TextView pointView;

        public IncomeViewHolder(View view) {
            itemView = view;
            iconView = (ImageView) view.findViewById(R.id.image_view);
            titleView = (TextView) view.findViewById(R.id.title);
            dateView = (TextView) view.findViewById(R.id.created_at);
            pointView = (TextView) view.findViewById(R.id.point);
        }

        public void bind(Withdrawal record) {
            Context context = itemView.getContext();
            ImageLoader.load(context, record.iconUrl)
                    .placeholder(R.drawable.income_icon_circle)
                    .into(iconView);
            titleView.setText(record.title);
            Calendar calendar = Calendar.getInstance();
            // createdAt is read as epoch milliseconds; yy-MM-dd HH:mm gives a two-digit year and
            // 24-hour time in the device's default time zone.
            calendar.setTimeInMillis(record.createdAt);
            Date date = calendar.getTime();
            dateView.setText(new SimpleDateFormat("yy-MM-dd HH:mm").format(date));
            pointView.setText(String.valueOf(record.amount));
        }
    }
}
