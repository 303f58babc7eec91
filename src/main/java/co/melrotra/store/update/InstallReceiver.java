/*
 * Handles PackageInstaller status broadcasts: a pending user action starts the confirmation intent
 * carried in the broadcast, other non-success statuses store and log a message, and success does
 * nothing here.
 */
package co.melrotra.store.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

// Install result lands here. A pending user-consent prompt is launched;
// a failure keeps its message.
public class InstallReceiver extends BroadcastReceiver {

  // Message of the last failed install, if any.
  static volatile String failureMessage;

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without a status extra counts as STATUS_FAILURE, so it is recorded as a failure.
    int status = intent.getIntExtra(
      PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
    );
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent prompt;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      } else {
        prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      }
      if (prompt != null) {
        // A receiver context has no activity task, so NEW_TASK is needed to start the prompt.
        prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(prompt);
      }
      return;
    }
    if (status != PackageInstaller.STATUS_SUCCESS) {
      String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      // An empty or absent message falls back to the status code, e.g. status 3 gives "...(status
      // 3)".
      failureMessage = message != null && !message.isEmpty()
        ? message
        : "Android didn't install the update (status " + status + ")";
      Log.w("NoposUpdate", "install failed: " + failureMessage);
    }
  }
}
