// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The served firebase-messaging AAR drags
// in about fifteen more Firebase/transport AARs and needs a configured FirebaseApp, so this plain Service
// takes its place: a "com.google.firebase.MESSAGING_EVENT" intent started on it is delivered to
// onMessageReceived as a RemoteMessage of the intent's extras, as FCM delivers a push.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
