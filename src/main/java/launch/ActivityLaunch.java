package launch;

public abstract class ActivityLaunch {
  public static void prepare() {}
}
