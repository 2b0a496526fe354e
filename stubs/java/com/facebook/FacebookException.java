// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookException, written for this
// app's calls; no Facebook library is served here.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
