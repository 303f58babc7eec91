/*
 * Each test builds a fresh Page, drives NoposPush through bridge calls and checks the answers
 * against Robolectric's NotificationManager, the activity's permission requests and
 * FirebaseMessaging's current token. Incoming FCM traffic is simulated by deliver, which starts
 * NoposMessagingService with an intent whose string extras form the message, then drains the page
 * so any event it sends reaches Page's record. One test shadows FirebaseApp so that Firebase looks
 * unset; another clears the active network so that the token fetch fails. Foreground and
 * background delivery are told apart by pausing the activity controller.
 */
package co.melrotra.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import co.melrotra.store.Page;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// NoposPush's jobs, run as the page runs them through MainActivity's bridge, with FCM's messages
// and tokens delivered to NoposMessagingService as intents.
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * JUnit makes a new instance per test, so these fields refer to that test's Robolectric
   * application and its NotificationManager.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  private static void deliver(Page page, String action, String... extras) {
    Intent intent = new Intent(action);
    // The extras are key/value pairs. deliver(page, action, "title", "Sale", "body", "First") puts
    // title=Sale and body=First. An odd count reads past the end and throws.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    // The service runs its start command with flags 0 and start id 1. Draining afterwards lets the
    // work it hands to the bridge reach the WebView before the test reads events.
    Robolectric.buildService(NoposMessagingService.class, intent).create().startCommand(0, 1);
    page.drain();
  }

  /**
   * A failed call fails the test with the whole answer as its message. Otherwise the data object
   * is returned.
   */
  private static JSONObject data(JSONObject answer) {
    assertTrue(answer.toString(), answer.optBoolean("success"));
    return answer.optJSONObject("data");
  }

  @Test
  public void statusReportsDisplayStoredTokenAndApp() {
    Page page = new Page(null);
    // Before any register no token is stored, so token is the empty string.
    JSONObject status = data(page.call("NoposPush", "status", "{}"));
    assertTrue(status.optBoolean("configured"));
    assertEquals("granted", status.optString("display"));
    assertEquals("", status.optString("token"));
    assertEquals("co.melrotra.store", status.optString("app"));

    // With the system switch off, an unasked permission on Android 13+ is "prompt".
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("prompt", data(page.call("NoposPush", "status", "{}")).optString("display"));
  }

  @Test
  public void registerCreatesChannelsAndStoresTheToken() {
    Page page = new Page(null);
    JSONObject result = data(page.call("NoposPush", "register", "{\"ask\":false,\"channels\":["
        + "{\"id\":\"news\",\"name\":\"News\",\"importance\":\"low\",\"description\":\"Daily news\"},"
        + "{\"id\":\"orders\",\"name\":\"Orders\"}]}"));
    // With "ask":false, register must not request the notification permission.
    assertNull(shadowOf(page.controller.get()).getLastRequestedPermission());
    // The test expects "low" to end at IMPORTANCE_DEFAULT, and a channel without an importance,
    // "orders", to get IMPORTANCE_HIGH.
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("news").getImportance());
    assertEquals("News", notifications.getNotificationChannel("news").getName());
    assertEquals("Daily news", notifications.getNotificationChannel("news").getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("orders").getImportance());

    assertTrue(result.optBoolean("configured"));
    assertEquals("android", result.optString("platform"));
    assertEquals("co.melrotra.store", result.optString("app"));
    String token = result.optString("token");
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
    assertEquals(token, data(page.call("NoposPush", "status", "{}")).optString("token"));
  }

  @Test
  public void registerAsksForThePermissionAndReportsADenial() {
    // Notifications are switched off before the activity starts, so register finds no display
    // permission and asks for it.
    shadowOf(notifications).setNotificationsEnabled(false);
    Page page = new Page(null);
    // The call is posted rather than awaited because its answer comes only after the permission
    // result. drain runs the plugin until the request is made.
    String id = page.post("NoposPush", "register", "{}");
    page.drain();
    ShadowActivity.PermissionsRequest asked = shadowOf(page.controller.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

    // Feeding the denial into the activity's result callback lets the pending register finish, and
    // answer then finds its reply.
    page.controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    JSONObject result = data(page.answer(id));
    assertEquals("denied", result.optString("display"));
    // A denial still yields a token, since display permission and the FCM token are separate.
    assertFalse(result.optString("token").isEmpty());
    assertEquals("denied", data(page.call("NoposPush", "status", "{}")).optString("display"));
  }

  @Implements(FirebaseApp.class)
  public static class ShadowUnconfiguredFirebase {
    @Implementation
    protected static List<FirebaseApp> getApps(Context context) {
      return Collections.emptyList();
    }

    @Implementation
    protected static FirebaseApp initializeApp(Context context) {
      return null;
    }
  }

  @Test
  @Config(shadows = ShadowUnconfiguredFirebase.class, instrumentedPackages = "com.google.firebase")
  public void unconfiguredFirebaseResolvesConfiguredFalse() {
    Page page = new Page(null);
    JSONObject result = data(page.call("NoposPush", "register", "{\"ask\":false}"));
    assertFalse(result.optBoolean("configured"));
    // When FCM is unset, the token key is left out altogether rather than sent empty.
    assertFalse(result.has("token"));
    assertFalse(data(page.call("NoposPush", "status", "{}")).optBoolean("configured"));
  }

  @Test
  public void aFailedTokenFetchRejects() {
    // With no active network, the token fetch fails with SERVICE_NOT_AVAILABLE, which the
    // rejection's message carries.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    Page page = new Page(null);
    JSONObject result = page.call("NoposPush", "register", "{\"ask\":false}");
    assertFalse(result.optBoolean("success"));
    assertEquals("Could not get a push token: SERVICE_NOT_AVAILABLE",
        result.optJSONObject("error").optString("message"));
  }

  @Test
  public void unregisterDropsTheStoredAndTheFcmToken() {
    Page page = new Page(null);
    String token = data(page.call("NoposPush", "register", "{\"ask\":false}")).optString("token");
    assertTrue(page.call("NoposPush", "unregister", "{}").optBoolean("success"));
    assertEquals("", data(page.call("NoposPush", "status", "{}")).optString("token"));
    // After unregister, FCM hands out a different token, which shows the old one was dropped on
    // that side too.
    assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
  }

  @Test
  public void aForegroundPushReachesThePageAndNeedsATitle() throws Exception {
    Page page = new Page(null);
    // listen returns the listener's callback id, and events later arrive under that id.
    String received = page.listen("NoposPush", "received");
    // This message has a body but no title, so it must raise no event. The next one expects
    // notification.title as the title, the plain "body" rather than notification.body, and channel
    // "alerts" when none is sent.
    deliver(page, FirebaseMessagingService.ACTION_MESSAGE, "body", "Tea is ready");
    deliver(page, FirebaseMessagingService.ACTION_MESSAGE, "notification.title", "Order 7", "notification.body", "Sent",
        "body", "Shipped", "url", "https://shop.example/7");
    List<JSONObject> events = page.events(received);
    assertEquals(1, events.size());
    assertEquals(new JSONObject("{\"title\":\"Order 7\",\"body\":\"Shipped\",\"url\":\"https://shop.example/7\","
        + "\"channel\":\"alerts\"}").toString(), events.get(0).toString());
    // While the activity is in the foreground, a push goes only to the page and posts no system
    // notification.
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void aBackgroundPushIsANotificationThatReopensTheApp() {
    Page page = new Page(null);
    String received = page.listen("NoposPush", "received");
    // Pausing the activity puts the app in the background, so the following messages become
    // notifications instead of events.
    page.controller.pause();
    deliver(page, FirebaseMessagingService.ACTION_MESSAGE, "title", "Sale", "body", "First", "tag", "sale",
        "channel", "offers", "url", "https://shop.example/a");
    deliver(page, FirebaseMessagingService.ACTION_MESSAGE, "title", "Sale", "body", "Second", "tag", "sale",
        "channel", "offers", "url", "https://shop.example/b");
    // Three messages give two notifications: both "sale" messages share a tag, so the second
    // replaces the first, and "Hello" adds another.
    deliver(page, FirebaseMessagingService.ACTION_MESSAGE, "title", "Hello");

    assertTrue(page.events(received).isEmpty());
    assertEquals(2, shadowOf(notifications).size());
    // A tagged notification is looked up by the tag's hashCode as its id.
    Notification sale = shadowOf(notifications).getNotification("sale".hashCode());
    assertEquals("offers", sale.getChannelId());
    assertEquals("Second", sale.extras.getString(Notification.EXTRA_TEXT));
    // Channel "offers" did not exist before this message, and the test expects it to be created
    // with IMPORTANCE_HIGH.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("offers").getImportance());
    // The tap intent opens MainActivity and carries the url of the latest "sale" message, not the
    // first.
    Intent tap = shadowOf(sale.contentIntent).getSavedIntent();
    assertEquals("co.melrotra.store.MainActivity", tap.getComponent().getClassName());
    assertEquals("https://shop.example/b", tap.getStringExtra(NoposPushPlugin.EXTRA_URL));
  }

  @Test
  public void aTapOpensTheUrlOnColdStartAndOnTheRunningApp() {
    // A launch intent carrying the url stands for a tap that starts the app cold.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        .putExtra(NoposPushPlugin.EXTRA_URL, "https://shop.example/cold");
    Page page = new Page(launch);
    // Kept until the page listens.
    String opened = page.listen("NoposPush", "opened");
    assertEquals("https://shop.example/cold", page.events(opened).get(0).optString("url"));

    Intent tap = new Intent(launch).putExtra(NoposPushPlugin.EXTRA_URL, "https://shop.example/warm");
    // The same tap is delivered twice to the running activity; the second delivery is drained by
    // events() below. The test expects only two opened events in all, the cold one and one warm.
    page.controller.newIntent(tap);
    page.drain();
    page.controller.newIntent(tap);
    List<JSONObject> events = page.events(opened);
    assertEquals(2, events.size());
    assertEquals("https://shop.example/warm", events.get(1).optString("url"));
  }

  @Test
  public void aNewTokenIsStoredAndSentToThePage() {
    Page page = new Page(null);
    String tokens = page.listen("NoposPush", "token");
    // ACTION_NEW_TOKEN with a "token" extra stands for FCM rotating the token.
    deliver(page, FirebaseMessagingService.ACTION_NEW_TOKEN, "token", "fresh-token");
    assertEquals("fresh-token", page.events(tokens).get(0).optString("token"));
    assertEquals("fresh-token", data(page.call("NoposPush", "status", "{}")).optString("token"));
  }
}
