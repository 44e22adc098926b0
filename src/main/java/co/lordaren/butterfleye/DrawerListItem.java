/*
 * Name and icon resource for one drawer row; an item whose icon is NO_ITEM (-1) reports an empty
 * name and NO_ITEM icon whatever name it was given, so new DrawerListItem("Home", -1) gives "".
 */
package co.lordaren.butterfleye;

class DrawerListItem
{
    private final int NO_ITEM = -1;
    private String mListItemName;
    private int mListItemIconRes = NO_ITEM;

    DrawerListItem(String itemName, int itemIconRes) {
        mListItemName = itemName;
        mListItemIconRes = itemIconRes;
    }

    String getListItemName() {
        return (hasItem()) ? mListItemName : "";
    }

    int getListItemIconRes() {
        return (hasItem()) ? mListItemIconRes : NO_ITEM;
    }

    private boolean hasItem() {
        return mListItemIconRes != NO_ITEM;
    }
}
