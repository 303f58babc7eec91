/*
 * Drives NoposUpdate through the page's bridge against a local HTTP server and a device set up
 * through Robolectric. Before each test, the server on a free loopback port serves a generated
 * 400,000-byte APK at /files/app.apk and, while latest is set, the release document under
 * /apps/android/<app id>/latest; every other path gets 404. The device allows installs from
 * unknown sources, the app is signed with OURS, and the parser reports the downloaded release 2 as
 * this app with that signer. Each test changes one of these through publish, parsedDownload, gate,
 * permissions or install source, then checks answers, events and PackageInstaller sessions. The
 * Play paths use a shadowed AppUpdateManagerFactory.
 */
package co.melrotra.store.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import co.melrotra.store.Page;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

// NoposUpdate's jobs, run as the page runs them through MainActivity's bridge, against a release
// server on 127.0.0.1 and a device whose state is set through Robolectric.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String SELF = "co.melrotra.store";
  /**
   * The same Signature is given to the installed app and, by default, to the parsed download, so
   * their signers match unless a test swaps one.
   */
  private static final Signature OURS = new Signature(new byte[] {1, 2, 3});

  private final Application app = RuntimeEnvironment.getApplication();
  private final PackageManager pm = app.getPackageManager();
  private final byte[] apk = new byte[400_000];
  private HttpServer server;
  private String cloud;
  /**
   * The test thread writes these while the server's threads read them, so they are volatile. A
   * null latest makes the document path answer 404.
   */
  private volatile String latest;
  /**
   * While gate is null, requests are answered at once. Once set, each request waits up to 20 s for
   * countDown.
   */
  private volatile CountDownLatch gate;

  @Before
  public void startServerAndDevice() throws Exception {
    // Each byte is i*31 truncated to a byte, e.g. i=9 gives 279, stored as 23.
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
    // Port 0 lets the system pick a free port, and the real one is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The APK path always has a body. The document path has one only while latest is set. A null
      // body becomes a 404.
      byte[] body = path.equals("/files/app.apk") ? apk
          : latest != null && path.equals("/apps/android/" + SELF + "/latest") ? latest.getBytes(StandardCharsets.UTF_8) : null;
      try {
        // The gate holds every request, the APK download included, until countDown or 20 s. An
        // interrupt restores the flag and the response goes out.
        if (gate != null) gate.await(20, TimeUnit.SECONDS);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
      // A length of -1 tells HttpServer there is no body. A 200 sends exactly body.length bytes.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) out.write(body);
      }
    });
    server.start();
    cloud = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    shadowOf(pm).setCanRequestPackageInstalls(true);
    // The installed app is marked as signed by OURS in both signingInfo and the older signatures
    // field.
    PackageInfo self = shadowOf(pm).getInternalMutablePackageInfo(SELF);
    self.signingInfo = signing(OURS);
    self.signatures = new Signature[] {OURS};
    parsedDownload(SELF, OURS);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private static SigningInfo signing(Signature signer) {
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(new Signature[] {signer});
    return info;
  }

  // What the device's parser reads from the downloaded release 2.
  private void parsedDownload(String packageName, Signature signer) {
    PackageInfo parsed = new PackageInfo();
    parsed.packageName = packageName;
    parsed.signingInfo = signing(signer);
    // Only a query for exactly this cache path, updates/<app id>-2.apk, gets this PackageInfo from
    // the shadowed PackageManager.
    shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/" + SELF + "-2.apk").getAbsolutePath(), parsed);
  }

  private void publish(long versionCode, byte[] content) throws Exception {
    // The checksum is taken over content, while the server always serves apk. publish(2, new
    // byte[] {1}) therefore announces a checksum the download cannot match. Size is always
    // apk.length.
    String sha = UpdateUtils.toHex(MessageDigest.getInstance("SHA-256").digest(content));
    latest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"notes\":\"Faster\",\"critical\":true,"
        + "\"size\":" + apk.length + ",\"url\":\"/files/app.apk\",\"sha256\":\"" + sha + "\"}";
  }

  private String cloud(String more) {
    return "{\"cloud\":\"" + cloud + "\"" + more + "}";
  }

  private static JSONObject data(JSONObject answer) {
    assertTrue(answer.toString(), answer.optBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * A successful call fails the test. Otherwise the error's message is returned for comparison.
   */
  private static String error(JSONObject answer) {
    assertFalse(answer.toString(), answer.optBoolean("success"));
    return answer.optJSONObject("error").optString("message");
  }

  @Test
  public void checkReadsTheReleaseDocument() throws Exception {
    Page page = new Page(null);
    publish(2, apk);
    // Release 2 must be offered against the installed app. Release 1 is not offered, and neither
    // is a missing document, which answers 404; that counts as no update rather than an error.
    JSONObject newer = data(page.call("NoposUpdate", "check", cloud("")));
    assertTrue(newer.optBoolean("available"));
    assertEquals(2, newer.optLong("versionCode"));
    assertEquals("2.0", newer.optString("versionName"));
    assertEquals("Faster", newer.optString("notes"));
    assertTrue(newer.optBoolean("critical"));
    assertEquals(apk.length, newer.optLong("size"));
    assertEquals(SELF, newer.optString("appId"));
    // No install source is set, so the installer is empty and the route is direct.
    assertEquals("", newer.optString("installer"));
    assertEquals("direct", newer.optString("source"));

    publish(1, apk);
    assertFalse(data(page.call("NoposUpdate", "check", cloud(""))).optBoolean("available"));
    latest = null;
    assertFalse(data(page.call("NoposUpdate", "check", cloud(""))).optBoolean("available"));
    // Without a cloud option, check rejects before any request is made.
    assertEquals("cloud url is required", error(page.call("NoposUpdate", "check", "{}")));
  }

  @Test
  public void updateStagesWithEventsThenInstallStagedCommitsIt() throws Exception {
    Page page = new Page(null);
    // Both listeners are added before the update, so no event is missed.
    String progress = page.listen("NoposUpdate", "progress");
    String states = page.listen("NoposUpdate", "state");
    publish(2, apk);
    // With stage true, the APK is downloaded and checked, but no installer session opens until
    // installStaged.
    assertTrue(data(page.call("NoposUpdate", "update", cloud(",\"stage\":true"))).optBoolean("staged"));
    List<JSONObject> downloaded = page.events(progress);
    // At least two progress events arrive, and the last one reports the full size both as
    // downloaded and as total.
    assertTrue(downloaded.size() >= 2);
    assertEquals(apk.length, downloaded.get(downloaded.size() - 1).optLong("downloaded"));
    assertEquals(apk.length, downloaded.get(downloaded.size() - 1).optLong("total"));
    List<String> seen = new ArrayList<>();
    for (JSONObject state : page.events(states)) seen.add(state.optString("state"));
    assertEquals(List.of("downloading", "downloaded", "staged"), seen);
    assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());

    assertTrue(data(page.call("NoposUpdate", "installStaged", "{}")).optBoolean("started"));
    PackageInstaller.SessionInfo session = pm.getPackageInstaller().getAllSessions().get(0);
    assertEquals(SELF, session.getAppPackageName());
    // The first installStaged used up the staged download, so a second one is rejected.
    assertEquals("No update is ready to install. Tap Update again.", error(page.call("NoposUpdate", "installStaged", "{}")));
  }

  @Test
  public void updateCommitsAndTheInstallResultReachesStatus() throws Exception {
    Page page = new Page(null);
    publish(2, apk);
    assertTrue(data(page.call("NoposUpdate", "update", cloud(""))).optBoolean("started"));
    int id = pm.getPackageInstaller().getAllSessions().get(0).getSessionId();
    // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
    // exists, so the test relies on the plugin having used the session id as request code, this
    // receiver and this action.
    PendingIntent result = PendingIntent.getBroadcast(app, id,
        new Intent(app, InstallReceiver.class).setAction("co.melrotra.store.update.INSTALL_RESULT"),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

    // Sending with fill-in extras stands for the installer's result. Idling the main looper lets
    // InstallReceiver handle it before status is read.
    result.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject status = data(page.call("NoposUpdate", "status", "{}"));
    assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", status.optString("lastError"));
    assertFalse(status.optBoolean("busy"));

    Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending-user-action result carries the system's confirm intent, which the receiver must
    // start. The earlier lastError stays.
    result.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, prompt));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", data(page.call("NoposUpdate", "status", "{}")).optString("lastError"));
  }

  @Test
  public void updateRefusesWhatItMustNotInstall() throws Exception {
    Page page = new Page(null);
    publish(2, apk);
    // With installs from unknown sources refused, update rejects with code PERMISSION and opens
    // the unknown-sources settings for this package. The test drains before reading the started
    // activity.
    shadowOf(pm).setCanRequestPackageInstalls(false);
    JSONObject denied = page.call("NoposUpdate", "update", cloud(""));
    assertEquals("PERMISSION", denied.optJSONObject("error").optString("code"));
    page.drain();
    Intent settings = shadowOf((Activity) page.controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + SELF, settings.getDataString());
    shadowOf(pm).setCanRequestPackageInstalls(true);

    // Checksum case: the announced hash is of one byte, but the full APK is served.
    publish(2, new byte[] {1});
    assertEquals("Update failed: the download is damaged (checksum mismatch); try again",
        error(page.call("NoposUpdate", "update", cloud(""))));
    publish(2, apk);
    // The parsed download carries another signer, so it must be refused. The next step restores
    // the signer but changes the package name.
    parsedDownload(SELF, new Signature(new byte[] {9}));
    assertEquals("Update failed: the update isn't signed by Acme for this app; it was not installed",
        error(page.call("NoposUpdate", "update", cloud(""))));
    parsedDownload("org.example.other", OURS);
    assertEquals("Update failed: the download is for a different app", error(page.call("NoposUpdate", "update", cloud(""))));
    // Release 1 is not newer than the installed app.
    publish(1, apk);
    assertEquals("Update failed: this device already has the newest version",
        error(page.call("NoposUpdate", "update", cloud(""))));
    latest = null;
    assertEquals("No update has been published yet.", error(page.call("NoposUpdate", "update", cloud(""))));
    // None of the refused updates leaves an install session open.
    assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
  }

  // A device whose storage fills while the APK is written into the install session.
  @Implements(PackageInstaller.Session.class)
  public static class ShadowFullDisk extends ShadowPackageInstaller.ShadowSession {
    /**
     * Writing the APK into the session fails at fsync. The test expects the IOException's text in
     * the answer and the session abandoned.
     */
    @Implementation
    @Override
    protected void fsync(OutputStream out) throws IOException {
      throw new IOException("No space left on device");
    }
  }

  @Test
  @Config(shadows = ShadowFullDisk.class)
  public void aFailedWriteAbandonsTheInstallSession() throws Exception {
    Page page = new Page(null);
    publish(2, apk);
    assertEquals("Update failed: No space left on device", error(page.call("NoposUpdate", "update", cloud(""))));
    assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test
  public void oneUpdateRunsAtATime() throws Exception {
    Page page = new Page(null);
    publish(2, apk);
    // The gate holds the server, so the first update stays in flight while status and a second
    // update are answered.
    gate = new CountDownLatch(1);
    String first = page.post("NoposUpdate", "update", cloud(""));
    assertTrue(data(page.call("NoposUpdate", "status", "{}")).optBoolean("busy"));
    assertEquals("An update is already downloading.", error(page.call("NoposUpdate", "update", cloud(""))));
    gate.countDown();
    // Releasing the gate lets the first update finish and start its install, after which busy is
    // false again.
    assertTrue(data(page.answer(first)).optBoolean("started"));
    assertFalse(data(page.call("NoposUpdate", "status", "{}")).optBoolean("busy"));
  }

  @Test
  public void withoutAnUpdateRouteNothingIsOffered() {
    // With no declared permissions, the app has no route to update itself, so the source is
    // "none".
    shadowOf(pm).getInternalMutablePackageInfo(SELF).requestedPermissions = new String[0];
    Page page = new Page(null);
    JSONObject check = data(page.call("NoposUpdate", "check", cloud("")));
    assertEquals("none", check.optString("source"));
    assertFalse(check.optBoolean("available"));
    assertEquals("This copy can't update itself. Install the update from Google Play or your device manager.",
        error(page.call("NoposUpdate", "update", cloud(""))));
    // completeUpdate resolves even when there is no update route.
    assertTrue(page.call("NoposUpdate", "completeUpdate", "{}").optBoolean("success"));
  }

  @Test
  public void playWithoutAnUpdateRejectsUpdateAndCompletes() {
    // Naming the Play Store package as installer selects the "play" route. Without the shadow
    // below, no Play update is reported.
    shadowOf(pm).setInstallSourceInfo(SELF, "com.android.vending", "com.android.vending");
    Page page = new Page(null);
    JSONObject check = data(page.call("NoposUpdate", "check", "{}"));
    assertEquals("play", check.optString("source"));
    assertEquals("com.android.vending", check.optString("installer"));
    assertFalse(check.optBoolean("available"));
    assertEquals("No update is available from Google Play right now.", error(page.call("NoposUpdate", "update", "{}")));
    assertTrue(page.call("NoposUpdate", "completeUpdate", "{}").optBoolean("success"));
  }

  // Google Play holding release 7 at priority 4, for the test below alone.
  @Implements(AppUpdateManagerFactory.class)
  public static class ShadowPlayOffering {
    @Implementation
    protected static AppUpdateManager create(Context context) {
      return new AppUpdateManager() {
        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
          return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN, 7, 4));
        }

        @Override
        public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
          // The update flow succeeds at once with RESULT_OK.
          return Tasks.forResult(Activity.RESULT_OK);
        }

        @Override
        public Task<Void> completeUpdate() {
          return Tasks.forResult(null);
        }

        // Reports half of a flexible download at once.
        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
          // The listener is called during registration, so the progress event exists by the time
          // update answers.
          listener.onStateUpdate(new InstallState() {
            @Override
            public int installStatus() {
              return InstallStatus.DOWNLOADING;
            }

            @Override
            public long bytesDownloaded() {
              return 50;
            }

            @Override
            public long totalBytesToDownload() {
              return 100;
            }
          });
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
        }
      };
    }
  }

  @Test
  @Config(shadows = ShadowPlayOffering.class, instrumentedPackages = "com.google.android.play")
  public void playOffersItsUpdateAndStartsItsFlow() {
    shadowOf(pm).setInstallSourceInfo(SELF, "com.android.vending", "com.android.vending");
    Page page = new Page(null);
    JSONObject check = data(page.call("NoposUpdate", "check", "{}"));
    assertTrue(check.optBoolean("available"));
    assertEquals(7, check.optLong("versionCode"));
    // The test expects priority 4 to mark the update critical and to allow a flexible update.
    assertTrue(check.optBoolean("critical"));
    assertTrue(check.optBoolean("flexibleAllowed"));
    String progress = page.listen("NoposUpdate", "progress");
    assertTrue(data(page.call("NoposUpdate", "update", "{}")).optBoolean("started"));
    // The shadow's 50 of 100 bytes reaches the page as downloaded 50.
    assertEquals(50, page.events(progress).get(0).optLong("downloaded"));
  }
}
