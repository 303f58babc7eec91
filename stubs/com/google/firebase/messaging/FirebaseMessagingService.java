// Stand-in for Firebase Cloud Messaging's service. What FCM delivers reaches it as an intent:
// MESSAGING_EVENT carries a message's fields as string extras (see RemoteMessage) and goes to
// onMessageReceived; NEW_TOKEN carries a "token" extra and goes to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String token) {
  }
}
