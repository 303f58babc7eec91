/*
 * Wraps the NotificationChannel constructor in one static call that returns the new channel.
 */
package co.melrotra.store.push;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
  public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
