package app.search;

/**
 * Resource ids of the views the dialog and its rows look up.
 */
public final class ViewIds {

    /*region View IDs*/
    public static final int searchInput = R.id.search_input;
    public static final int recyclerView = R.id.rv_list;
    public static final int itemText = R.id.item_tv_title;
    /*endregion*/

}
