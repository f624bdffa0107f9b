/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (sign-in services are not rebuilt).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    public static final String EXTRA_ID_TOKEN = "googleSignInAccountIdToken";

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
