// Stand-in for Google Play's in-app update manager (the Play Store isn't on these machines);
// AppUpdateManagerFactory gives the one the app uses.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public interface AppUpdateManager {
  Task<AppUpdateInfo> getAppUpdateInfo();

  Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options);

  Task<Void> completeUpdate();

  void registerListener(InstallStateUpdatedListener listener);

  void unregisterListener(InstallStateUpdatedListener listener);
}
