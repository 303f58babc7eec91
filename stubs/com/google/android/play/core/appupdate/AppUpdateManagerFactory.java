// Stand-in for Google Play's in-app update factory: its manager answers as a store that holds no
// update for this app, so nothing is ever offered, downloaded or completed.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManagerFactory {
  public static AppUpdateManager create(Context context) {
    return new AppUpdateManager() {
      @Override
      public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN, 0, 0));
      }

      @Override
      public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
        return Tasks.forException(new IllegalStateException("no update is available"));
      }

      @Override
      public Task<Void> completeUpdate() {
        return Tasks.forException(new IllegalStateException("no update has been downloaded"));
      }

      // Nothing downloads, so no install state ever reaches a listener.
      @Override
      public void registerListener(InstallStateUpdatedListener listener) {
      }

      @Override
      public void unregisterListener(InstallStateUpdatedListener listener) {
      }
    };
  }
}
