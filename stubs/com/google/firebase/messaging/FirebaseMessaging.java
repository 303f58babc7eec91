// Stand-in for Firebase Cloud Messaging's token side, which needs Google Play services and
// Google's servers. getToken() issues this install's token once, when the device is online, and
// keeps it until deleteToken().
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

/**
 * Builds the messaging token locally from the sender ID and a random UUID, and keeps it in private
 * preferences until deleteToken(), unlike Firebase, where FCM's servers issue the token.
 */
public class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance());
  }

  public Task<String> getToken() {
    SharedPreferences prefs = prefs();
    String token = prefs.getString("token", null);
    if (token != null) return Tasks.forResult(token);
    ConnectivityManager connectivity = app.getApplicationContext().getSystemService(ConnectivityManager.class);
    NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
    if (network == null || !network.isConnected()) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    token = app.getSenderId() + ":" + UUID.randomUUID();
    prefs.edit().putString("token", token).apply();
    return Tasks.forResult(token);
  }

  public Task<Void> deleteToken() {
    prefs().edit().remove("token").apply();
    return Tasks.forResult(null);
  }

  private SharedPreferences prefs() {
    return app.getApplicationContext().getSharedPreferences("firebase.messaging", Context.MODE_PRIVATE);
  }
}
