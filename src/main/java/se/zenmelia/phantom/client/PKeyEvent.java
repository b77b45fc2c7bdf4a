package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Copy of a key event, re-targeted to another component. Used for type-ahead play-back; being a
 * PKeyEvent marks it as already played back, so it is never queued again.
 */
public class PKeyEvent extends KeyEvent {
  public PKeyEvent(Component source, KeyEvent e) {
    super(source, e.getID(), e.getWhen(), e.getModifiers() | e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(),
        e.getKeyLocation());
  }
}
