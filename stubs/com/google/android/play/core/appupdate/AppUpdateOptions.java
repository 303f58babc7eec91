// Stand-in for Google Play's update options, built for an update type (AppUpdateType).
// The stand-in store offers no update, so it reads none of them.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
  public static Builder newBuilder(int type) {
    return new Builder();
  }

  public static class Builder {
    public AppUpdateOptions build() {
      return new AppUpdateOptions();
    }
  }
}
