package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.lang.ref.WeakReference;

import javax.swing.JMenuBar;

/**
 * Remembers the control that had focus when a panel sent a request that takes focus away from it
 * (PPanel.removeRestoreFocus), and gives the focus back once the server's reply has been applied
 * (SessionManager calls restore when the session is unlocked). The focus is given back only if
 * the control is still showing and nothing else took the focus in between (the focus is still
 * where removeFocus put it: on a menu bar, or nowhere).
 */
class FocusRestorer {
  private static WeakReference<PControl> remembered;

  static synchronized void remember(PControl control) {
    remembered = new WeakReference<PControl>(control);
  }

  /** AWT thread only. */
  static void restore() {
    PControl control;
    synchronized (FocusRestorer.class) {
      control = remembered == null ? null : remembered.get();
      remembered = null;
    }
    if (control == null)
      return;
    Component c = control.getComponent();
    if (c == null || !c.isShowing())
      return;
    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (owner == null || owner instanceof JMenuBar)
      c.requestFocusInWindow();
  }
}
