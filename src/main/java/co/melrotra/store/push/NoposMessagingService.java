package co.melrotra.store.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

// FCM entry point. In the foreground a message is emitted to the page as an
// event; otherwise a notification is shown, and tapping it goes through
// NoposPushPlugin.opened() with the message's URL.
public class NoposMessagingService extends FirebaseMessagingService {

  // True only while the app is in the foreground.
  static volatile boolean foreground;

  /**
   * Stored under "token" in PREFS; status() reads it back and reports "" when nothing is stored.
   * apply() writes asynchronously.
   */
  static void saveToken(Context ctx, String token) {
    ctx.getSharedPreferences(NoposPushPlugin.PREFS, Context.MODE_PRIVATE)
      .edit().putString("token", token).apply();
  }

  /**
   * Builds and posts a notification whose tap reopens the app carrying url. Callers pass a
   * non-null body.
   */
  static void showNotification(
    Context ctx, String title, String body, String url, String tag, String channelId
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // An existing channel is left untouched, so any channel made by register() keeps its own
      // name and importance over these defaults.
      if (nm.getNotificationChannel(channelId) == null) {
        nm.createNotificationChannel(NotificationChannelFactory.createChannel(
          channelId, "Notifications", NotificationManager.IMPORTANCE_HIGH
        ));
      }
    }

    // The URL rides on the launch intent and comes back on tap.
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // Tagged messages replace each other; untagged ones get their own id.
    int id = tag != null ? tag.hashCode() : (int) (System.currentTimeMillis() & 0x7fffffffL);
    // The notification id doubles as the PendingIntent request code, so each untagged notification
    // keeps its own URL. A repeated tag reuses the intent, and FLAG_UPDATE_CURRENT swaps in the
    // newest URL.
    PendingIntent contentIntent = null;
    // With no launch activity there is no tap action, but the notification is still shown.
    if (launch != null) {
      // NEW_TASK is required when starting from a non-activity context. SINGLE_TOP sends a tap on
      // a running app to onNewIntent instead of a second activity.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (url != null) launch.putExtra(NoposPushPlugin.EXTRA_URL, url);
      contentIntent = PendingIntent.getActivity(
        ctx, id, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
      .setSmallIcon(ctx.getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setAutoCancel(true);
    if (contentIntent != null) builder.setContentIntent(contentIntent);

    try {
      NotificationManagerCompat.from(ctx).notify(id, builder.build());
    } catch (SecurityException error) {
      // Notification permission is missing; nothing to show.
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Data fields take precedence; the notification payload only fills a missing title or body.
    Map<String, String> data = message.getData();
    String title = data.get("title");
    if (title == null && message.getNotification() != null) title = message.getNotification().getTitle();
    String body = data.get("body");
    if (body == null && message.getNotification() != null) body = message.getNotification().getBody();
    // Nothing to show without a title.
    if (title == null) return;

    String url = data.get("url");
    String tag = data.get("tag");
    // "alerts" matches the default channel id in register().
    String channel = data.get("channel") != null ? data.get("channel") : "alerts";

    // In the foreground the page gets the message instead of a notification.
    if (foreground) {
      JSObject event = new JSObject();
      event.put("title", title);
      // The page always gets a string body, never null; url and tag are left out when absent.
      event.put("body", body != null ? body : "");
      if (url != null) event.put("url", url);
      if (tag != null) event.put("tag", tag);
      event.put("channel", channel);
      NoposPushPlugin.emit("received", event);
      return;
    }

    showNotification(this, title, body != null ? body : "", url, tag, channel);
  }

  @Override
  public void onNewToken(String token) {
    // Saved before emitting, so status() has the token even when no page is listening and emit
    // drops the event.
    saveToken(this, token);
    JSObject event = new JSObject();
    event.put("token", token);
    NoposPushPlugin.emit("token", event);
  }
}
