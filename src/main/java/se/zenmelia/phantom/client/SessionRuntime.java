package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * The runtime settings of a session, given by the server with the session (operations 20 and 23
 * of SessionManager), and the reading of a panel's popup menus.
 *
 * <pre>
 * Runtime flags:
 * 0x01	terminal mode: the main panel is fronted by the terminal
 * 0x02	menu hidden
 * 0x04	maximize panels
 * 0x08	maximize application panel
 * 0x10	pass PF keys to the server
 * 0x20	alternate action key
 * 0x40	mouse tracking on every control
 * 0x80	active: no edit or copy items in the main panel's context menu
 *
 * Popup menus of a panel (createPopupMenus):
 * Index	Type	Name
 * 0		Byte	Number of popup menus, 0 for none
 * Thereafter for each popup menu:
 *   0		UShort	Base id, the popup menu index the controls name
 *   2		UShort	Type id, sent as action index when an item is chosen
 *   4		..	Menu list, as MenuItemDef.readItems reads it
 * </pre>
 */
class SessionRuntime {
  volatile int flags;

  SessionRuntime(int flags) {
    this.flags = flags;
  }

  boolean isTerminalMode() {
    return (flags & 0x01) != 0;
  }

  boolean isMenuHidden() {
    return (flags & 0x02) != 0;
  }

  boolean isMaximizePanels() {
    return (flags & 0x04) != 0;
  }

  boolean isMaximizeApplication() {
    return (flags & 0x08) != 0;
  }

  boolean isPassPFKeys() {
    return (flags & 0x10) != 0;
  }

  boolean isAlternateActionKeyEnabled() {
    return (flags & 0x20) != 0;
  }

  boolean isMouseTrackingEnabled() {
    return (flags & 0x40) != 0;
  }

  boolean isActive() {
    return (flags & 0x80) != 0;
  }

  MenuGroup[] createPopupMenus(PPanel panel, Transaction t) {
    int count = t.readByte();
    if (count == 0) {
      return null;
    }
    MenuGroup[] groups = new MenuGroup[count];
    for (int i = 0; i < count; i++) {
      int baseId = t.readUShort();
      int typeId = t.readUShort();
      groups[i] = new MenuGroup(panel, MenuItemDef.readItems(t), baseId, typeId);
    }
    return groups;
  }
}
