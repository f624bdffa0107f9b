/*
 * Stand-in for Google Sign-In's account lookup (sign-in services are not rebuilt): the account is
 * the one whose ID token the intent carries (GoogleSignInAccount.EXTRA_ID_TOKEN).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN);
        if (token == null) {
            return Task.forFailure(new ApiException("12501: no signed-in account in the intent"));
        }
        return Task.forResult(new GoogleSignInAccount(token));
    }
}
