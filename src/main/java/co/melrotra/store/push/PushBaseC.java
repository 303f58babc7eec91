/*
 * Declares an empty abstract class with no fields or methods.
 */
package co.melrotra.store.push;

public abstract class PushBaseC {
}
