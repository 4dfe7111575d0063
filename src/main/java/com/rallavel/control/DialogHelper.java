/*
 * Routes dialog requests from anywhere in the app into one DialogActivity. Each public show method
 * checks its inputs, then packs a type code and an optional JSON or text payload into an intent.
 * Through launch and acceptsDialog, that intent starts the activity only if the running
 * DialogActivity, registered through setDialogActivity, would take that type. The activity reads
 * the intent in onCreate or onNewIntent, builds the matching dialog, makes it current and records
 * its type, so a lower type is refused while an equal or higher one replaces the shown dialog.
 * Action intents instead update the showing ActionDialog of the same type.
 */
package com.rallavel.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;
import com.rallavel.offers.RateManager;
import com.rallavel.offers.UpdateChecker;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.rallavel.MainActivity;
import com.dratazo.rallavel.MessageDetailActivity;
import com.dratazo.rallavel.NewbieTaskDialog;
import com.dratazo.rallavel.NormalDialog;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.model.NotifyMessage;
import com.dratazo.model.TaskProgress;
import com.dratazo.model.UpdateInfo;

public class DialogHelper {
    /**
     * Eager singleton shared by the public show methods and by DialogActivity, which registers
     * itself here while alive.
     */
    private final static DialogHelper instance = new DialogHelper();

    public static DialogHelper getInstance() {
        return instance;
    }

    private DialogHelper() {

    }

    /**
     * Hosts one dialog at a time, stored in dialog with its type in currentType. Each dialog this
     * class creates reports its dismissal back here or to a listener of its own.
     */
    public static class DialogActivity extends Activity implements DialogInterface.OnDismissListener {
        /**
         * Type of the last accepted request. It starts at 0, so any real type passes isAllowedType
         * at first, while a missing type extra, read as -1, is refused.
         */
        private int currentType = 0;
        private Dialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registering first lets the helper's acceptsDialog check later requests against this
            // activity's current type before starting it again.
            DialogHelper.getInstance().setDialogActivity(this);
            // A first intent that builds no dialog leaves nothing on screen, so the activity
            // closes at once.
            if (!handleIntent(getIntent())) {
                finish();
            }
        }

        @Override
        public void finish() {
            // Cleared here as well as in onDestroy, so the helper stops consulting this instance
            // as soon as it starts closing.
            DialogHelper.getInstance().setDialogActivity(null);
            super.finish();
        }

        @Override
        protected void onDestroy() {
            DialogHelper.getInstance().setDialogActivity(null);
            super.onDestroy();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // A refused follow-up intent ends the activity only when the current dialog exists and
            // is no longer showing; a dialog still on screen is left in place.
            if (!handleIntent(intent)) {
                if (dialog != null && !dialog.isShowing()) {
                    finish();
                }
            }
        }

