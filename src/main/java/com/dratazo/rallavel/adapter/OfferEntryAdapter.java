/*
 * Lists IndexTask entries as rows. A task with point text shows the point icon, the text with a
 * plus in front, and a fixed label. A task without point text hides the points and picks its icon
 * from the tag (hot or quality), showing the tag itself as the label. setEntries replaces the
 * adapter's own list and notifies the view.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.IndexTask;

import java.util.ArrayList;
import java.util.List;

public class OfferEntryAdapter extends BaseAdapter {

    private List<IndexTask> entries;
    private LayoutInflater inflater;

    public OfferEntryAdapter(Context context) {
        entries = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_offer_entry_item, parent, false);
            convertView.setTag(new OfferEntryViewHolder(convertView));
        }
        OfferEntryViewHolder holder = (OfferEntryViewHolder) convertView.getTag();
        holder.bind((IndexTask) getItem(position));
        return convertView;
    }

    public void setEntries(List<IndexTask> entries) {
        this.entries.clear();
        // The entries are copied into the owned list, so later edits to the caller's list are not
        // seen.
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    static class OfferEntryViewHolder {

        private View itemView;
        private ImageView iconView;
        private ImageView pointIcon;
        private TextView titleView;
        private TextView tagView;
        private TextView pointView;
        private TextView descriptionView;

        public OfferEntryViewHolder(View view) {
            itemView = view;
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            titleView = (TextView) view.findViewById(R.id.title);
            pointIcon = (ImageView) view.findViewById(R.id.ic_point);
            descriptionView = (TextView) view.findViewById(R.id.description);
            pointView = (TextView) view.findViewById(R.id.point);
            tagView = (TextView) view.findViewById(R.id.text);
        }

        public void bind(IndexTask task) {
            Context context = itemView.getContext();
            ImageLoader.load(context, task.iconUrl).into(iconView);
            // Cancels any load still pending for pointIcon before a drawable is set on it below.
            ImageLoader.cancelRequest(context, pointIcon);
            // A null or empty point takes this branch and hides the point text.
            if (TextUtils.isEmpty(task.point)) {
                pointView.setVisibility(View.GONE);
                // Only a tag exactly equal to hot gets the hot icon; every other tag, including
                // null, gets the quality icon.
                if (TextUtils.equals(task.tag, "hot")) {
                    pointIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_hot_2));
                } else {
                    pointIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_quality));
                }
                tagView.setText(task.tag);
            } else {
                pointView.setVisibility(View.VISIBLE);
                // The point text is shown as given with a plus in front, so 30 shows as +30.
                pointView.setText("+" + task.point);
                pointIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_point));
                tagView.setText(R.string.offer_entry_point);
            }
            titleView.setText(task.title);
            descriptionView.setText(task.description);
        }
    }
}
