// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookRequestError, written for this
// app's calls: the error a stand-in Request answers with (session not open, unknown graph path).
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorMessage: " + errorMessage + "}";
    }
}
