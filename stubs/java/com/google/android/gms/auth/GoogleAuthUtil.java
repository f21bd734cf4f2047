// Stand-in for play-services-auth (com.google.android.gms.auth), plain: no sign-in service is reached.
// The phone's account store (AccountManager) keeps what the user granted: getToken answers the token kept
// there for the account and scope; with none, the user has not consented yet and getToken throws
// UserRecoverableAuthException carrying the consent screen's intent (action CONSENT, extras authAccount
// and scope); the phone's Google screen stores a token on consent and answers with authAccount. The
// stand-in Gmail server takes any token. clearToken keeps the consent, so the next getToken answers again.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** The consent screen's action (stand-in). */
    public static final String CONSENT = "com.google.android.gms.auth.CONSENT";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new GoogleAuthException("BadUsername");
        }
        Account account = new Account(accountName, "com.google");
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            Intent consent = new Intent(CONSENT).putExtra("authAccount", accountName).putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
