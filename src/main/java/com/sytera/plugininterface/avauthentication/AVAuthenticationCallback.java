/*
 * Receives the Google ID token; the manager passes an empty string on failure.
 */
package com.sytera.plugininterface.avauthentication;

public interface AVAuthenticationCallback
{
    void OnAuthenticationComplete(String authToken);
}
