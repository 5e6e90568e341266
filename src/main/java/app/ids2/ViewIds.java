/*
 * Holds one fixed view-tree identifier; the private constructor blocks instantiation.
 */
package app.ids2;

public final class ViewIds {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131296653;
    }

    private ViewIds() {
    }
}
