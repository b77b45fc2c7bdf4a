package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Receives what the user does in a TerminalWindow: keys, typed characters, cursor clicks, marks
 * and menu requests.
 */
public interface TerminalWindowListener {
	/** A key to send; e is null for the status line's action button. */
	public void sendKey(KeyEvent e, boolean rightCtrl);

	/** A host function key, e.g. from a clicked hot spot. */
	public void sendHostKey(int key);

	public void sendCharacter(char ch);

	/** Returns true when the window may move its cursor to col, row. */
	public boolean setCursor(int col, int row);

	public boolean checkPrintWindow(KeyEvent e);

	public boolean onPopup(MouseEvent e);

	/** type 8: the mark was set or changed to area; type 9: the mark was removed (area null). */
	public void onClipboard(int type, Rectangle area);

	/** Returns the background for the cell, or null to keep def. */
	public Color getBackground(Color def, int col, int row);

	public boolean onActivateMenu(char mnemonic);

	public boolean onActivateMenu(boolean popup);
}
