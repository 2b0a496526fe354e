// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookOperationCanceledException,
// written for this app's calls: what a stand-in login or dialog reports when it cannot go ahead.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
