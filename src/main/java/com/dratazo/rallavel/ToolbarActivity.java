/*
 * Base activity that sets a shared toolbar layout and places subclass content into its content
 * frame. The left image calls onBackClicked, which finishes the activity by default. The right
 * text calls onRightClicked, which does nothing unless a subclass overrides it.
 */
package com.dratazo.rallavel;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.StatusBarUtil;

public class ToolbarActivity extends LocaleActivity {
    protected ImageView leftImage;
    protected TextView rightText;
    protected TextView titleView;
    protected FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        initViews();
    }

    private void initViews() {
        leftImage = (ImageView) findViewById(R.id.left_image);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClicked();
            }
        });

        titleView = (TextView) findViewById(R.id.title);

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        // Sets the status bar color to the primary color through StatusBarUtil, with 75 as its
        // third argument.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.PrimaryColor), 75);
    }

    protected void onBackClicked() {
        finish();
    }

    protected void onRightClicked() {
    }

    /**
     * Usable only after onCreate has run, since contentFrame is set there; the added view fills
     * the frame in both directions.
     */
    protected void addContent(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentFrame.addView(view, params);
    }
}
