/*
 * Stand-in for Google's One Tap SignInCredential (sign-in services are not rebuilt).
 */
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    public static final String EXTRA_ID_TOKEN = "googleIdToken";

    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
