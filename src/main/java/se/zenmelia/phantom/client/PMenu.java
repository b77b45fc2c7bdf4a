package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.zenmelia.phantom.common.Transaction;

/**
 * The menu of a panel, shown as the menu bar of its frame or, when the
 * server asks for it, as a popup menu on the panel.
 * <p>
 * Read from the panel creation data right after the base contents:
 * <pre>
 * Index	Type	Name
 * 0		Byte	Menu flags: 1 the menu is shown as a popup menu
 * 1		..	The items, a menu list as described in MenuItemDef
 * </pre>
 * The item at position n of the list (pre-order) has the id 1000 + n. The id
 * is sent as action (type 3) when the item is chosen, and it addresses the
 * item in a panel update, followed by an item update as described in
 * MenuItemDef. A notebook page cannot carry a menu bar, so its items are
 * always shown as a popup menu.
 */
class PMenu implements ActionListener, ChangeListener {
    private final PPanel panel;
    private final MenuItemDef[] defs;
    private final JMenuItem[] items;
    private final JMenu[] parents;
    private final EnabledDocumentListener[] enablers;
    private final boolean asPopup;
    private BorderedMenuBar bar;
    private PJPopupMenu popup;
    private JComponent focusComponent;

    PMenu(PPanel panel, Transaction t, boolean dialogWindowFrame, boolean noteBookPage) {
        this.panel = panel;
        int menuFlags = t.readByte();
        defs = MenuItemDef.readItems(t);
        int n = defs.length;
        items = new JMenuItem[n];
        parents = new JMenu[n];
        enablers = new EnabledDocumentListener[n];
        asPopup = n > 0 && ((menuFlags & 1) != 0 || noteBookPage);

        Container top;
        if(asPopup) {
            top = popup = new PJPopupMenu(panel);
        } else if(n > 0) {
            top = bar = new BorderedMenuBar();
        } else {
            return;
        }
        HashSet<Container> containers = new HashSet<Container>();
        for(int i = 0; i < n;) {
            i = build(i, top, null, containers);
        }
        processSeparators(containers);
    }

    /**
     * Builds the item at position i and its sub items into target.
     * Returns the position of the next item on the level of target.
     */
    private int build(int i, Container target, JMenu parent, HashSet<Container> containers) {
        int index = i++;
        MenuItemDef def = defs[index];
        if(def.separatorBefore && !(target instanceof JMenuBar)) {
            target.add(new MenuSeparator());
        }
        JMenuItem item;
        String text = def.mnemonic.getText();
        if(def.subItemCount == 0) {
            item = new PJMenuItem(text);
            KeyStroke keyStroke = KeyMapping.getKeyStroke(def.keyCode);
            if(keyStroke != null) {
                item.setAccelerator(keyStroke);
            }
            if(def.componentIndex >= 0) {
                enablers[index] = new EnabledDocumentListener(panel, item, def.componentIndex);
            }
            item.addActionListener(this);
        } else {
            JMenu menu = new PJMenu(panel, text);
            for(int j = 0; j < def.subItemCount; j++) {
                i = build(i, menu.getPopupMenu(), menu, containers);
            }
            item = menu;
        }
        items[index] = item;
        parents[index] = parent;
        target.add(item);
        def.mnemonic.setMnemonic(item);
        item.setEnabled((def.flags & 2) != 0);
        item.setSelected((def.flags & 4) != 0);
        item.setVisible((def.flags & 8) == 0);
        if(!item.isVisible()) {
            containers.add(target);
        }
        return i;
    }

    /**
     * Returns the menu bar, or null if the menu has no bar. When the bar is
     * only requested to measure the session's standard menu height, a bar
     * with one menu is returned.
     */
    JMenuBar getJMenuBar(boolean forMeasuring) {
        if(forMeasuring) {
            JMenuBar measureBar = new BorderedMenuBar();
            measureBar.add(new JMenu("M"));
            return measureBar;
        }
        return bar;
    }

    static int getStdHeight(JMenuBar bar) {
        int height = bar.getHeight();
        return height > 0 ? height : bar.getPreferredSize().height;
    }

    boolean isMenuVisible() {
        return bar != null;
    }

    boolean isMenuAsPopupMenu() {
        return asPopup;
    }

    void showPopupMenu(Component c, int x, int y) {
        if(popup != null) {
            showPopupMenu(panel, popup, c, x, y);
        } else {
            PJPopupMenu.show(panel, c, x, y);
        }
    }

    static void showPopupMenu(PPanel p, JPopupMenu popup, Component invoker, int x, int y) {
        PJPopupMenu.show(p, popup, invoker, x, y);
    }

    /**
     * Selects the first menu of the bar (F10). Returns false if there is none.
     */
    boolean activateBar() {
        for(int i = 0; i < items.length; i++) {
            if(parents[i] == null && items[i] instanceof JMenu && isActive(i)) {
                return select(i, false);
            }
        }
        return false;
    }

