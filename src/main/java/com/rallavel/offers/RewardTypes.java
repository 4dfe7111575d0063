/*
 * Maps a numeric reward type to its display resources, to an availability check against a user and
 * to an edit prompt. Each static entry point builds a fresh type object through createRewardType
 * and passes one call to it. BaseRewardType gives defaults that the per-type classes override.
 * Unknown numbers fall back to a type with zero resource ids.
 */
package com.rallavel.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.EditActivity;
import com.dratazo.rallavel.PromptDialog;
import com.dratazo.model.User;

public class RewardTypes {

	public static int getIconResId(int type) {
		return createRewardType(type).getIconResId();
	}

	public static boolean isAvailableFor(int type, User user) {
		return createRewardType(type).isAvailable(user);
	}

	public static void showEditDialog(Context context, int type) {
		createRewardType(type).showEditDialog(context);
	}

	public static int getCardResId(int type) {
		return createRewardType(type).getCardResId();
	}

    public static int getTipResId(int type) {
        return createRewardType(type).getTipResId();
    }

	/**
	 * Types 1 to 6 each get their own class. Any other value, including 0 or a negative, gets
	 * DefaultRewardType, so the callers above never receive null.
	 */
	private static BaseRewardType createRewardType(int type) {
		BaseRewardType rewardType = null;
		if (type == 1) {
			rewardType = new PaypalRewardType();
		} else if (type == 2) {
			rewardType = new AmazonRewardType();
		} else if (type == 3) {
			rewardType = new GooglePlayRewardType();
        } else if (type == 4) {
            rewardType = new ItunesRewardType();
        } else if (type == 6) {
            rewardType = new RixtyRewardType();
        } else if (type == 5) {
            rewardType = new FacebookRewardType();
        } else {
			rewardType = new DefaultRewardType();
		}
		return rewardType;
	}

	static interface RewardType {
		int getIconResId();

		int getCardResId();
	}

	static abstract class BaseRewardType implements RewardType {

		/**
		 * Sent to EditActivity as extra_edit_type. It is 2 by default and 6 for type 1.
		 */
		public int getTargetType() {
			return 2;
		}

		/**
		 * Hint shown in the edit prompt. Only type 1 overrides it.
		 */
		public int getHintResId() {
			return R.string.no_email;
		}

		public int getTipResId() {
		    return R.string.reward_tip_other;
        }

		/**
		 * Every type except 1 answers true. Type 1 reads user.paypalId, so the user must not be
		 * null for it.
		 */
		public boolean isAvailable(User user) {
			return true;
		}

		/**
		 * Shows a prompt with this type's hint. Confirming starts EditActivity for a result with
		 * request code 1, so context must be an Activity for the cast in the click handler.
		 */
		public void showEditDialog(final Context context) {
			String messageText = context.getString(getHintResId());
			final PromptDialog dialog = new PromptDialog(context);
			dialog.setMessage(messageText);
			dialog.show();
			dialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, EditActivity.class);
					intent.putExtra("extra_edit_type", getTargetType());
					((Activity) context).startActivityForResult(intent, 1);
				}
			});
		}
	}

	/**
	 * Fallback for unknown type numbers: icon and card ids of 0 plus the base hint, tip, target
	 * type and availability.
	 */
	static class DefaultRewardType extends BaseRewardType {
		@Override
		public int getIconResId() {
			return 0;
		}

        @Override
        public int getCardResId() {
            return 0;
        }

    }

	static class PaypalRewardType extends BaseRewardType {

		@Override
		public int getIconResId() {
			return R.mipmap.ic_detail_paypal;
		}

		@Override
		public int getCardResId() {
			return R.mipmap.crad_paypal;
		}

		@Override
        public int getTipResId() {
            return R.string.reward_tip_paypal;
        }

		@Override
		public int getTargetType() {
			return 6;
		}

		@Override
		public int getHintResId() {
			return R.string.no_paypal_account;
		}

		@Override
		public boolean isAvailable(User user) {
			// A null or empty paypalId makes this type unavailable.
			return !TextUtils.isEmpty(user.paypalId);
		}
	}

	static class AmazonRewardType extends BaseRewardType {

		@Override
		public int getIconResId() {
			return R.mipmap.ic_detail_amazon;
		}

        @Override
        public int getCardResId() {
            return R.mipmap.card_amazon;
        }

		@Override
		public boolean isAvailable(User user) {
			return true;
		}
    }

	static class GooglePlayRewardType extends BaseRewardType {

		@Override
		public int getIconResId() {
			return R.mipmap.ic_detail_googleplay;
		}

        @Override
        public int getCardResId() {
            return R.mipmap.card_googleplay;
        }

		@Override
		public boolean isAvailable(User user) {
			return true;
		}
    }

    static class ItunesRewardType extends BaseRewardType {

        @Override
        public int getIconResId() {
            return R.mipmap.ic_detail_itunes;
        }

        @Override
        public int getCardResId() {
            return R.mipmap.card_itunes;
        }

		@Override
		public boolean isAvailable(User user) {
			return true;
		}
    }

    /**
     * Overrides only the two resource ids and keeps every other base default.
     */
    static class RixtyRewardType extends BaseRewardType {

        @Override
        public int getIconResId() {
            return R.mipmap.ic_detail_rixty;
        }

        @Override
        public int getCardResId() {
            return R.mipmap.card_rixty;
        }

    }

	/**
	 * Like type 6, this overrides only the icon and card resources.
	 */
	static class FacebookRewardType extends BaseRewardType {

		@Override
		public int getIconResId() {
			return R.mipmap.ic_detail_facebook;
		}

		@Override
		public int getCardResId() {
			return R.mipmap.card_facebook;
		}

	}
}
