// Stand-in for the Facebook Android SDK 3 class com.facebook.widget.WebDialog, written for this
// app's calls. No web page is shown: the requests dialog completes when shown, on the main thread,
// with a Bundle holding a new "request" id and the "to" it was given (an error when the session is
// not open).
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog {
    private static final AtomicLong REQUEST_IDS = new AtomicLong(100000000000000L);

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (session == null || !session.isOpened()) {
                    listener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(REQUEST_IDS.incrementAndGet()));
                values.putString("to", parameters.getString("to"));
                listener.onComplete(values, null);
            }
        });
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }
}
