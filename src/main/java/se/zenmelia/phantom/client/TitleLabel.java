package se.zenmelia.phantom.client;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Title strip of an inner application panel (one placed in the browser without a frame of its
 * own).
 */
class TitleLabel extends JLabel {
  TitleLabel(String title) {
    super(title);
    setOpaque(true);
    setBackground(UIManager.getColor("InternalFrame.activeTitleBackground"));
    setForeground(UIManager.getColor("InternalFrame.activeTitleForeground"));
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
  }
}
