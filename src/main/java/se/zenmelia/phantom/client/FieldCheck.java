package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

/**
 * A control that checks its own contents before it gives up the focus.
 */
public interface FieldCheck
{
	/**
	 * @param e      the key that moves the focus, or null
	 * @param target the control that is to receive the focus
	 * @return false when the control keeps the focus
	 */
	boolean isDeFocusAllowed(KeyEvent e, PControl target);
}
