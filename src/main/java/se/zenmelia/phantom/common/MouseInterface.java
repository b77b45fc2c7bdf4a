package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Takes over a TerminalWindow's mouse handling and mark; installed with
 * TerminalWindow.setMouseExit.
 */
public interface MouseInterface {
	public void setTerminalWindow(TerminalWindow w);

	public void updateMenus();

	public void handleMouseEvent(MouseEvent e);

	public void removeMark();

	public void paint(Graphics g, TerminalWindow w, int leftMargin, int topMargin, int charWidth, int charHeight);

	/** col and row are -1 for the whole area. */
	public Color getBackground(Color def, int col, int row);

	public void setDimensions(int charWidth, int charHeight, int leftMargin, int topMargin, int cols, int rows);

	public void initialize();

	public void removeExcludedPopup();

	public Rectangle getMark();
}
