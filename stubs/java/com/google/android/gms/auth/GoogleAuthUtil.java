// Stand-in for play-services-auth (com.google.android.gms.auth), plain: no sign-in service is reached.
// getToken answers a token made on the device for the account ("stub-token-" + account); the stand-in
// Gmail server takes it. clearToken has nothing to forget, as the token is the same each time.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new GoogleAuthException("BadUsername");
        }
        return "stub-token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
