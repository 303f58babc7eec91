// Stand-in for Firebase Cloud Messaging's message: built from the delivered intent's extras.
// "notification.title" and "notification.body" make the notification payload; every other string
// extra is a data field.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();
  private final Notification notification;

  public RemoteMessage(Bundle extras) {
    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      if (value instanceof String && !key.startsWith("notification.")) data.put(key, (String) value);
    }
    String title = extras.getString("notification.title");
    String body = extras.getString("notification.body");
    notification = title != null || body != null ? new Notification(title, body) : null;
  }

  public Map<String, String> getData() {
    return data;
  }

  public Notification getNotification() {
    return notification;
  }

  public static class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
