// Stand-in for the Facebook SDK 4.x (com.facebook.login), plain: no login screen and no service. A login
// succeeds at once: a new current token holds the asked permissions merged with those already granted,
// and the callback registered on the CallbackManager gets onSuccess, posted on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity is ignored here; the real method opens the login screen from it and
        // delivers the answer only after CallbackManager.onActivityResult.
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        // Only the token is cleared here; the real logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<String>(permissions);
        AccessToken old = AccessToken.getCurrentAccessToken();
        if (old != null && !old.isExpired()) {
            granted.addAll(old.getPermissions());
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        final LoginResult result = new LoginResult(token);
        final FacebookCallback<LoginResult> callback =
                callbackManager != null ? callbackManager.getLoginCallback() : null;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }
}
