package se.zenmelia.phantom.common;

import java.awt.Graphics;

/**
 * Paints over a TerminalWindow's grid; installed with TerminalWindow.setPaintExit.
 */
public interface PaintInterface {
	public void paint(Graphics g, TerminalWindow w, int leftMargin, int topMargin, int charWidth, int charHeight);
}
