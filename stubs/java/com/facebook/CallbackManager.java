// Stand-in for the Facebook SDK 4.x (com.facebook), plain: holds the login callback registered on it. The
// login stand-in finishes at once, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Used by LoginManager.registerCallback: a new callback replaces the earlier one. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** Used by LoginManager when a login finishes. */
    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
