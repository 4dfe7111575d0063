// Stand-in for Play services' Google sign-in API (not on Maven Central). Its sign-in intent opens
// SignInHubActivity, which answers at once with this device's local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        Object options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options instanceof GoogleSignInOptions) {
            intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, ((GoogleSignInOptions) options).serverClientId);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_ACCOUNT_ID)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(
                data.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT_ID),
                data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)));
    }
}