        private boolean handleIntent(Intent intent) {
            boolean handled = false;
            if (intent != null) {
                // Action intents (action 1) never open a dialog. They only update the showing
                // ActionDialog whose type equals currentType. Any other action value opens a new
                // dialog chosen by type.
                int action = intent.getIntExtra(KEY_DIALOG_ACTION, 0);
                int type = intent.getIntExtra(KEY_DIALOG_TYPE, -1);
                if (action == ACTION_DIALOG_ACTION) {
                    if (type == currentType && dialog instanceof ActionDialog && dialog.isShowing()) {
                        handled = ((ActionDialog) dialog).handleIntent(intent);
                    }
                } else {
                    // Example: with a rate dialog (5) current, an update request (6) or another
                    // rate request passes, but a notification (1) is refused and nothing changes.
                    if (isAllowedType(type)) {
                        if (type == TYPE_NOTIFICATION) {
                            handled = showMessageFromIntent(intent);
                        } else if (type == TYPE_NEWBIE_TASK_POPUP) {
                            handled = showPopup(this, intent);
                        } else if (type == TYPE_USAGE_ACCESS) {
                            handled = showUsageAccess(this);
                        } else if (type == TYPE_RATE) {
                            handled = showRateDialog();
                        } else if (type == TYPE_UPDATE) {
                            handled = showUpdateDialog();
                        } else if (type == TYPE_ACCOUNT_ERROR) {
                            handled = showAccountError(intent);
                        } else if (type == TYPE_VPN_ERROR) {
                            handled = showVpnError();
                        }
                    }
                }
                // currentType moves only when a dialog was built or updated, so a refused request
                // keeps the earlier floor.
                if (handled) {
                    currentType = type;
                }
            }
            return handled;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismiss events from any dialog other than the current one are ignored.
            if (dialog == this.dialog) {
                // Closing a reward keeps the activity open only when a rate prompt or an update
                // dialog follows in it. Every other dialog ends the activity.
                if (dialog instanceof RewardDialog) {
                    RateManager rateManager = new RateManager(this);
                    if (!rateManager.tryShowRatePromptAfterFirstOffer() && !rateManager.needUpdateOnGooglePlay()) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }

        /**
         * The new dialog is stored before the old one is dismissed. The old dialog's dismiss
         * listener therefore sees that it is no longer current and does not finish the activity.
         */
        private void setCurrentDialog(Dialog dialog) {
            Dialog oldDialog = this.dialog;
            this.dialog = dialog;
            if (oldDialog != null) {
                oldDialog.dismiss();
            }
        }

        /**
         * Shown at most once: a set AccessDialogShow flag refuses the request, and the flag is set
         * right after showing.
         */
        private boolean showUsageAccess(final Context context) {
            AppPreferences ap = new AppPreferences(context);
            if (ap.isAccessDialogShow()) {
                return false;
            }
            NormalDialog dialog = new NormalDialog(this);
            dialog.setTitle(R.string.usage_access_title);
            dialog.setMessageRes(R.string.usage_access_content);
            dialog.setCancelable(true);
            dialog.setOnDismissListener(this);
            dialog.setNeverText(R.string.button_cancel);
            dialog.setOkText(R.string.button_ok);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap only tries to open the system usage-access settings. A missing
                    // settings screen throws ActivityNotFoundException, which is caught so the tap
                    // does nothing.
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
            dialog.show();
            setCurrentDialog(dialog);
            ap.setAccessDialogShow(true);
            return true;
        }

        /**
         * Refuses the request when the payload does not parse to a TaskProgress or carries no task
         * list. Otherwise it shows the tasks in a NewbieTaskDialog that reports its dismissal to
         * this activity.
         */
        private boolean showPopup(Context context, Intent intent) {
            String json = intent.getStringExtra(KEY_DIALOG_DATA);
            Object obj = JsonUtil.fromJson(TaskProgress.class, json);
            if (!(obj instanceof TaskProgress)) {
                return false;
            }
            TaskProgress progress = (TaskProgress) obj;
            if (progress.tasks == null) {
                return false;
            }
            NewbieTaskDialog dialog = new NewbieTaskDialog(context);
            dialog.setOnDismissListener(this);
            dialog.show();
            dialog.showTasks(progress.tasks);
            setCurrentDialog(dialog);
            return true;
        }

        // a dialog of a lower type than the current one is refused
        private boolean isAllowedType(int type) {
            return type >= currentType;
        }

        /**
         * After the JSON payload parses to a NotifyMessage, type 2 becomes a reward dialog and
         * every other type a plain message dialog.
         */
        private boolean showMessageFromIntent(Intent intent) {
            String json = intent.getStringExtra(KEY_DIALOG_DATA);
            Object obj = JsonUtil.fromJson(NotifyMessage.class, json);
            if (!(obj instanceof NotifyMessage)) {
                return false;
            }
            NotifyMessage message = (NotifyMessage) obj;
            boolean handled = false;
            if (message != null) {
                if (message.notifyType == 2) {
                    handled = showRewardDialog(message);
                } else {
                    handled = showMessageDialog(message);
                }
            }
            return handled;
        }

        private boolean showRewardDialog(NotifyMessage message) {
            // A reward without extra is refused, matching the check in showMessage, since
            // setReward reads extra.amount.
            if (message.extra == null) {
                return false;
            }
            // RewardDialog registers this activity as its dismiss listener in its own constructor,
            // as MessageDialog and RateDialog do.
            RewardDialog dialog = new RewardDialog(this);
            dialog.setReward(message);
            dialog.show();
            setCurrentDialog(dialog);
            return true;
        }

        private boolean showMessageDialog(NotifyMessage message) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(message);
            dialog.show();
            setCurrentDialog(dialog);
            return true;
        }

        private boolean showRateDialog() {
            RateDialog dialog = new RateDialog(this);
            dialog.show();
            setCurrentDialog(dialog);
            return true;
        }

        private void returnToMain() {
            // Sends the EXIT action only when a MainActivity is alive, so no MainActivity is
            // created just to receive it.
            if (ActivityTracker.getInstance().hasActivity(MainActivity.class)) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("com.dratazo.rallavel.EXIT");
                startActivity(intent);
            }
        }

