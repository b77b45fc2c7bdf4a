package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

/**
 * Panel-level listener for key presses on the panel's controls.
 */
interface KeyPressedListener {
  void processKeyPressed(KeyEvent e, PControl control);
}
