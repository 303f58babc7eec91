package compat;

public abstract class Bootstrap {
  public static void prepare() {}
}
