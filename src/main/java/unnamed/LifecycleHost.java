/*
 * Implemented by anything exposing the LifecycleRegistry its observers are added to.
 */
package unnamed;

public interface LifecycleHost {
    LifecycleRegistry getLifecycle();
}
