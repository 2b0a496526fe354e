// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging,
// written for this app's calls. No network: register answers a registration id made from the
// sender ids and the package name; getMessageType reads the intent's "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    /** Answers "stand-in:SENDERS:PACKAGE"; no sender id is an IOException, as a failed register is. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            senders.append(senders.length() == 0 ? "" : ",").append(senderId.trim());
        }
        return "stand-in:" + senders + ":" + context.getPackageName();
    }

    /** The intent's "message_type" extra; a message without one is a plain message ("gcm"). */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