    /**
     * Handles a mnemonic of the menu bar. Mode 0 opens the menu whose mnemonic
     * is the key of e (Alt+key) or, without e, keyChar; mode 1 only tells
     * whether the bar has the mnemonic keyChar; mode 2 opens the menu of keyChar.
     */
    boolean processKeyMnemonic(KeyEvent e, int keyChar, int mode) {
        if(bar == null) {
            return false;
        }
        char ch = Character.toUpperCase((char)keyChar);
        if(e != null) {
            int code = e.getKeyCode();
            boolean letterOrDigit = (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) || (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z);
            ch = letterOrDigit ? (char)code : Character.toUpperCase(e.getKeyChar());
        }
        for(int i = 0; i < items.length; i++) {
            if(parents[i] == null && isActive(i) && defs[i].mnemonic.getMnemonic() == ch) {
                if(mode == 1) {
                    return true;
                }
                if(!select(i, true)) {
                    return false;
                }
                if(e != null) {
                    e.consume();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the top level item i of the bar; a plain item is chosen.
     */
    private boolean select(int i, boolean open) {
        JMenuItem item = items[i];
        if(!(item instanceof JMenu)) {
            fire(i);
            return true;
        }
        Container parent = item.getParent();
        if(!(parent instanceof JMenuBar) || !item.isShowing()) {
            return false;
        }
        JMenu menu = (JMenu)item;
        MenuElement[] path = open ? new MenuElement[] { (JMenuBar)parent, menu, menu.getPopupMenu() }
                                  : new MenuElement[] { (JMenuBar)parent, menu };
        MenuSelectionManager manager = MenuSelectionManager.defaultManager();
        manager.removeChangeListener(this);
        manager.setSelectedPath(path);
        manager.addChangeListener(this);
        return true;
    }

    /**
     * When the bar closes, focus goes back to the control that had it.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        MenuSelectionManager manager = MenuSelectionManager.defaultManager();
        if(manager.getSelectedPath().length == 0) {
            manager.removeChangeListener(this);
            JComponent c = focusComponent;
            if(c != null && c.isShowing()) {
                c.requestFocus();
            }
        }
    }

    boolean hasActionKey(int encodedKey) {
        return findActionKey(encodedKey) >= 0;
    }

    boolean processActionKey(int encodedKey) {
        int i = findActionKey(encodedKey);
        if(i < 0) {
            return false;
        }
        for(int j = i; j >= 0; j = parentIndex(j)) {
            if(!isActive(j)) {
                return false;
            }
        }
        fire(i);
        return true;
    }

    private int findActionKey(int encodedKey) {
        for(int i = 0; encodedKey > 0 && i < defs.length; i++) {
            if(defs[i].subItemCount == 0 && defs[i].keyCode == encodedKey) {
                return i;
            }
        }
        return -1;
    }

    private int parentIndex(int i) {
        return indexOf(parents[i]);
    }

    private int indexOf(Object item) {
        for(int i = 0; item != null && i < items.length; i++) {
            if(items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    private boolean isActive(int i) {
        return items[i].isEnabled() && items[i].isVisible();
    }

    private void fire(int i) {
        AEvent.sendControlOrMenuCommand(panel, 1000 + i);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int i = indexOf(e.getSource());
        if(i >= 0) {
            fire(i);
        }
    }

    void saveFocusComponent(JComponent c, PControl pc) {
        focusComponent = c;
    }

    void updateStates() {
        for(EnabledDocumentListener enabler : enablers) {
            if(enabler != null) {
                enabler.registerStates();
            }
        }
    }

    /**
     * Reads the update of item id (1000 and up); parents whose items change
     * visibility go into pendingSeparators.
     */
    void update(int node, Transaction t, HashSet pendingSeparators) {
        int i = node - 1000;
        MenuItemDef def = defs[i];
        def.update(t);
        JMenuItem item = items[i];
        item.setText(def.mnemonic.getText());
        def.mnemonic.setMnemonic(item);
        item.setEnabled((def.flags & 2) != 0);
        item.setSelected((def.flags & 4) != 0);
        boolean visible = (def.flags & 8) == 0;
        if(visible != item.isVisible()) {
            item.setVisible(visible);
            if(item.getParent() != null) {
                pendingSeparators.add(item.getParent());
            }
        }
    }

    JMenuItem getItem(int id) {
        return items[id - 1000];
    }

    JMenu getParent(JMenuItem item) {
        int i = indexOf(item);
        return i < 0 ? null : parents[i];
    }

    /**
     * Shows the separators of each container that stand between visible
     * items, and hides leading, trailing and repeated ones.
     */
    static void processSeparators(HashSet<? extends Container> containers) {
        for(Container c : containers) {
            Component pending = null;
            boolean itemBefore = false;
            for(Component comp : c.getComponents()) {
                if(comp instanceof MenuSeparator) {
                    comp.setVisible(false);
                    if(itemBefore && pending == null) {
                        pending = comp;
                    }
                } else if(comp.isVisible() && !(comp instanceof JSeparator)) {
                    if(pending != null) {
                        pending.setVisible(true);
                        pending = null;
                    }
                    itemBefore = true;
                }
            }
        }
    }
}
