// Stand-in for play-services-auth (com.google.android.gms.auth), plain: a sign-in failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
