/*
 * Turns an exchange catalog into one flat list of title rows and exchange rows for a list view,
 * using two view types. loadCatalog builds the list with a title for each ExchangeInfo, followed
 * by one exchange row for each of its SkuPrice entries. getView reuses or inflates a row by type.
 * Each exchange row keeps an ExchangeHolder in its tag; the holder shows the icon, the points and
 * points multiplied by catalog.unit. On a click the holder checks the user's balance before it
 * calls the ExchangeListener. Exchange rows read catalog.unit, so loadCatalog has to run before
 * they are drawn.
 */
package com.dratazo.rallavel.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.CustomToast;
import com.rallavel.control.UserManager;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.model.ExchangeGroup;
import com.dratazo.model.ExchangeInfo;
import com.dratazo.model.SkuPrice;
import com.dratazo.model.User;
import com.rallavel.offers.RewardTypes;

import java.util.ArrayList;
import java.util.List;

public class RewardAdapter extends BaseAdapter {
	
	/**
	 * Ordered rows, where viewType 0 is a title and 1 is an exchange; positions passed to getView
	 * index straight into this list.
	 */
	private List<RewardItem> items = new ArrayList<RewardItem>();
	/**
	 * Last non-null catalog loaded; its unit is the multiplier applied to every exchange row's
	 * points.
	 */
	private ExchangeGroup catalog;
	private ExchangeListener listener;
	private LayoutInflater inflater;
	
	public RewardAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setListener(ExchangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A null catalog is ignored and the current rows stay. Example: two infos with 2 and 1 rewards
	 * give 5 rows: title, exchange, exchange, title, exchange.
	 */
	public void loadCatalog(ExchangeGroup catalog) {
		if (catalog != null) {
			this.catalog = catalog;
			// Cleared first so a reload replaces the rows instead of appending to them.
			items.clear();
			int len = this.catalog.items.size();
			for (int i = 0; i < len; i++) {
				ExchangeInfo info = this.catalog.items.get(i);
				items.add(new TitleItem(info.description));
				int len2 = info.rewards.size();
				for (int j = 0; j < len2; j++) {
					SkuPrice sku = info.rewards.get(j);
					// The exchange row takes its points from sku.price and its name from sku.sku.
					items.add(new ExchangeItem(info.exchangeType, info.iconUrl,
							sku.price, sku.sku, info.imageUrl));
				}
			}
			notifyDataSetChanged();
		}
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
		// The id is just the position, so it is not stable across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = convertView;
		if (type == 0) {
			if (convertView == null || !(convertView instanceof TextView)) {
				convertView = inflater.inflate(R.layout.list_item_reward_title, parent, false);
			}
			TextView textView = (TextView) convertView;
			textView.setText(((TitleItem)items.get(position)).title);
			view = textView;
		}
		
		if (1 == type) {
			// A recycled view is kept only if it already carries an ExchangeHolder; any other view
			// gets a freshly inflated exchange row.
			if (view != null && view.getTag() instanceof ExchangeHolder) {
			} else {
				view = inflater.inflate(R.layout.list_item_reward_exchange, parent, false);
				view.setTag(new ExchangeHolder(view, catalog.unit));
			}
			ExchangeHolder holder = (ExchangeHolder) view.getTag();
			// A reused row takes the rate of the catalog loaded now, not the one it was made with.
			holder.rate = catalog.unit;
			holder.bind((ExchangeItem) items.get(position), listener);
			// Hides the divider on the last exchange row of a group. With the 5 rows above,
			// position 2 is followed by a title and hides it, while position 4 has no next row and
			// shows it.
			if (position + 1 < getCount() && getItemViewType(position + 1) == 0) {
				holder.setDividerVisible(false);
			} else {
				holder.setDividerVisible(true);
			}
		}
		return view;
	}
	
	  
    @Override
    public int getItemViewType(int position) {
        // Returns the item's own viewType, 0 or 1, which must stay below getViewTypeCount's 2.
        RewardItem reward = items.get(position);
        return reward.viewType;
    }
	  
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
	public static class ExchangeItem extends RewardItem {
		public int exchangeType;
		public String iconUrl;
		public int points;
		public String name;
		public String imageUrl;
		public ExchangeItem(int exchangeType, String iconUrl, int points, String name,
				String imageUrl) {
			viewType = 1;
			this.exchangeType = exchangeType;
			this.iconUrl = iconUrl;
			this.points = points;
			this.name = name;
			this.imageUrl = imageUrl;
		}
	}
	
	/**
	 * Holds one exchange row's views and also serves as its click handler; item and listener are
	 * replaced on every bind, so a click acts on the item shown at that moment.
	 */
	static class ExchangeHolder implements View.OnClickListener {
		
		public ImageView icon;
		public TextView priceText;
		public TextView rewardText;
		public int rate;
		public View divider;
		public View root;
		ExchangeItem item;
		ExchangeListener listener;
		
		
		public ExchangeHolder(View root, int rate) {
			this.root = root;
			this.icon = (ImageView) root.findViewById(R.id.exchange_icon);
			this.priceText = (TextView) root.findViewById(R.id.exchange_price);
			this.rewardText = (TextView) root.findViewById(R.id.reward);
			this.divider = root.findViewById(R.id.divider);
			// The divider starts hidden; getView sets it after each bind.
			this.divider.setVisibility(View.GONE);
			this.rate = rate;
			this.root.setOnClickListener(this);
		}
		
		public void bind(ExchangeItem item, ExchangeListener listener) {
			this.item = item;
			ImageLoader	
					.load(root.getContext(), item.iconUrl)
					.placeholder(RewardTypes.getCardResId(item.exchangeType))
					.into(icon);
			priceText.setText(String.format(root.getContext().getString(R.string.convertible_value_1),
					String.valueOf(item.points)));
			// The reward amount is the int product of points and rate, so 50 points at a unit of
			// 100 show "5000".
			rewardText.setText(String.valueOf(item.points * rate));
			this.listener = listener;
		}
		
		public void setDividerVisible(boolean visible) {
			if (visible) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v) {
			// When the balance is too low, a centred toast is shown for 1000 ms and the listener
			// is not called.
			if (!canAfford()) {
				Context context = root.getContext();
				new CustomToast(context, context.getString(R.string.no_enough_points), 1000L)
						.setGravity(Gravity.CENTER).show();
				return;
			}
			if (listener != null) {
				listener.onExchange(item);
			}
		}
		
		/**
		 * Returns false with no stored user; otherwise it parses the balance string as a long
		 * (non-numeric text makes Long.parseLong throw) and compares it with points × rate.
		 */
		public boolean canAfford() {
			User user = UserManager.getInstance().getUserInfo(root.getContext());
			if (user == null)
				return false;
			return Long.parseLong(user.balance) >= (item.points * rate);
		}
	}
	
	
	static class TitleItem extends RewardItem {
		public String title;
		
		public TitleItem(String title) {
			viewType = 0;
			this.title = title;
		}
	}
	
	/**
	 * Base row type that carries only the view type read by getItemViewType.
	 */
	static class RewardItem {
		public int viewType;
	}
	
	/**
	 * Called only from a click whose canAfford check passed.
	 */
	public interface ExchangeListener {
		
		void onExchange(ExchangeItem item);
		
	}
}
