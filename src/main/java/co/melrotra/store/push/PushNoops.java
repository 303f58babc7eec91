/*
 * Holds one static method that takes no arguments and does nothing.
 */
package co.melrotra.store.push;

public abstract class PushNoops {
  public static void noop() {}
}
