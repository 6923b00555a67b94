// Stand-in for dialogs.ListItem (from a list dialog library not served by Maven Central): one entry
// of a ListDialog, taken from a menu item.
package dialogs;

public class ListItem {
    private final int itemId;
    final CharSequence title;

    public ListItem(int itemId, CharSequence title) {
        this.itemId = itemId;
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }
}
