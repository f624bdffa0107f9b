/*
 * Stand-in for Google Play services' ApiException (sign-in services are not rebuilt).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
