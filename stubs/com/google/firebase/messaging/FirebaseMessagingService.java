/*
 * Stand-in for Firebase Cloud Messaging's service base class, whose SDK and cloud can't be had here.
 * It is a plain Service; the push host (here, the launcher or a test) calls onMessageReceived and
 * onNewToken directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null here, so the service can't be bound; the SDK's class returns its own
        // binder.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
