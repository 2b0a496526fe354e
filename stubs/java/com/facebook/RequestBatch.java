// Stand-in for the Facebook Android SDK 3 class com.facebook.RequestBatch, written for this app's
// calls: a list of stand-in Requests answered in order, callbacks posted on the main thread.
package com.facebook;

import java.util.ArrayList;

public class RequestBatch extends ArrayList<Request> {
    private static final long serialVersionUID = 1L;

    public void executeAsync() {
        Request.executeBatchAsync(toArray(new Request[0]));
    }
}
