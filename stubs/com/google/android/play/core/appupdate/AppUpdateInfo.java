// Stand-in for Google Play's answer about this app's update: its availability, install status, the
// offered versionCode and its priority (0 to 5). Every update type is allowed when one is available.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
  private final int availability;
  private final int installStatus;
  private final int availableVersionCode;
  private final int priority;

  public AppUpdateInfo(int availability, int installStatus, int availableVersionCode, int priority) {
    this.availability = availability;
    this.installStatus = installStatus;
    this.availableVersionCode = availableVersionCode;
    this.priority = priority;
  }

  public int updateAvailability() {
    return availability;
  }

  public int installStatus() {
    return installStatus;
  }

  public int availableVersionCode() {
    return availableVersionCode;
  }

  public int updatePriority() {
    return priority;
  }

  public boolean isUpdateTypeAllowed(int type) {
    return availability == UpdateAvailability.UPDATE_AVAILABLE;
  }
}
