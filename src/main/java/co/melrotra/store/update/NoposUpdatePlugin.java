/*
 * Checks for and installs updates to this app, choosing the route from how the app was installed.
 * source() derives an InstallSource from the installer package and the manifest's install
 * permission. PLAY hands everything to Play Core's AppUpdateManager, NONE refuses, and any other
 * source reads a JSON release document from a caller-supplied cloud base URL. That path runs on a
 * worker thread: latest() → download() → SHA-256 check → signer-set check, then either a
 * PackageInstaller commit or handing the file to installStaged() through `staged`. Progress and
 * state reach JavaScript as "progress" and "state" events, and commit results go to
 * InstallReceiver, whose failureMessage status() reports.
 */
package co.melrotra.store.update;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import co.melrotra.store.update.UpdateUtils.InstallSource;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Self-updater. Builds installed from Google Play use Play's in-app update
 * flow; other builds read the cloud's latest-release document, download the
 * APK, verify its sha-256 against the document and its signing certificate
 * against this app's, and install it through PackageInstaller.
 */
@CapacitorPlugin(name = "NoposUpdate")
public class NoposUpdatePlugin extends Plugin {

    /**
     * Log tag for the warnings written when an update or staged install fails.
     */
    private static final String TAG = "AcmeUpdate";

    /**
     * Set by the update() worker only after both checks pass with stage=true, and read by
     * installStaged() on the call thread, hence volatile. installStaged() clears it, so one
     * staging allows one install attempt.
     */
    private volatile File staged;
    /**
     * Guards against overlapping self-hosted updates. It is set on the calling thread before the
     * worker starts, cleared in the worker's finally block, and reported by status() as "busy".
     */
    private volatile boolean working;
    /**
     * Created lazily by playManager() and then reused, so handleOnDestroy() unregisters from the
     * same manager that listenToPlay() registered on.
     */
    private AppUpdateManager play;
    /**
     * Non-null means the listener is already registered; listenToPlay() uses this to register at
     * most once.
     */
    private InstallStateUpdatedListener playListener;

    /**
     * Paths starting with "http" are used unchanged. Any other path is appended to cloud once
     * trailing slashes are stripped, e.g. a cloud value ending in "//" plus "/files/a.apk" gives
     * that value without its slashes followed by "/files/a.apk".
     */
    private static String absolute(final String cloud, final String path) {
        if (path.startsWith("http")) return path;
        return cloud.replaceAll("/+$", "") + path;
    }

