/*
 * The walk order DirectoryWalk takes; TOP_DOWN is its only constant.
 */
package unnamed;

public enum WalkOrder {
    TOP_DOWN
}
