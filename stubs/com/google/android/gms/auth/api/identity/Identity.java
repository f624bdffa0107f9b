/*
 * Stand-in for Google's One Tap Identity API entry point (sign-in services are not rebuilt).
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
