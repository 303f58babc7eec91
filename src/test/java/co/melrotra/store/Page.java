package co.melrotra.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// The web page's side of Capacitor's bridge for tests and the start: starts MainActivity, posts
// the page's calls to the androidBridge interface and reads each window.Capacitor.fromNative(...)
// that the WebView is given.
public class Page {
  private static final String PREFIX = "window.Capacitor.fromNative(";

  public final ActivityController<MainActivity> controller;
  private final WebView webView;
  private final List<JSONObject> seen = new ArrayList<>();
  private String last;
  private int next;

  public Page(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    webView = controller.get().getBridge().getWebView();
  }

  public String post(String plugin, String method, String options) {
    String id = String.valueOf(++next);
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Posts a call and waits for its answer: {success, data} or {success:false, error}. */
  public JSONObject call(String plugin, String method, String options) {
    return answer(post(plugin, method, options));
  }

  /** Waits up to 10 s for the answer to a call posted earlier. */
  public JSONObject answer(String id) {
    long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end) {
      drain();
      for (JSONObject message : seen) {
        if (id.equals(message.optString("callbackId")) && !message.optBoolean("save")) return message;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
    throw new AssertionError("no answer to call " + id + " in " + seen);
  }

  /** Adds a listener as the page does; its events arrive under the returned id. */
  public String listen(String plugin, String event) {
    String id = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    drain();
    return id;
  }

  /** The data of every event delivered so far to a listener. */
  public List<JSONObject> events(String listener) {
    drain();
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject message : seen) {
      if (listener.equals(message.optString("callbackId"))) events.add(message.optJSONObject("data"));
    }
    return events;
  }

  /**
   * Runs the plugins' thread and the main looper one task at a time, keeping each script. Call it
   * after each step that may answer the page.
   */
  public void drain() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof HandlerThread && thread.getName().equals("CapacitorPlugins") && thread.isAlive()) {
        Looper looper = ((HandlerThread) thread).getLooper();
        if (looper != null) shadowOf(looper).idle();
      }
    }
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    record();
    while (!main.isIdle()) {
      main.runOneTask();
      record();
    }
  }

  // ShadowWebView keeps only the last script; Robolectric's controllers also run the main looper.
  private void record() {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script != last && script != null && script.startsWith(PREFIX)) {
      try {
        seen.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
      } catch (JSONException error) {
        throw new AssertionError(error);
      }
    }
    last = script;
  }
}
