package se.zenmelia.phantom.client;

import javax.swing.JRootPane;

/**
 * Root pane of the internal panel frames (PanelFrame).
 */
class FrameRootPane extends JRootPane {
}
