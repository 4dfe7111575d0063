/*
 * Lets the user redeem one reward. onCreate reads the type, price, unit, SKU and image from the
 * intent and closes at once if a required value is missing, then initViews fills the account field
 * from resolveAccount. A redeem tap checks the account and starts an ExchangeTask, which shows a
 * blocking dialog, submits the exchange off the main thread and reports back through
 * handleResponse. On success the form is replaced by a success view whose button closes the
 * screen. On failure a toast appears and the redeem button is enabled again.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.rallavel.control.UserManager;
import com.rallavel.view.RewardCardView;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.EmailValidator;
import com.dratazo.model.PriceInfo;
import com.dratazo.model.User;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;
import com.rallavel.offers.RateManager;
import com.rallavel.offers.RewardTypes;

import java.lang.ref.WeakReference;

public class ExchangeActivity extends ToolbarActivity implements View.OnClickListener
{
    private TextView redeemButton;
    private TextView coolButton;
    private EditText accountInput;
    private TextView successMessage;
    private TextView exchangeNote;
    private TextView rewardTip;
    private RewardCardView rewardCard;
    private RewardCardView successCard;

    /**
     * Zero price or unit and a type of -1 mean the intent did not supply them; onCreate finishes
     * the screen when it sees any of these.
     */
    private int price = 0;
    private int unit = 0;
    private int exchangeType = -1;
    /**
     * Starts as the resolveAccount result and is replaced by the input text on each redeem tap;
     * this value is what gets submitted.
     */
    private String account;
    private String sku;
    private String imageUrl;
    private User user;

    /**
     * Task from the latest redeem tap; a new tap cancels it before starting another.
     */
    ExchangeTask exchangeTask;

    /**
     * Runs one exchange request. It holds the activity only weakly so a closed screen can be
     * collected while the request runs, and it checks the reference before each use.
     */
    static class ExchangeTask extends AsyncTask<Void, Void, HttpResponse> {

        ProgressDialog progressDialog;
        private WeakReference<ExchangeActivity> activityRef;

        /**
         * Runs on the main thread from onClick. The dialog is shown here, before execute, and
         * cannot be cancelled, so the screen stays blocked until handleResponse dismisses it.
         */
        public ExchangeTask(ExchangeActivity activity)
        {
            this.activityRef = new WeakReference<ExchangeActivity>(activity);
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialogBg);
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_custom_progress);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            // Disabling the button stops a second submit while this request runs; handleResponse
            // decides whether it comes back.
            ExchangeActivity activity = activityRef.get();
            if (null != activity)
            {
                activity.redeemButton.setEnabled(false);
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... params)
        {

            return exchange(params);
        }

        protected HttpResponse exchange(Void... params)
        {
            // Returns null without a request when the screen is gone or closing. The amount sent
            // is price times unit, so a price of 5 with a unit of 100 submits 500.
            if (null != activityRef.get() && !activityRef.get().isFinishing())
            {
                return RallaVelApi.submitExchange(activityRef.get(), activityRef.get().exchangeType,
                        activityRef.get().price * activityRef.get().unit, activityRef.get().account,
                        activityRef.get().sku);
            }
            else
            {
                return null;
            }

        }

        protected void handleResponse(HttpResponse response)
        {
            // The dialog is dismissed first and any exception from that is ignored, so the result
            // is still handled if dismissing fails.
            if (null != progressDialog && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }

            ExchangeActivity activity = activityRef.get();
            if (null != activity && !activity.isFinishing())
            {
                if (ResponseUtils.isSuccess(response))
                {
                    PriceInfo data = (PriceInfo) ResponseUtils.getData(response);
                    activity.onExchangeSuccess(data);
                }
                else
                {
                    int code = ResponseUtils.getCode(response);
                    // redeem limit.
                    if (code == 403 && ResponseUtils.getStatus(response) == 201)
                    {
                        String message = ResponseUtils.getMessage(response);
                        if (TextUtils.isEmpty(message))
                        {
                            message = activity.getString(R.string.exchange_limit);
                        }
                        new CustomToast(activity, message, 1000L).show();
                    }
                    else
                    {
                        new CustomToast(activity, R.string.reward_failed, 1000L).show();
                    }

                }
            }

            // After success the button stays disabled because the form has been replaced; after a
            // failure it is enabled so the user can retry.
            if (null != activity)
            {
                activity.redeemButton.setEnabled(!ResponseUtils.isSuccess(response));
            }
        }

        @Override
        protected void onPostExecute(HttpResponse result)
        {
            handleResponse(result);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        exchangeType = getIntent().getIntExtra("ExchangeActivity.KEY_EXCHANGE_TYPE", -1);
        price = getIntent().getIntExtra("ExchangeActivity.KEY_PRICE", 0);
        unit = getIntent().getIntExtra("ExchangeActivity.KEY_UNIT", 0);
        sku = getIntent().getStringExtra("ExchangeActivity.KEY_SKU");
        imageUrl = getIntent().getStringExtra("ExchangeActivity.KEY_IMG");
        user = UserManager.getInstance().getUserInfo(this);
        // Finishes before any view is built when a required value is missing or no user is stored,
        // so later code can use user, sku, price and unit. imageUrl is not checked and may be
        // null.
        if (exchangeType == -1 || price == 0 || unit == 0 || user == null
                || sku == null || TextUtils.isEmpty(sku))
        {
            finish();
            return;
        }
        account = resolveAccount(exchangeType, user);
        initViews();
    }

    private void initViews()
    {
        titleView.setText(R.string.reward);

        rightText.setText(null);

        View exchangePage = LayoutInflater.from(this).inflate(R.layout.activity_exchange, null);
        addContent(exchangePage);

        accountInput = (EditText) exchangePage.findViewById(R.id.account_id);
        rewardTip = (TextView) exchangePage.findViewById(R.id.reward_tip);
        redeemButton = (TextView) exchangePage.findViewById(R.id.redeem_button);
        redeemButton.setOnClickListener(this);
        exchangeNote = (TextView) exchangePage.findViewById(R.id.exchange_note);
        // Type 1 takes its account from the user's stored paypalId and locks the field; other
        // types accept a typed email.
        if (exchangeType == 1)
        {
            exchangeNote.setVisibility(View.VISIBLE);
            accountInput.setEnabled(false);
            accountInput.setFocusable(false);

        }
        else
        {
            accountInput.setEnabled(true);
            accountInput.setFocusable(true);
        }

        // resolveAccount may return null or empty; in that case the field shows the email hint
        // instead of text.
        if (TextUtils.isEmpty(resolveAccount(exchangeType, user)))
        {
            accountInput.setHint(R.string.email_hint);
        }
        else
        {
            accountInput.setText(resolveAccount(exchangeType, user));
        }

        rewardTip.setText(getString(RewardTypes.getTipResId(exchangeType)));
        rewardCard = (RewardCardView) exchangePage.findViewById(R.id.reward_card);
        rewardCard.showReward(exchangeType, price, imageUrl);
    }

    /**
     * Reached only from handleResponse after a successful response. It logs the server's price,
     * schedules a message refresh and refreshes the user's status before the page is swapped.
     */
    private void onExchangeSuccess(PriceInfo data)
    {
        EventTracker.logExchange(exchangeType, String.valueOf(data.price));
        MessageManager.getInstance().scheduleRefresh();
        UserManager.getInstance().fetchStatus(ExchangeActivity.this, null);
        showSuccessView();
    }

    /**
     * Replaces the form inside the same screen: the title is re-laid out centred, the left image
     * is hidden and contentFrame is cleared before the success layout is added.
     */
    private void showSuccessView()
    {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(lp);
        titleView.requestLayout();
        titleView.setText(R.string.reward_success);
        leftImage.setVisibility(View.GONE);

        contentFrame.removeAllViews();

        View successWindow = LayoutInflater.from(this).inflate(R.layout.activity_redeem_success,
                null);

        addContent(successWindow);

        successMessage = (TextView) successWindow.findViewById(R.id.success_message);
        coolButton = (TextView) successWindow.findViewById(R.id.cool_button);
        coolButton.setOnClickListener(this);

        // Uses the price from the intent, not the one the server returned.
        successMessage.setText(getSuccessMessage(exchangeType, price));
        successCard = (RewardCardView) successWindow.findViewById(R.id.card_view);

        successCard.showReward(exchangeType, price, imageUrl);

    }

    @Override
    public void onClick(View v)
    {
        if (v == redeemButton)
        {
            // Cancelling an earlier pending task means only the newest request delivers a result.
            if (null != exchangeTask)
            {
                exchangeTask.cancel(true);
            }
            account = accountInput.getText().toString();

            // Type 1 skips the email check because its field is locked to the stored paypalId. Any
            // other type needs a valid email; otherwise only a toast is shown and no request
            // starts.
            if (exchangeType == 1 || EmailValidator.isValid(account))
            {
                AppPreferences ap = new AppPreferences(this);
                // A non-empty account is saved, so resolveAccount offers it first next time for
                // types other than 1.
                if (!TextUtils.isEmpty(account))
                {
                    ap.setRewardEmail(account);
                }
                exchangeTask = new ExchangeTask(this);
                exchangeTask.execute();
            }
            else
            {
                Toast
                        .makeText(this, R.string.error_email_invalid_message, Toast.LENGTH_SHORT)
                        .show();
            }

        }
        else if (v == coolButton)
        {
            RateManager rateManager = new RateManager(this);
            rateManager.tryShowRatePromptOnLaunch();
            finish();
        }
    }

    /**
     * Type 1 uses the user's paypalId. Other types use the saved reward email and fall back to the
     * user's email when that is empty. The result can still be null or empty.
     */
    private String resolveAccount(int type, User userinfo)
    {
        String account = null;

        if (type == 1)
        {
            account = userinfo.paypalId;
        }
        else
        {
            AppPreferences ap = new AppPreferences(this);
            account = ap.getRewardEmail();
            if (TextUtils.isEmpty(account))
            {
                account = userinfo.email;
            }
        }
        return account;
    }

    /**
     * Types 1 to 6 each pick their own success string, which is formatted with the price; for
     * example, type 3 with price 10 puts 10 into that type's text. Any other type gives an empty
     * message.
     */
    private String getSuccessMessage(int exchangeType, int price)
    {
        int id = 0;
        if (exchangeType == 1)
        {
            id = R.string.paypal_success_exchange_message;
        }
        else if (exchangeType == 2)
        {
            id = R.string.amazon_success_exchange_message;
        }
        else if (exchangeType == 3)
        {
            id = R.string.googleplay_success_exchange_message;
        }
        else if (exchangeType == 4)
        {
            id = R.string.itunes_success_exchange_message;
        }
        else if (exchangeType == 5)
        {
            id = R.string.facebook_success_exchange_message;
        }
        else if (exchangeType == 6)
        {
            id = R.string.rixty_success_exchange_message;
        }
        return id == 0 ? "" : String.format(getString(id), price);
    }
}
