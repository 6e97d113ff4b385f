// Stand-in for Firebase Cloud Messaging: the base service for push messages. It is a plain
// android.app.Service (no binding, nothing done on start); nothing arrives from any server, so
// onMessageReceived is only called by whoever hands it a RemoteMessage (e.g. a test).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /** Called with each data message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
