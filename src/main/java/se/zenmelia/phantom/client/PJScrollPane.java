package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class PJScrollPane extends JScrollPane {
  private PJPanel contentPanel;
  private PPanel pPanel;

  public PJScrollPane(PPanel pPanel, Border border) {
    this.pPanel = pPanel;

    // Each arrow-button step scrolls 16 pixels in either direction.
    getHorizontalScrollBar().setUnitIncrement(16);
    getVerticalScrollBar().setUnitIncrement(16);

    if (pPanel != null) {
      // With a null pPanel, contentPanel stays null, the viewport has no view and getContentPane
      // returns null.
      contentPanel = new PJPanel(pPanel, new PanelAdapter(pPanel));
    }

    if (border == null) {
      // If no border is given, force an empty border to be used.
      border = BorderFactory.createEmptyBorder();
    }

    setBorder(border);
    setViewportView(contentPanel);

    // Enabling the masks delivers mouse and motion events to this pane even when no listener is
    // registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

    removeScrollKeys();
  }

  private void removeScrollKeys() {
    // Remove default actions on the scroll pane for keystrokes that can cause scrolling.
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
  }

  @Override
  public void updateUI() {
    // Updating the UI re-registers the scroll keys, so remove them again.
    super.updateUI();
    removeScrollKeys();
  }

  @Override
  public boolean isOpaque() {
    // Always report the scroll pane as opaque.
    return true;
  }

  PJPanel getContentPane() {
    return contentPanel;
  }

  PPanel getPPanel() {
    return pPanel;
  }

}
