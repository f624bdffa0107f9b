/*
 * Stand-in for Google's One Tap SignInClient (sign-in services are not rebuilt). beginSignIn fails
 * for a request that names no server client id; otherwise its result's pending intent leads to the
 * sign-in screen, ACTION_SIGN_IN, which the host answers with a result intent that carries the ID
 * token the user's account was given (SignInCredential.EXTRA_ID_TOKEN).
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class SignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        String clientId = request.idTokenOptions.serverClientId;
        if (clientId == null || clientId.isEmpty()) {
            return Task.forFailure(new ApiException("10: no server client id"));
        }
        Intent signIn = new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, clientId);
        return Task.forResult(new BeginSignInResult(PendingIntent.getActivity(activity, 0, signIn, PendingIntent.FLAG_IMMUTABLE)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String token = data == null ? null : data.getStringExtra(SignInCredential.EXTRA_ID_TOKEN);
        if (token == null) {
            throw new ApiException("16: no credential in the result");
        }
        return new SignInCredential(token);
    }
}
