package co.melrotra.store.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;

// Device-side push for the WebView shell. This plugin only reads the FCM
// registration token and hands it to the web page; it sends nothing to a
// server itself.
@CapacitorPlugin(
  name = "NoposPush",
  permissions = {
    @Permission(
      strings = { Manifest.permission.POST_NOTIFICATIONS },
      alias = "display"
    )
  }
)
public class NoposPushPlugin extends Plugin {

  // Shared with NoposMessagingService.saveToken; both sides must use the same name.
  static final String PREFS = "nopos.push";
  static final String EXTRA_URL = "nopos_push_url";

  // Set while a plugin instance is alive; FCM callbacks arrive outside any
  // WebView lifecycle, so they can only reach the page through it.
  private static NoposPushPlugin live;

  // True when a FirebaseApp exists or can be initialized from the app's resources. initializeApp
  // returns null without options, and any exception counts as not configured.
  private boolean configured() {
    try {
      return !FirebaseApp.getApps(getContext()).isEmpty()
          || FirebaseApp.initializeApp(getContext()) != null;
    } catch (Exception error) {
      return false;
    }
  }

  static void emit(String event, JSObject data) {
    // Read once, so a concurrent destroy can't clear the field between the check and the call.
    NoposPushPlugin plugin = live;
    if (plugin != null) plugin.notifyListeners(event, data);
  }

  private void opened(Intent intent) {
    String url = intent.getStringExtra(EXTRA_URL);
    if (url == null) return;
    // Re-delivered intents (e.g. configuration change) must not fire the
    // navigation twice.
    intent.removeExtra(EXTRA_URL);
    JSObject event = new JSObject();
    event.put("url", url);
    // Retained until a listener attaches, so a URL seen in load() reaches a page that subscribes
    // later.
    notifyListeners("opened", event, true);
  }

  @Override
  public void load() {
    live = this;
    // Only a cold launch from the notification tray carries the URL on
    // the launch intent; warm taps arrive through handleOnNewIntent.
    Intent intent = getActivity() == null ? null : getActivity().getIntent();
    // The extra is removed after the first read, so later calls on the same intent do nothing.
    if (intent != null) opened(intent);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // The foreground flag follows the activity's resume and pause.
    NoposMessagingService.foreground = true;
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    NoposMessagingService.foreground = false;
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    opened(intent);
  }

  @Override
  protected void handleOnDestroy() {
    // Clears the field only if it still points here, so an older instance's destroy can't unset a
    // newer one.
    if (live == this) live = null;
    NoposMessagingService.foreground = false;
    super.handleOnDestroy();
  }

  @PluginMethod
  public void status(PluginCall call) {
    // "prompt" only on Android 13+ before the user has answered. Otherwise the system switch
    // decides between granted and denied.
    boolean system = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    String display = "denied";
    if (system) display = "granted";
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("display") == PermissionState.PROMPT) display = "prompt";

    JSObject info = new JSObject();
    info.put("configured", configured());
    info.put("display", display);
    info.put("token", getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", ""));
    info.put("app", getContext().getPackageName());
    call.resolve(info);
  }

  @PluginMethod
  public void register(PluginCall call) {
    // Declaring channels here makes them exist before any push lands.
    JSONArray channels = call.getArray("channels", new JSArray());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getContext().getSystemService(NotificationManager.class);
      for (int i = 0; i < channels.length(); i++) {
        JSONObject spec = channels.optJSONObject(i);
        if (spec == null) continue;
        // A missing importance means "high"; any other value gives default importance.
        int importance = "high".equals(spec.optString("importance", "high"))
          ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = NotificationChannelFactory.createChannel(
          spec.optString("id", "alerts"), spec.optString("name", "Notifications"), importance
        );
        channel.setDescription(spec.optString("description", ""));
        nm.createNotificationChannel(channel);
      }
    }

    // Runtime permission exists only on Android 13+. With ask=false no prompt is shown, and the
    // token is fetched anyway.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("display") != PermissionState.GRANTED) {
      // A missing permission is reported, not treated as an error.
      if (call.getBoolean("ask", true)) {
        requestPermissionForAlias("display", call, "permissionCallback");
        return;
      }
    }
    token(call);
  }

  @PermissionCallback
  private void permissionCallback(PluginCall call) {
    // Runs whatever the user chose; the resolved "display" field carries the outcome.
    token(call);
  }

  private void token(PluginCall call) {
    // Captured before the async token call, so the result reports the state from before the fetch.
    boolean system = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    // Without a FirebaseApp there is no token to ask for.
    if (!configured()) {
      JSObject info = new JSObject();
      info.put("display", system ? "granted" : "denied");
      info.put("configured", false);
      call.resolve(info);
      return;
    }

    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      JSObject info = new JSObject();
      info.put("display", system ? "granted" : "denied");
      info.put("configured", true);
      info.put("app", getContext().getPackageName());
      info.put("platform", "android");
      if (task.isSuccessful() && task.getResult() != null) {
        NoposMessagingService.saveToken(getContext(), task.getResult());
        info.put("token", task.getResult());
        call.resolve(info);
      } else {
        call.reject("Could not get a push token"
            + (task.getException() != null ? ": " + task.getException().getMessage() : ""));
      }
    });
  }

  @PluginMethod
  public void unregister(PluginCall call) {
    // Drop the stored token and this device's FCM token.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().remove("token").apply();
    if (!configured()) {
      call.resolve();
      return;
    }
    // Resolves whether or not the delete succeeded.
    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> call.resolve());
  }
}
