package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * The "no border" of entry fields and multi-line edits under the Nimbus look. Nimbus paints a
 * field's background only inside its own border, so this border fills its narrow edge with the
 * field's background instead of leaving a frame.
 */
class NimbusBorder implements Border
{
	private static final int EDGE = 2;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(c.getBackground());
		g.fillRect(x, y, width, EDGE);
		g.fillRect(x, y + height - EDGE, width, EDGE);
		g.fillRect(x, y, EDGE, height);
		g.fillRect(x + width - EDGE, y, EDGE, height);
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		return new Insets(EDGE, EDGE, EDGE, EDGE);
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}
}
