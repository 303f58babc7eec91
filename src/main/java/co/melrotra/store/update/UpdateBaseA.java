/*
 * Declares an empty abstract class with no fields or methods.
 */
package co.melrotra.store.update;

public abstract class UpdateBaseA {
}
