package se.zenmelia.phantom.client;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Lays out a label's icon and text like SwingUtilities.layoutCompoundLabel, but with the line
 * height, ascent and descent the FontManager gives for the font, so text is placed the way the
 * server measured it.
 */
class LabelLayout
{
	/**
	 * @param rightToLeft resolves LEADING and TRAILING for right-to-left text, as the component's
	 *                    orientation does in the Swing form
	 * @return the text to paint, clipped with "..." where it does not fit
	 */
	static String layoutCompoundLabel(boolean rightToLeft, FontManager fontManager, FontMetrics fm,
			String text, Icon icon, int verticalAlignment, int horizontalAlignment,
			int verticalTextPosition, int horizontalTextPosition, Rectangle viewR, Rectangle iconR,
			Rectangle textR, int textIconGap)
	{
		if(rightToLeft)
		{
			horizontalAlignment = mirror(horizontalAlignment);
			horizontalTextPosition = mirror(horizontalTextPosition);
		}
		return SwingUtilities.layoutCompoundLabel(new SpacedMetrics(fm, fontManager), text, icon,
				verticalAlignment, horizontalAlignment, verticalTextPosition, horizontalTextPosition,
				viewR, iconR, textR, textIconGap);
	}

	private static int mirror(int position)
	{
		if(position == SwingConstants.LEADING)
			return SwingConstants.RIGHT;
		if(position == SwingConstants.TRAILING)
			return SwingConstants.LEFT;
		return position;
	}

	/** Font metrics whose vertical measures come from the FontManager. */
	private static class SpacedMetrics extends FontMetrics
	{
		private final FontMetrics fm;
		private final int height, ascent, descent;

		SpacedMetrics(FontMetrics fm, FontManager fontManager)
		{
			super(fm.getFont());
			this.fm = fm;
			height = fontManager.getFontHeight(fm);
			ascent = fontManager.getFontAscent(fm);
			descent = fontManager.getFontDescent(fm);
		}

		@Override
		public int getHeight()
		{
			return height;
		}

		@Override
		public int getAscent()
		{
			return ascent;
		}

		@Override
		public int getDescent()
		{
			return descent;
		}

		@Override
		public int getLeading()
		{
			return Math.max(0, height - ascent - descent);
		}

		@Override
		public int charWidth(char ch)
		{
			return fm.charWidth(ch);
		}

		@Override
		public int charWidth(int codePoint)
		{
			return fm.charWidth(codePoint);
		}

		@Override
		public int stringWidth(String s)
		{
			return fm.stringWidth(s);
		}

		@Override
		public int charsWidth(char[] data, int off, int len)
		{
			return fm.charsWidth(data, off, len);
		}

		@Override
		public int[] getWidths()
		{
			return fm.getWidths();
		}
	}
}
