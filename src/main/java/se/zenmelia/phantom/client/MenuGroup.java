package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;

import se.zenmelia.phantom.common.Transaction;

/**
* An instance of this class represents a menu bar or a popup menu as received
* from the server.
*/

class MenuGroup
{
  private final PPanel panel;
  private final MenuEntry[] items;
  private final int baseId, typeId;
  private final PJPopupMenu popupMenu;

/**
* The following fields hold the sub index and sub value passed when the popup
* menu is shown; they are sent along with the action event of a menu item.
*/

  int subIndex = -1, subValue = -1;
  

/**
* Constructs a MenuGroup instance, building a popup menu from the supplied
* menu item definitions.
*/

  MenuGroup(PPanel pnl, MenuItemDef[] menuItems, int base, int type)
  {
    HashSet containers = new HashSet();
    
    panel = pnl;
    baseId = base;
    typeId = type;

    int n = menuItems.length;

    popupMenu = new PJPopupMenu(pnl);
    
    items = new MenuEntry[n];
    // buildMenu returns the index of the next top level item
    for (int i = 0; i < n;)
    {
      items[i] = new MenuEntry(this, pnl);
      i = items[i].buildMenu(items, menuItems, popupMenu, i, containers);
    }

    PMenu.processSeparators(containers);
  }

/**
* Returns the base ID supplied in the constructor.
*/

  int getBaseId()
  {
    return baseId;
  }
  
/**
* Returns the type ID supplied in the constructor.
*/

  int getTypeId()
  {
    return typeId;    
  }
  
  void releaseItems()
  {
    for (int i = 0, n = items.length; i < n; i++)
      items[i].release();
  }


/**
* Updates a menu or submenu entry according to a Transaction from the server.
*/

  void updateItem(Transaction trans, HashSet<Container> containers)
  {
    int idx = trans.readUShort() - 500;
    MenuEntry item = items[idx];
    item.update(trans, containers);
  }

/**
* Display the popup menu at the specified location in the PPanel we were
* initialized with.
*/

  void show(Component invoker, int x, int y)
  {
    showPopup(invoker, x, y, -1, -1);
  }

/**
* Display the popup menu at the specified location in the PPanel we were
* initialized with.
*/

  void showPopup(Component invoker, int x, int y, int subIdx, int subVal)
  {
    subValue = subVal;
    subIndex = subIdx;
    PMenu.showPopupMenu(panel, popupMenu, invoker, x, y);
  }

/**
* Display the popup menu at the specified location in the PPanel we were
* initialized with.
*/

  void showPopupFrom(Component invoker, int x, int y, MenuGroup pricipal, int subIdx, int subVal)
  {
    subValue = subVal;
    subIndex = subIdx;

    PJPopupMenu popup = popupMenu;
    PMenu.showPopupMenu(panel, popup, invoker, x, y);
  }
}
