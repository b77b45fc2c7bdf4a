package se.zenmelia.phantom.client;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Lays out and draws a label's text with the line height and ascent the FontManager gives for
 * its font, as the button renderers do.
 */
class PJLabelUI extends BasicLabelUI
{
	private final FontManager fontManager;

	PJLabelUI(FontManager fontManager)
	{
		this.fontManager = fontManager;
	}

	@Override
	protected String layoutCL(JLabel label, FontMetrics fm, String text, Icon icon, Rectangle viewR,
			Rectangle iconR, Rectangle textR)
	{
		return LabelLayout.layoutCompoundLabel(!label.getComponentOrientation().isLeftToRight(), fontManager,
				fm, text, icon, label.getVerticalAlignment(), label.getHorizontalAlignment(),
				label.getVerticalTextPosition(), label.getHorizontalTextPosition(), viewR, iconR, textR,
				label.getIconTextGap());
	}

	@Override
	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
	{
		super.paintEnabledText(l, g, s, textX, textY + ascentShift(l));
	}

	@Override
	protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY)
	{
		super.paintDisabledText(l, g, s, textX, textY + ascentShift(l));
	}

	/** The base line moves from the font's ascent to the FontManager's. */
	private int ascentShift(JLabel l)
	{
		FontMetrics fm = l.getFontMetrics(l.getFont());
		return fontManager.getFontAscent(fm) - fm.getAscent();
	}
}
