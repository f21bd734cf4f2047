// Stand-in for the Facebook SDK 4.x (com.facebook), plain: what a login ends with.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
