/*
 * An empty final class that holds no fields or methods.
 */
package co.obdelor.desktop;

public final class WryActivityKt {
}
