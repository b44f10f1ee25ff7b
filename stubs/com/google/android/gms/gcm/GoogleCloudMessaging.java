// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm.GoogleCloudMessaging):
// nothing reaches the network; register() answers with no registration id (null) unless a test sets one.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private static volatile String registrationId = null;

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return registrationId;
    }

    /** The intent's "message_type" extra; a data message when it has none. */
    public String getMessageType(Intent intent) {
        final String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** Test hook: the registration id register() answers with. */
    public static void setTestRegistrationId(String id) {
        registrationId = id;
    }
}
