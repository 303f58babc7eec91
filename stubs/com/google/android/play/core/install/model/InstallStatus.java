// Stand-in for Google Play's install statuses of an update.
package com.google.android.play.core.install.model;

public final class InstallStatus {
  public static final int UNKNOWN = 0;
  public static final int DOWNLOADING = 2;
  public static final int FAILED = 5;
  public static final int DOWNLOADED = 11;

  private InstallStatus() {
  }
}
