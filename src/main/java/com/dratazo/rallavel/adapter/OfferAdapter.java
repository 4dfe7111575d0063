/*
 * Lists offers whose status is 0 and handles taps on them. setOffers copies the given list, drops
 * every offer with a non-zero status and notifies the view. Each row's holder keeps the offer it
 * last bound, so its click listener acts on that offer. A tap either opens TaskDetailsActivity
 * with the offer id or passes the offer to OfferExecutor, and the click is tracked with the offer
 * type either way.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.TaskDetailsActivity;
import com.rallavel.control.OfferExecutor;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.Offer;
import com.rallavel.offers.EventTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfferAdapter extends BaseAdapter {

    private List<Offer> offers;
    private LayoutInflater inflater;

    public OfferAdapter(Context context) {
        offers = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_offer_list_item, parent, false);
            convertView.setTag(new OfferViewHolder(convertView));
        }
        OfferViewHolder holder = (OfferViewHolder) convertView.getTag();
        holder.bind((Offer) getItem(position));
        return convertView;
    }

    public void setOffers(List<Offer> offers) {
        this.offers.clear();
        this.offers.addAll(offers);
        // Filtering runs on the adapter's copy, so the caller's list keeps its unavailable offers.
        removeUnavailable(this.offers);
        notifyDataSetChanged();
    }

    private void removeUnavailable(List<Offer> offers) {
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // list.remove inside a for-each loop would throw.
        Iterator<Offer> it = offers.iterator();
        while (it.hasNext()) {
            Offer offer = it.next();
            if (offer.status != 0) {
                it.remove();
            }
        }
    }

    static class OfferViewHolder implements View.OnClickListener {

        private View itemView;
        private ImageView iconView;
        private ImageView pointIcon;
        private TextView titleView;
        private TextView pointView;
        private TextView descriptionView;
        private ImageView hotTipView;
        private Offer offer;

        public OfferViewHolder(View view) {
            itemView = view;
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            hotTipView = (ImageView) view.findViewById(R.id.hot_tip);
            titleView = (TextView) view.findViewById(R.id.title);
            pointIcon = (ImageView) view.findViewById(R.id.ic_point);
            descriptionView = (TextView) view.findViewById(R.id.description);
            pointView = (TextView) view.findViewById(R.id.point);
            // The listener is set once per row view; because holders are reused, onClick acts on
            // whichever offer was bound last.
            itemView.setOnClickListener(this);
        }

        public void bind(Offer offer) {
            this.offer = offer;
            Context context = itemView.getContext();
            ImageLoader.load(context, offer.creative.iconUrl)
                    .into(iconView);
            // The price gets a leading plus, so 50 shows as +50.
            pointView.setText("+" + String.valueOf(offer.price));
            pointIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_point));
            titleView.setText(offer.creative.title);
            // Offers with price model 16 show the completion text instead of the description.
            if (offer.priceModel == 16) {
                descriptionView.setText(offer.creative.completionText);
            } else {
                descriptionView.setText(offer.creative.description);
            }
            // TextUtils.equals accepts a null tag, which gets no badge; INVISIBLE keeps the
            // badge's space in the layout, unlike GONE.
            if (TextUtils.equals(offer.tag, "hot")) {
                hotTipView.setVisibility(View.VISIBLE);
            } else {
                hotTipView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            // price models 1, 2 and 16 open the details page, the rest run directly
            if (offer.priceModel == 1
                    || offer.priceModel == 2
                    || offer.priceModel == 16) {
                Intent intent = new Intent(context, TaskDetailsActivity.class);
                // The extra is stored under a literal string key, which the receiving screen has
                // to look up exactly.
                intent.putExtra("TaskDetailsActivity.KEY_OFFER_ID", offer.id);
                context.startActivity(intent);
            } else {
                OfferExecutor.execute(context, offer, 1);
            }
            // Tracking runs after either branch.
            EventTracker.trackOfferClick(offer.offerType);
        }
    }
}