        private boolean showAccountError(Intent intent) {
            // The payload here is plain text, not JSON; an empty one falls back to the default
            // account error string.
            String hint = intent.getStringExtra(KEY_DIALOG_DATA);
            if (TextUtils.isEmpty(hint)) {
                hint = getString(R.string.account_error_msg);
            }
            NormalDialog dialog = new NormalDialog(this);
            dialog.setTitle(R.string.account_error_title);
            dialog.setMessage(hint);
            dialog.setCancelable(true);
            dialog.setNeverVisibility(View.GONE);
            dialog.setOkText(R.string.ok);
            // Uses its own dismiss listener instead of this. Closing the current dialog sends an
            // existing MainActivity the EXIT action, then finishes; one replaced by setCurrentDialog
            // is ignored, as in onDismiss().
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog != DialogActivity.this.dialog) {
                        return;
                    }
                    if (ActivityTracker.getInstance().hasActivity(MainActivity.class)) {
                        Intent intent = new Intent(DialogActivity.this, MainActivity.class);
                        intent.setAction("com.dratazo.rallavel.EXIT");
                        startActivity(intent);
                    }
                    finish();
                }
            });
            dialog.show();
            setCurrentDialog(dialog);
            return true;
        }

        /**
         * Hides the second button, leaving one OK button. This dialog reports its dismissal to
         * onDismiss, which finishes the activity.
         */
        private boolean showVpnError() {
            NormalDialog dialog = new NormalDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessageRes(R.string.vpn_error_app_start);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(this);
            dialog.setNeverVisibility(View.GONE);
            dialog.setOkText(R.string.button_ok);
            dialog.show();
            setCurrentDialog(dialog);
            return true;
        }

        private boolean showUpdateDialog() {
            final NormalDialog dialog = new NormalDialog(this);
            final UpdateInfo info = UpdateChecker.getUpdateInfo();
            // With no update info, nothing is shown and the request is refused.
            if (info == null) {
                return false;
            } else {
                // An empty title or content from the update info falls back to the default string
                // resources.
                if (TextUtils.isEmpty(info.title)) {
                    dialog.setTitle(R.string.update_title);
                } else {
                    dialog.setTitle(info.title);
                }
                if (TextUtils.isEmpty(info.content)) {
                    dialog.setMessageRes(R.string.update_message);
                } else {
                    dialog.setMessage(info.content);
                }
                dialog.setCancelable(false);
                // A forced update passes setAutoDismiss(false) and labels its buttons update and
                // exit. Its second button calls returnToMain instead of logging a later choice.
                if (info.force) {
                    dialog.setNeverText(R.string.exit);
                    dialog.setAutoDismiss(false);
                    dialog.setOkText(R.string.update);
                    dialog.setNeverText(R.string.exit);
                } else {
                    dialog.setAutoDismiss(true);
                    dialog.setOkText(R.string.update_now);
                    dialog.setNeverText(R.string.rate_next_time);
                }
                dialog.setOnDismissListener(this);
                // Both variants log the choice and send the user to info.downloadUrl through
                // RateManager.
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.trackUpdateNow();
                        (new RateManager(DialogActivity.this)).openStoreUrl(info.downloadUrl);
                    }
                });
                dialog.setNeverListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (info.force) {
                            returnToMain();
                        } else {
                            EventTracker.trackUpdateLater();
                        }
                    }
                });
                // The cancel listener logs the same later choice as the optional update's second
                // button.
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.trackUpdateLater();
                    }
                });
                dialog.show();
                setCurrentDialog(dialog);
            }

            return true;
        }

        /**
         * Accepts follow-up action intents while shown: handleIntent swaps in a new NotifyMessage
         * without reopening the dialog.
         */
        private class MessageDialog extends ActionDialog {
            private NotifyMessage message;
            private TextView titleView;
            private TextView messageView;
            private TextView button;

            public MessageDialog(Context context) {
                super(context, R.style.CustomNormalDialog);
                setContentView(R.layout.dialog_normal_message);
                setCancelable(false);
                initViews();
                setOnDismissListener(DialogActivity.this);
            }

            private void initViews() {
                titleView = (TextView) findViewById(R.id.title);
                messageView = (TextView) findViewById(R.id.message);
                button = (TextView) findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 1 messages also open MessageDetailActivity with the message as JSON
                        // in "extra_message". Every tap marks the message id read and then
                        // dismisses.
                        if (message != null && message.notifyType == 1) {
                            Intent intent = new Intent(getContext(), MessageDetailActivity.class);
                            String json = JsonUtil.toJson(message);
                            intent.putExtra("extra_message", json);
                            DialogActivity.this.startActivity(intent);
                        }
                        MessageManager.getInstance().markIdRead(message.id);
                        dismiss();
                    }
                });
            }

            @Override
            public boolean handleIntent(Intent intent) {
                String json = intent.getStringExtra(KEY_DIALOG_DATA);
                Object obj = JsonUtil.fromJson(NotifyMessage.class, json);
                if (!(obj instanceof NotifyMessage)) {
                    return false;
                }
                NotifyMessage message = (NotifyMessage) obj;
                if (message != null) {
                    setMessage(message);
                    return true;
                }
                return false;
            }

            public void setMessage(NotifyMessage message) {
                this.message = message;
                titleView.setText(message.title);
                messageView.setText(message.content);
            }

            @Override
            public void onBackPressed() {
                // The dialog is not cancelable, so super.onBackPressed alone would not close it;
                // the explicit dismiss does, and onDismiss then finishes the activity.
                dismiss();
                super.onBackPressed();
            }
        }

        /**
         * onDismiss checks for this type: after a reward, the activity stays open when RateManager
         * reports a rate prompt or a store update.
         */
        public class RewardDialog extends ActionDialog {
            private NotifyMessage reward;
            private TextView coolButton;
            private TextView valueView;

            public RewardDialog(Context context) {
                super(context, R.style.CustomNormalDialog);
                setContentView(R.layout.dialog_task_reward);
                setCancelable(false);
                initViews();
                setOnDismissListener(DialogActivity.this);
            }

            private void initViews() {
                coolButton = (TextView) findViewById(R.id.cool_view);
                coolButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the reward read before dismissing. Dismissal then goes through
                        // onDismiss, which decides whether the activity stays open.
                        MessageManager.getInstance().markIdRead(reward.id);
                        dismiss();
                    }
                });

                valueView = (TextView) findViewById(R.id.value);
            }

            @Override
            public boolean handleIntent(Intent intent) {
                String json = intent.getStringExtra(KEY_DIALOG_DATA);
                Object obj = JsonUtil.fromJson(NotifyMessage.class, json);
                if (!(obj instanceof NotifyMessage)) {
                    return false;
                }
                NotifyMessage message = (NotifyMessage) obj;
                // Only type 2 messages replace the shown reward; any other type returns false.
                if (message != null && message.notifyType == 2) {
                    setReward(message);
                    return true;
                }
                return false;
            }

            public void setReward(NotifyMessage reward) {
                this.reward = reward;
                // Reads reward.extra.amount. The callers only pass rewards that have a non-null
                // extra.
                valueView.setText(String.format(getString(R.string.points_reward), reward.extra.amount));
            }

            @Override
            public void onBackPressed() {
                dismiss();
                super.onBackPressed();
            }

        }

        /**
         * Saves the do-not-remind choice on every way out: rate, later and back.
         */
        private class RateDialog extends ActionDialog {
            private TextView rateButton;
            private TextView messageView;
            private TextView nextTimeButton;
            private TextView rateRemindCheck;

            public RateDialog(Context context) {
                super(context, R.style.CustomNormalDialog);
                setContentView(R.layout.dialog_rate);
                setCancelable(false);
                initViews();
                setOnDismissListener(DialogActivity.this);
            }

            private void initViews() {
                rateButton = (TextView) findViewById(R.id.rate_button);
                // One RateManager serves both buttons. Rating marks the app rated, opens the store
                // and saves the remind choice before dismissing.
                final RateManager rateManager = new RateManager(getContext());
                rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.trackRateNow();
                        rateManager.setRated(true);
                        rateManager.openStore();
                        // Selected on the check view means do not remind, so the saved flag is its
                        // inverse. Example: selected gives setNeedRemind(false).
                        rateManager.setNeedRemind(!rateRemindCheck.isSelected());
                        dismiss();
                    }
                });
                messageView = (TextView) findViewById(R.id.message_view);
                messageView.setText(Html.fromHtml(getString(R.string.rate_message_1)));
                nextTimeButton = (TextView) findViewById(R.id.next_time_button);
                nextTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventTracker.trackRateLater();
                        rateManager.setNeedRemind(!rateRemindCheck.isSelected());
                        dismiss();
                    }
                });
                rateRemindCheck = (TextView) findViewById(R.id.rate_remind_check);
                // Starts selected when reminders are already off. Each tap flips the selection,
                // and the choice is stored only when the dialog closes.
                rateRemindCheck.setSelected(!rateManager.needRemind());
                rateRemindCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean noRemind = !v.isSelected();
                        rateRemindCheck.setSelected(noRemind);
                    }
                });
            }

            @Override
            public void onBackPressed() {
                (new RateManager(getContext())).setNeedRemind(!rateRemindCheck.isSelected());
                dismiss();
                super.onBackPressed();
            }
        }
    }


    /**
     * Base for dialogs that take follow-up action intents. The default handleIntent accepts every
     * intent without changing anything.
     */
    public static class ActionDialog extends Dialog {

        public ActionDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        public boolean handleIntent(Intent intent) {
            return true;
        }

    }

    /**
     * Value of KEY_DIALOG_ACTION that marks a follow-up intent; 0 means open a dialog.
     */
    private static final int ACTION_DIALOG_ACTION = 1;


    private static final String KEY_DIALOG_ACTION = "DialogActivity.KEY_DIALOG_ACTION";
    private static final String KEY_DIALOG_TYPE = "DialogActivity.KEY_DIALOG_TYPE";
    private static final String KEY_DIALOG_DATA = "DialogActivity.KEY_DIALOG_DATA";

    /**
     * Type codes also act as priorities through isAllowedType: a request is refused while a higher
     * code is current. Example: with the account error (1024) showing, every other type is
     * refused, and the VPN error (7) outranks update (6).
     */
    private static final int TYPE_NOTIFICATION = 1;
    private static final int TYPE_NEWBIE_TASK_POPUP = 2;
    private static final int TYPE_USAGE_ACCESS = 3;
    private static final int TYPE_RATE = 5;
    private static final int TYPE_UPDATE = 6;
    private static final int TYPE_ACCOUNT_ERROR = 1024;
    private static final int TYPE_VPN_ERROR = 7;

    /**
     * Set in DialogActivity.onCreate and cleared on finish or destroy. While null, acceptsDialog
     * accepts every request.
     */
    private DialogActivity dialogActivity;

    public void setDialogActivity(DialogActivity dialogActivity) {
        this.dialogActivity = dialogActivity;
    }

    /**
     * Mirrors the activity's own checks before starting it. A lower type is refused. An action
     * intent for the current type with a showing ActionDialog is accepted only if that dialog's
     * handleIntent returns true. Every other case is accepted.
     */
    private boolean acceptsDialog(int type, boolean action, Intent intent) {
        if (dialogActivity != null) {
            if (!dialogActivity.isAllowedType(type)) {
                return false;
            } else if (action) {
                if (type == dialogActivity.currentType && dialogActivity.dialog instanceof ActionDialog && dialogActivity.dialog.isShowing()) {
                    return ((ActionDialog) dialogActivity.dialog).handleIntent(intent);
                }
            }
        }
        return true;
    }

    /**
     * The data extra is left out when null or empty, so the handlers then read a null payload.
     * FLAG_ACTIVITY_NEW_TASK lets callers without an activity context start it.
     */
    private Intent createIntent(Context context, int type, String data, boolean action) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(KEY_DIALOG_ACTION, action ? ACTION_DIALOG_ACTION : 0);
        intent.putExtra(KEY_DIALOG_TYPE, type);
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra(KEY_DIALOG_DATA, data);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns true only when the activity was started, which callers such as showPopup use to
     * record the result.
     */
    private boolean launch(Context context, int type, String data, boolean action) {
        Intent intent = createIntent(context, type, data, action);
        if (acceptsDialog(type, action, intent)) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public void showMessage(Context context, NotifyMessage message) {
        if (message == null || context == null) {
            return;
        }
        // Rewards without extra are dropped here, before any activity starts, since
        // showRewardDialog would refuse them anyway.
        if (message.notifyType == 2 && message.extra == null) {
            return;
        }
        String json = JsonUtil.toJson(message);
        launch(context, TYPE_NOTIFICATION, json, false);
    }

    public boolean showPopup(Context context, TaskProgress progress, boolean action) {
        if (context == null || progress == null  || progress.tasks == null) {
            return false;
        }
        String json = JsonUtil.toJson(progress);
        // The newbie flag is set once the start request succeeds, before the activity has built
        // the dialog.
        if (launch(context, TYPE_NEWBIE_TASK_POPUP, json, action)) {
            AppPreferences appPreferences = new AppPreferences(context);
            appPreferences.setNewBieDialogShown(true);
            return true;
        }
        return false;
    }

    /**
     * show the usage access dialog unless it has been shown before
     *
     * @param context context
     */
    public void showUsageAccessPrompt(Context context) {
        if (context != null) {
            AppPreferences ap = new AppPreferences(context);
            // Checked here as well, so no activity is started only to refuse the request and
            // finish.
            if (!ap.isAccessDialogShow()) {
                launch(context, TYPE_USAGE_ACCESS, null, false);
            }
        }
    }

    public void showRateDialog(Context context) {
        if (context != null) {
            launch(context, TYPE_RATE, null, false);
        }
    }

    public void showUpdateDialog(Context context) {
        if (context != null) {
            launch(context, TYPE_UPDATE, null, false);
        }
    }

    public void showAccountError(Context context, String hint) {
        // Empty hints are dropped before launching, so a request from this method always carries
        // text.
        if (context == null || TextUtils.isEmpty(hint)) {
            return;
        }
        launch(context, TYPE_ACCOUNT_ERROR, hint, false);
    }

    public void showVpnError(Context context) {
        if (context != null) {
            launch(context, TYPE_VPN_ERROR, null, false);
        }
    }
}
