// Stand-in for Google Play's listener of flexible-update states.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
  void onStateUpdate(InstallState state);
}
