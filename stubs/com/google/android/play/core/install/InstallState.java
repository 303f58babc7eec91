// Stand-in for Google Play's flexible-update state: install status (2 downloading, 11 downloaded,
// 5 failed) and the bytes downloaded so far.
package com.google.android.play.core.install;

public interface InstallState {
  int installStatus();

  long bytesDownloaded();

  long totalBytesToDownload();
}
