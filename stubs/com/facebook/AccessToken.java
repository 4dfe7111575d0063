// Stand-in for the Facebook Android SDK's AccessToken, with the shortened getters the app calls
// (see FacebookSdk): b() = the token, i() = the user id.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    /**
     * Only a token and user id here; the SDK's token also carries an application id, permissions
     * and an expiry.
     */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** The token. */
    public String b() {
        return token;
    }

    /** The user id. */
    public String i() {
        return userId;
    }
}
