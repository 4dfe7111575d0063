/*
 * Shows the user's invite statistics and invite link, fetched once by an InviteTask when the
 * screen opens. On a successful response showInviteInfo fills in the count, total rewards, link
 * and reward tip and hides the loading view. On failure nothing changes and the loading view
 * stays. Tapping the code area copies the displayed link to the clipboard.
 */
package com.dratazo.rallavel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.model.InviteInfo;
import com.rallavel.offers.ActivityHolder;

public class InviteActivity extends ToolbarActivity implements View.OnClickListener
{

    private TextView inviteCountText;
    private TextView rewardsText;
    private TextView codeText;
    private TextView rewardTip;
    private View codeLayout;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initViews();
        loadInviteInfo();
    }

    private void initViews()
    {
        titleView.setText(R.string.invite);

        rightText.setText(null);

        View inviteWindow = LayoutInflater.from(this).inflate(R.layout.activity_invite, null);
        addContent(inviteWindow);

        inviteCountText = (TextView) inviteWindow.findViewById(R.id.invite_friends);
        rewardsText = (TextView) inviteWindow.findViewById(R.id.invitation_rewards);

        codeText = (TextView) inviteWindow.findViewById(R.id.invitation_code);
        // Hidden and empty until data arrives, so a tap on the code area before then copies
        // nothing.
        codeText.setVisibility(View.GONE);

        rewardTip = (TextView) inviteWindow.findViewById(R.id.invite_reward_tip);

        codeLayout = inviteWindow.findViewById(R.id.code_layout);
        codeLayout.setOnClickListener(this);
        loadingView = inviteWindow.findViewById(R.id.loading_view);
    }

    private void showInviteInfo(InviteInfo data)
    {
        inviteCountText.setText(String.valueOf(data.inviteCount));
        rewardsText.setText(String.valueOf(data.totalRewards));
        codeText.setText(data.inviteUrl);
        codeText.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // The server's inviteReward is formatted into the invite_label string.
        rewardTip.setText(String.format(getString(R.string.invite_label), data.inviteReward));
    }

    private void loadInviteInfo()
    {
        InviteTask task = new InviteTask(this);
        task.execute();
    }

    /**
     * Fetches the invite info off the main thread and passes a successful result to
     * showInviteInfo, but only while the holder still reports the activity active.
     */
    static class InviteTask extends AsyncTask<Void, Void, HttpResponse>
    {

        private ActivityHolder<InviteActivity> activityRef;

        public InviteTask(InviteActivity activity)
        {
            this.activityRef = new ActivityHolder<InviteActivity>(activity);
        }

        @Override
        protected HttpResponse doInBackground(Void... params)
        {
            return fetch(params);
        }

        /**
         * Skips the request and returns null when the activity is no longer active.
         */
        protected HttpResponse fetch(Void... params)
        {
            if (!activityRef.isActive())
            {
                return null;
            }
            return RallaVelApi.fetchInviterInfo(activityRef.getActivity());
        }

        protected void handleResponse(HttpResponse response)
        {
            if (activityRef.isActive())
            {
                if (ResponseUtils.isSuccess(response))
                {
                    InviteInfo data = (InviteInfo) ResponseUtils.getData(response);
                    activityRef.getActivity().showInviteInfo(data);
                }
            }
        }

        @Override
        protected void onPostExecute(HttpResponse result)
        {
            super.onPostExecute(result);
            handleResponse(result);
        }

    }

    @Override
    public void onClick(View v)
    {
        if (v == codeLayout)
        {
            copyInviteCode();
        }
    }

    /**
     * Does nothing while the link text is empty. Otherwise it shows a centred toast and puts the
     * link on the clipboard as plain text labelled qr_code.
     */
    private void copyInviteCode()
    {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String content = codeText.getText().toString();

        if (!TextUtils.isEmpty(content))
        {
            new CustomToast(this, getString(R.string.invite_url_copy_toast), 1000L)
                    .setGravity(Gravity.CENTER).show();
            ClipData clipData = ClipData.newPlainText("qr_code", content);
            clipboardManager.setPrimaryClip(clipData);
        }
    }

}
