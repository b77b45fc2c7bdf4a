package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.MenuSelectionManager;

/**
 * Routes key presses to the open menu path of a panel (menu bar menus and popup menus): the menu
 * elements on the selected path get the key (mnemonics, menu key listeners) and consume it when
 * they handle it. Keys not consumed go on to normal processing, where the menu key bindings
 * (arrows, Enter, Escape) act.
 */
class PanelKeyRouter {
  static void processMenuKey(PPanel panel, KeyEvent e) {
    MenuSelectionManager manager = MenuSelectionManager.defaultManager();
    if (manager.getSelectedPath().length == 0)
      return;
    manager.processKeyEvent(e);
  }
}
