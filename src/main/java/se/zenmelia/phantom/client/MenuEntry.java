/*
 * Builds one Swing menu item or submenu from the server's item definitions and keeps it current.
 * buildMenu walks the definition array depth-first, filling a shared MenuEntry array so each
 * definition index has its own entry. update applies later server changes to text, mnemonic and
 * state flags, and a click issues an action event for the owning MenuGroup.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.DefaultButtonModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import se.zenmelia.phantom.common.Transaction;

class MenuEntry implements ActionListener
{
  private PPanel panel;
  private MenuGroup owner;
  private MenuItemDef itemDef;
  private EnabledDocumentListener submenuHandler;
  private JMenuItem menuItem;


  MenuEntry(MenuGroup owner, PPanel pnl)
  {
    this.owner = owner;
    panel = pnl;
  }

  /**
   * Consumes menuItems[i] and, for a submenu, all its descendants, returning the next unconsumed
   * index; a submenu at 0 with two leaf children fills items[1] and items[2] and returns 3.
   */
  int buildMenu(MenuEntry[] items, MenuItemDef[] menuItems, JPopupMenu menu, int i, HashSet<Container> containers)
  {
    itemDef = menuItems[i++];
    
    Mnemonic mnemonic = itemDef.mnemonic;
    String text = mnemonic.getText();

    if (itemDef.separatorBefore)
      menu.add(new MenuSeparator());

    int n = itemDef.subItemCount;
    // A subItemCount of zero marks a leaf item; anything else becomes a PJMenu.
    if (n == 0)
    {
      menuItem = new PJMenuItem(text);
      menuItem.setModel(new DefaultButtonModel());

      KeyStroke keyStroke = KeyMapping.getKeyStroke(itemDef.keyCode);
      if (keyStroke != null)
        menuItem.setAccelerator(keyStroke);

      int cIdx = itemDef.componentIndex;
      // Only a non-negative componentIndex gets an EnabledDocumentListener, which release() later
      // uses.
      if (cIdx >= 0)
        submenuHandler = new EnabledDocumentListener(panel, menuItem, cIdx);
      menuItem.addActionListener(this);
      menu.add(menuItem);
    }
    else
    {
      JMenu subMenu = new PJMenu(panel, text);

      for (int j = 0; j < n; j++)
      {
        items[i] = new MenuEntry(owner, panel);
        i = items[i].buildMenu(items, menuItems, subMenu.getPopupMenu(), i, containers);
      }
      menu.add(subMenu);
      menuItem = subMenu;
    }

    mnemonic.setMnemonic(menuItem);    

    // Bit 2 enables, bit 4 selects and bit 8 hides the item.
    int flags = itemDef.flags;
    menuItem.setEnabled((flags & 2) != 0);
    menuItem.setSelected((flags & 4) != 0);
    menuItem.setVisible((flags & 8) == 0);

    // Menus holding hidden items are collected so the caller can pass them to
    // PMenu.processSeparators.
    if (!menuItem.isVisible())
      containers.add(menu);

    return i;
  }


  void release()
  {
    if (submenuHandler != null)
      submenuHandler.registerStates();
  }


  void update(Transaction trans, HashSet<Container> containers)
  {
    itemDef.update(trans);

    Mnemonic mnemonic = itemDef.mnemonic;
    menuItem.setText(mnemonic.getText());
    mnemonic.setMnemonic(menuItem);

    int flags = itemDef.flags;
    menuItem.setEnabled((flags & 2) != 0);
    menuItem.setSelected((flags & 4) != 0);

    boolean visible = (flags & 8) == 0;
    // The parent container is recorded only when visibility actually changes.
    if (visible != menuItem.isVisible())
    {
      menuItem.setVisible(visible);
      if (visible)
        containers.add(menuItem.getParent());
      else
        containers.add(menuItem.getParent());
    }
  }


  public void actionPerformed(ActionEvent event)
  {
    AEvent evt = new AEvent(panel, 6, owner.getTypeId());
    evt.actionSubValue = itemDef.actionValue;

    // subIndex and subValue come from the last showPopup call; -1 means none, and subValue is sent
    // only with a subIndex.
    if (owner.subIndex >= 0)
    {
      Transaction trans = new Transaction();
      trans.appendShort(owner.subIndex);

      if (owner.subValue >= 0)
        trans.appendShort(owner.subValue);

      evt.addTrans = trans;
    }

    evt.issueEvent();
  }
}
