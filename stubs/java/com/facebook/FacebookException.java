// Stand-in for the Facebook SDK 4.x (com.facebook), plain: an error of the sign-in service.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
