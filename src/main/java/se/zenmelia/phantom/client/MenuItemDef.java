package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Definition of one menu item, as received from the server for the panel
 * menu (PMenu) and for popup menus (MenuGroup).
 * <p>
 * A menu is sent as a list of definitions in pre-order: every item is
 * directly followed by the definitions of its sub items (and theirs).
 * <pre>
 * A menu list (readItems):
 * Index	Type	Name
 * 0		UShort	Number of definitions that follow, all levels counted
 * 2		..	The definitions, in pre-order
 *
 * A definition:
 * Index	Type	Name
 * 0		String	Text, a '~' marks the mnemonic character
 * ..		Byte	Flags: 1 separator before the item, 2 enabled,
 * 				4 selected, 8 hidden
 * ..		UShort	Number of direct sub items, 0 for a plain item
 * ..		UShort	Accelerator key, encoded as KeyMapping.encodeKey, 0 if none
 * ..		Short	Index of the control whose contents enable the item, -1 if none
 * ..		Short	Action value, sent as sub value when a popup item is chosen
 *
 * An item update (update):
 * Index	Type	Name
 * 0		String	Text, a '~' marks the mnemonic character
 * ..		Byte	Flags as above
 * </pre>
 */
class MenuItemDef {
    Mnemonic mnemonic;
    boolean separatorBefore;
    int subItemCount;
    int keyCode;
    int componentIndex;
    int flags;
    int actionValue;

    MenuItemDef(Transaction t) {
        update(t);
        subItemCount = t.readUShort();
        keyCode = t.readUShort();
        componentIndex = t.readShort();
        actionValue = t.readShort();
    }

    /**
     * Reads a menu list: the count, then the definitions in pre-order.
     */
    static MenuItemDef[] readItems(Transaction t) {
        MenuItemDef[] items = new MenuItemDef[t.readUShort()];
        for(int i = 0; i < items.length; i++) {
            items[i] = new MenuItemDef(t);
        }
        return items;
    }

    /**
     * Reads the text and flags of the item.
     */
    void update(Transaction t) {
        mnemonic = new Mnemonic(t.readString());
        flags = t.readByte();
        separatorBefore = (flags & 1) != 0;
    }
}
