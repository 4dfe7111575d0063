/*
 * Shows the options of a SelectionConfig as rows and draws the one the config reports as default
 * larger, in green, with a check mark. setCountries only stores the config and does not notify the
 * list, so refreshing the list is up to the caller.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.model.Option;
import com.dratazo.model.SelectionConfig;

public class CountryAdapter extends BaseAdapter {

    private Context context;
    private SelectionConfig countries;

    public CountryAdapter(Context context) {
        this.context = context;
    }

    public void setCountries(SelectionConfig config) {
        this.countries = config;
    }

    @Override
    public int getCount() {
        // A null config or a null option list counts as empty, so the list can be attached before
        // setCountries is called.
        return countries != null && countries.options != null ? countries.options.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return countries != null && countries.options != null ? countries.options.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by the list is reused; otherwise a new row inflates its own layout.
        CountryItemView itemView = (CountryItemView) (convertView == null ?
                new CountryItemView(context) : convertView);
        Option item = (Option) getItem(position);
        itemView.bind(item.name, countries.isDefault(item));
        return itemView;
    }

    private static class CountryItemView extends RelativeLayout {

        private TextView nameView;
        private ImageView checkView;

        public CountryItemView(Context context) {
            super(context);
            inflate(context, R.layout.item_country_select, this);
            nameView = (TextView) findViewById(R.id.text);
            checkView = (ImageView) findViewById(R.id.image);
        }

        /**
         * Both branches set the size, color and check visibility, so a recycled row that showed
         * the default country loses that styling when it is rebound to another one.
         */
        public void bind(String name, boolean isCurrent) {
            if (isCurrent) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.text_size_18));
                nameView.setTextColor(getResources().getColor(R.color.text_color_green));
                checkView.setVisibility(View.VISIBLE);
            } else {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.text_size_normal));
                nameView.setTextColor(getResources().getColor(R.color.text_color_black));
                checkView.setVisibility(View.GONE);
            }
            nameView.setText(name);
        }
    }
}
