/*
 * Publishes the resource id `R.id.view_tree_view_model_store_owner` as a public constant of a
 * class that cannot be instantiated.
 */
package app.ids;

import com.rentatec.flyme.R;

public final class ViewIds {
    public static final int view_tree_view_model_store_owner;
    private ViewIds() {

    }
    static {
        view_tree_view_model_store_owner = R.id.view_tree_view_model_store_owner;
    }
}