    /**
     * The signing-certificate hashes of an APK on disk, from the bytes
     * themselves. Used to verify a downloaded update is signed by the same
     * key as this installed app before PackageInstaller ever sees it.
     */
    private List<String> apkSigners(final File apk) throws Exception {
        // Parses the archive without installing it. It uses the same API-level split as
        // installedSigners(), so both lists are hashed from equivalent data and can be compared.
        final PackageManager pm = getContext().getPackageManager();
        final PackageInfo info;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        }
        // getPackageArchiveInfo returns null when the file can't be parsed as an APK, e.g. an HTML
        // error page saved under the .apk name.
        if (info == null) throw new Exception("the download isn't a valid Android app");
        // Rejects a well-signed APK for a different package before any signer comparison takes
        // place.
        if (!getContext().getPackageName().equals(info.packageName)) {
            throw new Exception("the download is for a different app");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return SigningInfoHashes.signingInfoHashes(info.signingInfo);
        }
        return certHashes(info.signatures);
    }

    /**
     * Fields shared by every result: package id, installer (empty string when unknown), lowercased
     * source name such as "play", and the running versionCode and versionName. Callers may
     * overwrite versionCode with the available version.
     */
    private JSObject base() {
        final JSObject result = new JSObject();
        final String installer = installer();
        result.put("appId", getContext().getPackageName());
        result.put("installer", installer == null ? "" : installer);
        result.put("source", source().name().toLowerCase());
        result.put("versionCode", versionCode());
        try {
            final PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            result.put("versionName", info.versionName);
        } catch (final Exception ignored) { /* best-effort */ }
        return result;
    }

    /**
     * A null array gives an empty list. One MessageDigest is reused because digest() resets it
     * after each certificate. The output order follows the array order.
     */
    private static List<String> certHashes(final Signature[] signatures) throws NoSuchAlgorithmException {
        final ArrayList<String> hashes = new ArrayList<>();
        if (signatures == null) return hashes;
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (final Signature signature : signatures) {
            hashes.add(UpdateUtils.toHex(sha256.digest(signature.toByteArray())));
        }
        return hashes;
    }

    /**
     * Whether this app's manifest requests REQUEST_INSTALL_PACKAGES.
     */
    private boolean declaresInstallPermission() {
        // Any lookup failure, or a manifest with no requested permissions, counts as not declaring
        // the permission.
        try {
            final String[] requested = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (requested == null) return false;
            for (final String permission : requested) {
                if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) return true;
            }
        } catch (final Exception ignored) {
            // best effort
        }
        return false;
    }

    /**
     * True only when the policy service exists and names this package as device owner. Runtime
     * errors count as false.
     */
    private boolean deviceOwner() {
        try {
            final DevicePolicyManager dpm =
                    (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(getContext().getPackageName());
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Fetches the update into app-cache storage, replacing earlier downloads.
     * Reports byte progress as "progress" notifications, throttled to about
     * 256 KiB.
     */
    private File download(final String url, final long code, final long expected) throws Exception {
        // Every download lands in cache/updates, named after the package and the release
        // versionCode, e.g. "<package>-42.apk".
        final File dir = new File(getContext().getCacheDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Clears every earlier file first, including one update() may have staged. installStaged()
        // therefore re-checks that the staged file still exists.
        final File[] leftovers = dir.listFiles();
        if (leftovers != null) for (final File leftover : leftovers) //noinspection ResultOfMethodCallIgnored
            leftover.delete();
        final File target = new File(dir, getContext().getPackageName() + "-" + code + ".apk");

        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 60 s of silence between reads before the download fails.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);

        try {
            // Any status other than 200 fails the download, reporting the code the server
            // answered.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("download answered " + connection.getResponseCode());
            }
            // When the server gives no Content-Length, the document's optional size is used as the
            // total. If neither is known, total is 0.
            final long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : expected;
            // "downloading" is emitted only after the server has answered 200.
            state("downloading", null);

            try (final InputStream in = connection.getInputStream();
                 final FileOutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[65536];
                long loaded = 0;
                long announced = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    // Throttles events by strict comparison. With 64 KiB reads, four reads reach
                    // exactly 262144, which doesn't fire; the fifth read fires at 327680. A final
                    // event fires when loaded equals a known total.
                    if (loaded - announced > 262144 || loaded == total) {
                        announced = loaded;
                        final JSObject progress = new JSObject();
                        progress.put("downloaded", loaded);
                        progress.put("total", total);
                        notifyListeners("progress", progress);
                    }
                }
            }
            return target;
        } finally {
            // Released in finally, so the connection is freed on error statuses and on read
            // failures as well.
            connection.disconnect();
        }
    }

    /**
     * Maps Play's update info onto the same result shape as the self-hosted check.
     */
    private JSObject fromPlay(final AppUpdateInfo info) {
        final JSObject result = base();
        result.put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || info.installStatus() == InstallStatus.DOWNLOADED);
        result.put("downloaded", info.installStatus() == InstallStatus.DOWNLOADED);
        // Replaces the running versionCode from base() with the version Play offers.
        result.put("versionCode", info.availableVersionCode());
        result.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
        result.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
        // An updatePriority of 4 or 5 is reported as critical.
        result.put("critical", info.updatePriority() >= 4);
        return result;
    }

    /**
     * Streams the APK into a full-install session and commits it. The outcome arrives later as a
     * broadcast, not as a return value.
     */
    private void install(final File apk, final boolean silent) throws IOException {
        final Context context = getContext();
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this package, so the committed APK must carry the same package name.
        params.setAppPackageName(context.getPackageName());
        // Unattended or device-owner installs ask to skip the confirmation prompt, but only on API
        // 31+. Older releases always leave the prompt in place.
        if ((silent || deviceOwner()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        final int id = installer.createSession(params);
        final PackageInstaller.Session session = installer.openSession(id);
        try {
            try (final InputStream in = new FileInputStream(apk);
                 final OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                final byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // Flushes the session data to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            final Intent callback = new Intent(context, InstallReceiver.class)
                    .setAction("co.melrotra.store.update.INSTALL_RESULT");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // API 31+ needs an explicit mutability flag. MUTABLE lets the installer add its status
            // extras to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            session.commit(PendingIntent.getBroadcast(context, id, callback, flags).getIntentSender());
        } catch (final IOException | RuntimeException error) {
            // A session that failed before its commit is abandoned, freeing its partial data.
            session.abandon();
            throw error;
        } finally {
            // Closing only releases this handle; a session already committed keeps installing.
            session.close();
        }
    }

    /** This app's own signing hashes — what a downloaded update must match. */
    private List<String> installedSigners() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // Same API-level split as apkSigners(), so the two hash lists are comparable.
        final PackageManager pm = getContext().getPackageManager();
        final String self = getContext().getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final PackageInfo info = pm.getPackageInfo(self, PackageManager.GET_SIGNING_CERTIFICATES);
            return SigningInfoHashes.signingInfoHashes(info.signingInfo);
        }
        final PackageInfo info = pm.getPackageInfo(self, PackageManager.GET_SIGNATURES);
        return certHashes(info.signatures);
    }

    /**
     * Null when no installer is recorded or the lookup throws; base() shows null as an empty
     * string.
     */
    private String installer() {
        final PackageManager pm = getContext().getPackageManager();
        final String self = getContext().getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(self).getInstallingPackageName();
            }
            //noinspection deprecation
            return pm.getInstallerPackageName(self);
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Relays Play's flexible-download progress and outcome as the same events the self-hosted path
     * emits.
     */
    private void listenToPlay(final AppUpdateManager manager) {
        if (playListener != null) return;
        playListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                final JSObject progress = new JSObject();
                progress.put("downloaded", state.bytesDownloaded());
                progress.put("total", state.totalBytesToDownload());
                notifyListeners("progress", progress);
            } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                state("downloaded", null);
            } else if (state.installStatus() == InstallStatus.FAILED) {
                state("failed", "Google Play couldn't download the update");
            }
        };
        manager.registerListener(playListener);
    }

    /**
     * Created on first use only.
     */
    private AppUpdateManager playManager() {
        if (play == null) play = AppUpdateManagerFactory.create(getContext());
        return play;
    }

    /**
     * Reads the stream to its end into memory. It is used for the small release document only.
     */
    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * Hashes in 64 KiB chunks so a large APK is never held in memory.
     */
    private static String sha256(final File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (final InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return UpdateUtils.toHex(digest.digest());
    }

    /**
     * Recomputed on every call rather than cached.
     */
    private InstallSource source() {
        return UpdateUtils.installSource(installer(), declaresInstallPermission());
    }

    /**
     * "message" is added only when non-null, e.g. for "failed".
     */
    private void state(final String state, final String message) {
        final JSObject event = new JSObject();
        event.put("state", state);
        if (message != null) event.put("message", message);
        notifyListeners("state", event);
    }

    /**
     * Returns 0 when the package lookup fails. API 28+ uses the long code, which includes the
     * major version bits.
     */
    private long versionCode() {
        try {
            final PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            //noinspection deprecation
            return info.versionCode;
        } catch (final Exception ignored) {
            return 0;
        }
    }

    /**
     * Reads the cloud's latest-release document. Throws
     * LatestNotFoundException when nothing's been published for this app
     * (HTTP 404).
     */
    private JSONObject latest(final String cloud) throws Exception {
        // Trailing slashes on cloud are stripped before the fixed path is added, e.g.
        // "<cloud>/apps/android/<package>/latest".
        final URL url = new URL(cloud.replaceAll("/+$", "") + "/apps/android/" + getContext().getPackageName() + "/latest");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            final int code = connection.getResponseCode();
            // A 404 gets its own exception so check() can report "nothing available" while
            // update() gives a specific message.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new LatestNotFoundException();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("server answered " + code);
            }
            try (final InputStream in = connection.getInputStream()) {
                // Decoded as UTF-8. A body that isn't a JSON object throws and is reported by the
                // caller.
                return new JSONObject(new String(readAll(in), "UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reports whether a newer version is available from this build's install source. */
    @PluginMethod
    public void check(final PluginCall call) {
        final InstallSource source = source();

        // Play results are delivered on Play's task callbacks, not on a thread started here.
        if (source == InstallSource.PLAY) {
            playManager().getAppUpdateInfo()
                    .addOnSuccessListener(info -> call.resolve(fromPlay(info)))
                    .addOnFailureListener(error -> {
                        final JSObject result = base();
                        result.put("available", false);
                        result.put("error", "Google Play: " + error.getMessage());
                        call.resolve(result);
                    });
            return;
        }
        // Builds that can't update themselves always report available=false and never touch the
        // network.
        if (source == InstallSource.NONE) {
            final JSObject result = base();
            result.put("available", false);
            call.resolve(result);
            return;
        }

        // The cloud URL is required only past this point, on the self-hosted path.
        final String cloud = call.getString("cloud");
        if (cloud == null || cloud.isEmpty()) {
            call.reject("cloud url is required");
            return;
        }
        // Network I/O runs on its own named thread; the call is resolved or rejected from that
        // thread.
        new Thread(() -> {
            try {
                final JSONObject release = latest(cloud);
                final JSObject result = base();
                // A document without versionCode throws here and the check is rejected.
                final long code = release.getLong("versionCode");
                result.put("available", UpdateUtils.isAfter(code, versionCode()));
                result.put("versionCode", code);
                // Optional fields fall back to defaults: empty strings, false and 0.
                result.put("versionName", release.optString("versionName"));
                result.put("notes", release.optString("notes"));
                result.put("critical", release.optBoolean("critical"));
                result.put("size", release.optLong("size"));
                call.resolve(result);
            } catch (final LatestNotFoundException none) {
                // Nothing published yet is not an error the host app should show.
                final JSObject result = base();
                result.put("available", false);
                call.resolve(result);
            } catch (final Exception error) {
                call.reject("Couldn't check for updates: " + error.getMessage());
            }
        }, "acme-update-check").start();
    }

    /**
     * Commits a flexible update Google Play downloaded in the background.
     * No-op outside Play builds.
     */
    @PluginMethod
    public void completeUpdate(final PluginCall call) {
        if (source() != InstallSource.PLAY) {
            call.resolve();
            return;
        }
        // Play restarts the app to install the downloaded update. The call resolves straight away
        // without waiting for that.
        playManager().completeUpdate();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters only if a listener was actually registered on a created manager.
        if (play != null && playListener != null) play.unregisterListener(playListener);
        super.handleOnDestroy();
    }


    /**
     * Installs the update staged by update(). Unattended installs, and
     * installs on a device owner, skip the user prompt on API 31+.
     */
    @PluginMethod
    public void installStaged(final PluginCall call) {
        // Read once into a local so a concurrent write to the volatile field can't change the file
        // between the check and the install.
        final File apk = staged;
        // Also catches a staged file that a later download() deleted when it cleared the cache
        // folder.
        if (apk == null || !apk.exists()) {
            call.reject("No update is ready to install. Tap Update again.");
            return;
        }
        final boolean silent = Boolean.TRUE.equals(call.getBoolean("unattended", false));
        // Cleared before installing, so a repeat call rejects even if this install throws.
        staged = null;
        try {
            state("installing", null);
            install(apk, silent);
            final JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (final Exception error) {
            Log.w(TAG, "install failed", error);
            state("failed", error.getMessage());
            call.reject("Update failed: " + error.getMessage());
        }
    }

    /**
     * Snapshot of update-relevant state for diagnostics: install source,
     * the running version, whether an update is in progress, and the
     * installer's last error text, if any.
     */
    @PluginMethod
    public void status(final PluginCall call) {
        final JSObject result = base();
        // True while a self-hosted update() worker is running.
        result.put("busy", working);
        // Set by InstallReceiver; update() clears it when it starts, so it describes the latest
        // attempt.
        final String lastError = InstallReceiver.failureMessage;
        if (lastError != null) result.put("lastError", lastError);
        call.resolve(result);
    }

    /**
     * Downloads, verifies, and (unless only staging) commits an update —
     * or, for Google Play builds, defers entirely to Play's update flow.
     */
    @PluginMethod
    public void update(final PluginCall call) {
        final InstallSource source = source();

        if (source == InstallSource.PLAY) {
            // Defaults to a flexible update unless immediate is true.
            final boolean immediate = Boolean.TRUE.equals(call.getBoolean("immediate", false));
            final AppUpdateManager google = playManager();
            google.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        // Rejects unless Play reports an update available and the requested
                        // type is allowed.
                        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                                || !info.isUpdateTypeAllowed(immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)) {
                            call.reject("No update is available from Google Play right now.");
                            return;
                        }
                        // Progress events are wired up only for flexible updates; an immediate
                        // update runs in Play's own screen.
                        if (!immediate) listenToPlay(google);
                        google.startUpdateFlow(info, getActivity(),
                                AppUpdateOptions.newBuilder(immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE).build())
                                .addOnSuccessListener(result -> {
                                    // RESULT_OK means the user accepted the update.
                                    final JSObject event = new JSObject();
                                    // Anything other than RESULT_OK, such as the user declining,
                                    // resolves with started=false rather than rejecting.
                                    event.put("started", result == Activity.RESULT_OK);
                                    call.resolve(event);
                                })
                                .addOnFailureListener(error -> call.reject("Google Play update failed: " + error.getMessage()));
                    })
                    .addOnFailureListener(error -> call.reject("Google Play: " + error.getMessage()));
            return;
        }

        // Rejects with the user-facing message shown to people whose copy can't update itself.
        if (source == InstallSource.NONE) {
            call.reject("This copy can't update itself. Install the update from Google Play or your device manager.");
            return;
        }

        final String cloud = call.getString("cloud");
        if (cloud == null || cloud.isEmpty()) {
            call.reject("cloud url is required");
            return;
        }
        // Both options default to false when absent.
        final boolean silent = Boolean.TRUE.equals(call.getBoolean("unattended", false));
        final boolean stageOnly = Boolean.TRUE.equals(call.getBoolean("stage", false));

        // Without the "install unknown apps" allowance, open its settings
        // screen (unless unattended) and ask the user to try again. A device
        // owner doesn't need it.
        if (!deviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            if (!silent) {
                final Intent settings = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launches the settings screen from the UI thread. The call is rejected right away
                // without waiting for the user.
                getActivity().runOnUiThread(() -> {
                    getContext().startActivity(settings);
                });
            }
            // The "PERMISSION" code lets the caller tell this case apart from other failures.
            call.reject("Allow Acme to install updates (Settings \u2192 Install unknown apps), then tap Update again.", "PERMISSION");
            return;
        }

        // Only one self-hosted update runs at a time; a second call rejects while the first is
        // working.
        if (working) {
            call.reject("An update is already downloading.");
            return;
        }
        working = true;
        // Clears the previous installer error so status() reflects this attempt only.
        InstallReceiver.failureMessage = null;
        new Thread(() -> {
            try {
                final JSONObject release = latest(cloud);
                final long code = release.getLong("versionCode");
                // Compares the published code with the running one, aborting before any download.
                if (!UpdateUtils.isAfter(code, versionCode())) {
                    throw new Exception("this device already has the newest version");
                }

                // The document's url may be absolute or relative to cloud. A missing size becomes
                // 0.
                final File apk = download(absolute(cloud, release.getString("url")), code, release.optLong("size"));
                // "downloaded" means the bytes arrived; verification hasn't happened yet.
                state("downloaded", null);

                final String hash = sha256(apk);
                // A document without sha256 throws here and fails the update. A mismatched file is
                // deleted before the error is raised.
                if (!UpdateUtils.matchesSha256(release.getString("sha256"), hash)) {
                    apk.delete();
                    throw new Exception("the download is damaged (checksum mismatch); try again");
                }

                // Only an APK signed with this app's own certificate is installed.
                if (!UpdateUtils.sameElements(installedSigners(), apkSigners(apk))) {
                    apk.delete();
                    throw new Exception("the update isn't signed by Acme for this app; it was not installed");
                }

                // Staging leaves the verified file for installStaged(); otherwise the install
                // session is committed immediately.
                if (stageOnly) {
                    staged = apk;
                    state("staged", null);
                    final JSObject result = new JSObject();
                    result.put("staged", true);
                    call.resolve(result);
                } else {
                    state("installing", null);
                    install(apk, silent);
                    final JSObject result = new JSObject();
                    result.put("started", true);
                    call.resolve(result);
                }
            } catch (final LatestNotFoundException none) {
                call.reject("No update has been published yet.");
            } catch (final Exception error) {
                Log.w(TAG, "update failed", error);
                state("failed", error.getMessage());
                call.reject("Update failed: " + error.getMessage());
            } finally {
                // Runs on every outcome. After a commit, the flag clears once the session is
                // handed off, before the install itself finishes.
                working = false;
            }
        }, "acme-update").start();
    }

    /** Distinct from a network error so a 404 can be treated as "nothing yet". */
    private static final class LatestNotFoundException extends Exception {
    }

    /** SHA-256 hashes of the given signing certificates. */
    static List<String> signatureHashes(final Signature[] signatures) throws NoSuchAlgorithmException {
        // Delegates to certHashes(), so a null array gives an empty list.
        return certHashes(signatures);
    }

    /**
     * SHA-256 hashes for a SigningInfo: the current signers when there are
     * several, else the signing certificate history.
     */
    private abstract static class SigningInfoHashes {
        /**
         * With several current signers their certificates are hashed. Otherwise the certificate
         * history is hashed, which covers any rotated keys. Both sides of the comparison go
         * through this same choice.
         */
        static List<String> signingInfoHashes(final SigningInfo signingInfo) throws NoSuchAlgorithmException {
            // A null SigningInfo yields an empty list, which the set comparison then sees as
            // having no signers.
            if (signingInfo == null) return new ArrayList<>();
            return signatureHashes(
                    signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory());
        }
    }
}
