// Stand-in for Play services' sign-in screen (not on Maven Central). It signs in at once with a
// local account: an id kept for this install and a fresh id token when the caller asked for one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class SignInHubActivity extends Activity {
    static final String EXTRA_SERVER_CLIENT_ID = "gms.signin.serverClientId";
    static final String EXTRA_ACCOUNT_ID = "gms.signin.accountId";
    static final String EXTRA_ID_TOKEN = "gms.signin.idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("gms_sign_in_stand_in", MODE_PRIVATE);
        String accountId = prefs.getString("account_id", null);
        if (accountId == null) {
            accountId = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString("account_id", accountId).apply();
        }
        Intent result = new Intent().putExtra(EXTRA_ACCOUNT_ID, accountId);
        if (getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
            result.putExtra(EXTRA_ID_TOKEN, UUID.randomUUID().toString());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
