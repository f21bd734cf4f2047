// Stand-in for the Facebook SDK 4.x (com.facebook), plain: nothing to set up, no service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
    }
}
