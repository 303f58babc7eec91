// Stand-in for Firebase's FirebaseApp, which needs Google Play services. The app's default
// FirebaseApp exists once initializeApp(Context) finds the Firebase settings among the app's
// string resources (google_app_id, gcm_defaultSenderId); without them it gives null.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
  // One default app per running application.
  private static volatile FirebaseApp instance;

  private final Context context;
  private final String senderId;

  private FirebaseApp(Context context, String senderId) {
    this.context = context;
    this.senderId = senderId;
  }

  public static List<FirebaseApp> getApps(Context context) {
    FirebaseApp app = instance;
    return app != null && app.context == context.getApplicationContext()
        ? Collections.singletonList(app) : Collections.emptyList();
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    List<FirebaseApp> apps = getApps(context);
    if (!apps.isEmpty()) return apps.get(0);
    String appId = setting(context, "google_app_id");
    if (appId == null) return null;
    instance = new FirebaseApp(context.getApplicationContext(), setting(context, "gcm_defaultSenderId"));
    return instance;
  }

  public static FirebaseApp getInstance() {
    FirebaseApp app = instance;
    if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    return app;
  }

  public Context getApplicationContext() {
    return context;
  }

  public String getSenderId() {
    return senderId;
  }

  private static String setting(Context context, String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    if (id == 0) return null;
    String value = context.getString(id);
    return value.isEmpty() ? null : value;
  }
}
