/*
 * The single callback the sheet calls when its action button is pressed.
 */
package app.feed.dialog;

/** The fragment that answers the article sheet's action button. */
public interface SheetActionListener {
    void onSheetAction();
}
