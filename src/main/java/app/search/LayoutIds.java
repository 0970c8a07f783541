/*
 * Holds the layout resource ids for the search dialog and its rows.
 */
package app.search;

public final class LayoutIds {

    /*region Layouts*/
    public static final int dialogLayout = R.layout.dialog_search;
    public static final int itemLayout = R.layout.item;
    /*endregion*/

}
