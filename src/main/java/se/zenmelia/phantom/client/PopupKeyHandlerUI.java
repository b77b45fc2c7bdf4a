package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu UI used with the Windows look and feel. While the menu is open,
 * key presses go to the panel's menu key routing (as with PJPopupMenu), and
 * when it closes the focus goes back to the focus target.
 */
class PopupKeyHandlerUI extends BasicPopupMenuUI implements KeyListener, PopupMenuListener {
    /** May be null. */
    private final PPanel panel;
    private final JPopupMenu popup;
    private Component focusTarget;

    PopupKeyHandlerUI(PPanel panel, JPopupMenu popup) {
        this.panel = panel;
        this.popup = popup;
    }

    /**
     * Sets the component that gets the focus back after the menu.
     */
    void setFocusTarget(Component c) {
        focusTarget = c;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        PanelKeyRouter.processMenuKey(panel, e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        e.consume();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        e.consume();
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /**
     * The listeners are added each time the menu is shown, so they are
     * removed here.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        popup.removeKeyListener(this);
        popup.removePopupMenuListener(this);
        Component c = focusTarget;
        focusTarget = null;
        if(c != null && c.isShowing()) {
            c.requestFocus();
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
