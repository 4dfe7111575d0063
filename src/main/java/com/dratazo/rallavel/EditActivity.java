/*
 * Edits one user profile field chosen by the "extra_edit_type" index, which selects a row of
 * fieldConfigs and the matching server key in fieldKeys. handleIntent sets the title, tips, hint,
 * input type and length from that row. The click handler validates the input by the row's type and
 * rejects an invitation code that is not a number or that matches the user's own id. It then
 * submits the value through UserManager. A progress dialog shows while the request runs. On
 * success the activity returns RESULT_OK and finishes, and on failure it stays open with an error
 * toast.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.dratazo.api.ResponseUtils;
import com.rallavel.control.UserManager;
import com.rallavel.view.ProfileEditView;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.EmailValidator;
import com.dratazo.common.util.Logger;

/**
 * 编辑用户信息
 *
 */
public class EditActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * Each row is {title, tips, hint, input kind, error message}, and 0 in a string slot means no
     * text. The kind is 0 for plain text, 1 for a number and 2 for an email-style account. Rows
     * are indexed by edit type and line up with fieldKeys.
     */
    private static final int[][] fieldConfigs = new int[][] {
        {R.string.modify_name_title, 0, R.string.nick_name_hint, 0, R.string.error_content_empty},
        {R.string.invitation_code, 0, R.string.invitation_edit_hint, 1, R.string.error_invalid_code},
        {R.string.email, R.string.email_tips, R.string.email_edit_hint, 2, R.string.error_email_invalid_message},
        {R.string.facebook, R.string.facebook_tips, R.string.facebook_edit_hint, 2, R.string.error_email_invalid_message},
        {R.string.amazon, R.string.amazon_tips, R.string.amazon_edit_hint, 2, R.string.error_email_invalid_message},
        {R.string.google_play, R.string.googleplay_tips, R.string.googleplay_edit_hint, 2, R.string.error_email_invalid_message},
        {R.string.paypal, R.string.paypal_tips, R.string.paypal_hint, 2, R.string.error_email_invalid_message},
    };

    /**
     * Server field names in the same order as the fieldConfigs rows, so edit type 1 submits under
     * "inviter_id".
     */
    private static final String[] fieldKeys = new String[] {
        "nickname", "inviter_id", "email", "facebook_id",
        "amazon_id", "google_id", "paypal_id"
    };

    private ProfileEditView editView;
    private ProgressDialog progressDialog;

    /**
     * Index into both arrays. It is -1 when the intent carries no type, which handleIntent
     * rejects.
     */
    private int editType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editView = new ProfileEditView(this);
        
        rightText.setText(null);
        addContent(editView);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        editType = intent.getIntExtra("extra_edit_type", -1);
        // An out-of-range type finishes the activity, so later code can index the arrays directly.
        if (editType < 0 || editType >= fieldConfigs.length) {
            finish();
            return;
        }

        int title = fieldConfigs[editType][0];
        int infoText = fieldConfigs[editType][1];
        int hintText = fieldConfigs[editType][2];
        String editValue = intent.getStringExtra("extra_edit_value");

        // A 0 entry becomes null text. Rows 0 and 1 have no tips, so their editor gets null info
        // text.
        titleView.setText(title == 0 ? null : getString(title));

        editView.setupEditor((infoText == 0 ? null : getString(infoText)), editValue,
            (hintText == 0 ? null : getString(hintText)), this);
        int type = fieldConfigs[editType][3];
        // Input type and maximum length by kind: 40 characters for names, 20 for numbers and 64
        // for email-style values.
        if (type == 0) { // normal
            editView.configureInput(InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 40);
        } else if (type == 1) { // number
            editView.configureInput(InputType.TYPE_CLASS_NUMBER, 20);
        } else { // email
            editView.configureInput(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 64);
        }
    }

    public void onClick(View v) {
        // Ignores clicks when editType does not hold a valid index.
        if (editType < 0 || editType >= fieldKeys.length) {
            return;
        }

        String key = fieldKeys[editType];
        String value = editView.getEditString();

        // 验证字段
        if (!validateInput(fieldConfigs[editType][3], value)) {
            // A failed check shows the row's own error message, such as error_invalid_code for the
            // invitation code row.
            Toast.makeText(this, fieldConfigs[editType][4], Toast.LENGTH_SHORT).show();
            return;
        }

        // 提交更新
        if (editType == 1) {
            // Only edit type 1, the invitation code, gets the numeric and self-code checks before
            // it is submitted.
            updateInviteCode(key, value);
        } else {
            updateField(key, value);
        }
    }

    private boolean validateInput(int type, String value) {
        boolean valid = true;
        if (type == 1) { // 邀请码
            valid = EmailValidator.isValidCode(value);
        } else if (type == 2) { // 邮箱
            valid = EmailValidator.isValidEmail(value);
        } else { // 正常信息
            valid = EmailValidator.isValidText(value);
        }
        return valid;
    }

    private void updateInviteCode(String key, String value) {
        long id = 0;
        try {
            // A value that does not parse as a long, including one too large for it, is logged and
            // treated as 0, which is rejected below.
            id = Long.valueOf(value);
        } catch (Exception e) {
            Logger.logException("EditActivity", "updateInvitationCode", e);
            id = 0;
        }

        if (id == 0) {
            Toast.makeText(this, R.string.error_invalid_code, Toast.LENGTH_SHORT).show();
            return;
        }

        long uid = UserManager.getInstance().getUserInfo(this).id;
        // Entering one's own user id as the inviter is refused.
        if (uid == id) {
            Toast.makeText(this, R.string.error_invalid_code_no_self, Toast.LENGTH_SHORT).show();
            return;
        }

        updateField(key, value);
    }

    private void updateField(String key, String value) {
        // An empty value is refused before any request is sent.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(this, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // 同步个人信息
        UserManager.getInstance().submitUserField(
                getApplicationContext(),
                key,
                value, new UserManager.RequestCallback() {

                public void onStart() {
                    showProgress();
                }

                public void onComplete(HttpResponse result) {
                    String errorMessage = null;
                    boolean success = ResponseUtils.isSuccess(result);

                    // Only a 400 response's server message is shown to the user. Other failures
                    // fall back to the generic update-failed text.
                    if (!success && ResponseUtils.getCode(result) == 400) {
                        errorMessage = ResponseUtils.getMessage(result);
                    }

                    onUpdateResult(success, errorMessage);
                }
        });
    }

    private void onUpdateResult(boolean success, String errorMessage) {
        hideProgress();

        if (success) {
            Toast.makeText(this, R.string.msg_update_success, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            if (TextUtils.isEmpty(errorMessage)) {
                Toast.makeText(this, R.string.error_update_fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showProgress() {
        // Skipped while the activity is finishing, so no dialog opens on a closing window.
        if (isFinishing()) return;

        // One dialog is created on first use and reused for later submissions.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        // Does nothing if no request has shown the dialog yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
