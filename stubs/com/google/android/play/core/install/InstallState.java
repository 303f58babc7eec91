// Stand-in for Google Play's flexible-update state: install status (InstallStatus) and the bytes
// downloaded so far.
package com.google.android.play.core.install;

public interface InstallState {
  int installStatus();

  long bytesDownloaded();

  long totalBytesToDownload();
}
