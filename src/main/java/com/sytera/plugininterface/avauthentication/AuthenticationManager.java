/*
 * Runs Google sign-in for the host activity and delivers the resulting ID token through
 * AVAuthenticationCallback. AuthenticateWithGoogle asks the One Tap client for a pending intent
 * and launches it. The host activity must forward onActivityResult to HandleActivityResult, which
 * reads the credential from the result. When One Tap fails at either step,
 * TryAlternateGoogleSignIn reads a GoogleSignInAccount from an intent instead. The static Instance
 * points at the most recently constructed manager, which is how the activity subclass finds it.
 */
package com.sytera.plugininterface.avauthentication;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

public class AuthenticationManager
{
    /**
     * Request code that tags the One Tap launch so HandleActivityResult can recognise its result.
     */
    private final static int GoogleOneTapSignIn = 90210;
    /**
     * Request code that HandleActivityResult routes straight to the account-intent path, skipping
     * One Tap parsing.
     */
    private final static int GoogleAltSignIn = 91020;
    private final SignInClient oneTapClient;
    private final Activity activity;
    private final AVAuthenticationCallback callbacks;
    
    public AuthenticationManager(Activity activity, AVAuthenticationCallback callbacks)
    {
        this.activity = activity;
        this.callbacks = callbacks;
        oneTapClient = Identity.getSignInClient(activity);
        // Each construction overwrites Instance, so results then go to the newest manager and its
        // callback.
        Instance = this;

        Log.i("Unity/AVAuthentication", "AuthenticationManagerCreated");
    }

    public void AuthenticateWithGoogle(String serverClientId)
    {
        Log.i("Unity/AVAuthentication", "AuthenticateWithGoogle. Start!");
        // The ID token is issued for the server client ID. Turning off authorized-account
        // filtering lets any account on the device be offered, and auto-select allows sign-in
        // without a picker when one account qualifies.
        BeginSignInRequest signInRequest = BeginSignInRequest.builder().setAutoSelectEnabled(true).setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder().setSupported(true).setServerClientId(serverClientId).setFilterByAuthorizedAccounts(false).build()).build();
        Log.i("Unity/AVAuthentication", "AuthenticateWithGoogle. Created request");

        oneTapClient.beginSignIn(signInRequest).addOnSuccessListener(activity, result ->
        {
            try
            {
                // Launching under GoogleOneTapSignIn makes the result return through the
                // activity's onActivityResult. If the launch throws, it is only logged and no
                // callback fires.
                activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), GoogleOneTapSignIn, null, 0,0,0);
            }
            catch (Exception e)
            {
                Log.e("Unity/AVAuthentication", "AuthenticateWithGoogle. StartActivityFailure Exception! Message: " + e.getMessage());
            }
        }).addOnFailureListener(activity, e ->
        {
            Log.e("Unity/AVAuthentication", "AuthenticateWithGoogle. Failure Exception! Message: " + e.getMessage());

            // A failed request has no result intent, so the activity's own launch intent is given
            // to the fallback path.
            Intent intent = activity.getIntent();
            TryAlternateGoogleSignIn(intent);
        });
    }

    /**
     * Hands the account's ID token to the callback. An ApiException while resolving the account
     * ends in a callback with an empty string.
     */
    private void TryAlternateGoogleSignIn(Intent intent)
    {
        Log.i("Unity/AVAuthentication", "TryAlternateGoogleSignIn. GetSignedInAccountFromIntent...");
        try
        {
            // getResult(ApiException.class) rethrows a failed task's ApiException, which sends it
            // to the catch below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException.class);
            Log.i("Unity/AVAuthentication", "TryAlternateGoogleSignIn. GettingIdToken...");
            String token = account.getIdToken();
            callbacks.OnAuthenticationComplete(token);
        }
        catch (ApiException e)
        {
            Log.e("Unity/AVAuthentication", "TryAlternateGoogleSignIn. Failure Exception! Message: " + e.getMessage());
            callbacks.OnAuthenticationComplete("");
        }
    }

    /**
     * Dispatches on request code alone; results carrying any other code produce no callback, and
     * resultCode is never examined.
     */
    public void HandleActivityResult(int requestCode, Intent data)
    {
        Log.i("Unity/AVAuthentication", "HandleActivityResult");
        if (requestCode == GoogleOneTapSignIn)
        {
            try
            {
                Log.i("Unity/AVAuthentication", "AuthenticateWithGoogle. GetCredentialFromIntent...");
                SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);

                Log.i("Unity/AVAuthentication", "AuthenticateWithGoogle. GetGoogleIdToken...");
                String idToken = credential.getGoogleIdToken();
                Log.i("Unity/AVAuthentication", "AuthenticateWithGoogle. Success!");
                callbacks.OnAuthenticationComplete(idToken);
            }
            catch (ApiException e)
            {
                Log.e("Unity/AVAuthentication", "AuthenticateWithGoogle. Catch Exception! Message: " + e.getMessage());

                // When the One Tap credential cannot be read, the account path is tried on the
                // same result intent.
                TryAlternateGoogleSignIn(data);
            }
        }
        else if (requestCode == GoogleAltSignIn)
        {
            TryAlternateGoogleSignIn(data);
        }
    }

    public static AuthenticationManager Instance;
}
