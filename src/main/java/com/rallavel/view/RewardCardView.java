/*
 * Displays a reward amount and an ad source logo on a card with three corner caption-and-reward
 * label pairs, all of which start invisible. showReward resets every label, then reveals only the
 * right-top pair with the point value and loads the logo into the icon.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.image.ImageLoader;

/**
 * 卡片式的奖励view
 *
 */
public class RewardCardView extends RelativeLayout {

    /**
     * Each corner has a caption view and a matching reward view; rewardIcon is looked up
     * separately.
     */
    private TextView rightTopView, leftTopView, rightBottomView;
    private TextView leftTopRewardView, rightTopRewardView, rightBottomRewardView;
    private ImageView rewardIcon;

    public RewardCardView(Context context) {
        this(context, null);
    }

    public RewardCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RewardCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        View contentView = inflate(context, R.layout.view_reward_card, this);
        rightTopView = (TextView) contentView.findViewById(R.id.right_top);
        rightTopRewardView = (TextView) contentView.findViewById(R.id.right_top_reward);
        leftTopView = (TextView) contentView.findViewById(R.id.left_top);
        leftTopRewardView = (TextView) contentView.findViewById(R.id.left_top_reward);
        rightBottomView = (TextView) contentView.findViewById(R.id.right_bottom);
        rightBottomRewardView = (TextView) contentView.findViewById(R.id.right_bottom_reward);
        // Looked up on this view rather than contentView; inflating with this as root returns
        // this, so both searches cover the same tree.
        rewardIcon = (ImageView) findViewById(R.id.reward_icon);
        // INVISIBLE rather than GONE keeps each label's space, so the card layout does not shift
        // when one is revealed.
        hideAll();
    }

    private void hideAll() {
        rightTopView.setVisibility(INVISIBLE);
        rightTopRewardView.setVisibility(INVISIBLE);
        leftTopView.setVisibility(INVISIBLE);
        leftTopRewardView.setVisibility(INVISIBLE);
        rightBottomView.setVisibility(INVISIBLE);
        rightBottomRewardView.setVisibility(INVISIBLE);
    }

    public void showReward(int position, int rewardPoint,String adSourceLogo) {
        // Hiding first means repeated calls always end with only the right-top pair visible.
        hideAll();
        rightTopView.setVisibility(VISIBLE);
        rightTopRewardView.setVisibility(VISIBLE);
        // A rewardPoint of 150, for example, is shown as the text "150".
        rightTopRewardView.setText(String.valueOf(rewardPoint));
        // The gray placeholder stays until the logo loads.
        ImageLoader.load(this.getContext(), adSourceLogo).placeholder(R.drawable.bg_gray_solid).into(rewardIcon);
    }

}
