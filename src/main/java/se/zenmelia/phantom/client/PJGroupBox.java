/*
 * Paints a group box with a caption. By default it draws a frame whose top edge is broken by the
 * text; when the low alignment bit is set, it draws a heading box stacked on a body box instead.
 * Alignment bit 2 puts the caption at the right and bit 4 centers it; otherwise it sits at the
 * left. A positive borderColor colors the frame's outer line or fills the heading box. setText
 * replaces the caption and its mnemonic index and repaints.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

public class PJGroupBox extends JComponent {

	private final FontManager fontManager;
	private int alignment;
	private int borderColor;
	private String text;
	private int mnemonicIndex;

	public PJGroupBox( FontManager fontManager, int alignment, int borderColor, String text, int mnemonicIndex ) {
		this.fontManager = fontManager;
		this.alignment = alignment;
		this.borderColor = borderColor;
		this.text = text;
		this.mnemonicIndex = mnemonicIndex;
	}

	public boolean isFocusTraversable() {
		return false;
	}

	void setText( String text, int mnemo ) {
		this.text = text;
		this.mnemonicIndex = mnemo;
		repaint();
	}

	public String getText() {
		return text;
	}

	public void paint( Graphics g ) {

		FontMetrics fontMetrics = getFontMetrics( getFont() );

		String text = this.text;
		int textSize = fontMetrics.stringWidth( text );
		int textHeight = fontManager.getFontHeight( fontMetrics );
		int textElbow = fontMetrics.charWidth( 'O' ) / 2;  // 1/2em margin beside the text
		int textDescent = fontManager.getFontDescent( fontMetrics );
		int textGroundLevel = textHeight - textDescent;

		int width = getWidth();
		int height = getHeight();

		g.setColor( getBackground() );
		g.fillRect( 0, 0, width, height );

		final Color darkColor = ColorMapper.createColor( 22 );
		final Color lightColor = ColorMapper.createColor( 24 );

		int textX0;
		// Example: width 200, a 60 px caption and a 4 px elbow give x 199-60-4-3 = 132 on the
		// right, (200-60)/2 = 70 centered, and 3+4 = 7 on the left.
		if ( ( alignment & 2 ) != 0 )  // right
			textX0 = width-1 - textSize - textElbow - 3;
		else if ( ( alignment & 4 ) != 0 )  // center
			textX0 = (width-textSize)/2;
		else  // left
			textX0 = 3 + textElbow;

		int x0, y0, x1, y1;

		// Bit 1 draws a heading box above a separate body box instead of a titled frame.
		boolean etched = ( alignment & 1 ) != 0;

		if ( etched ) {
			// The heading box has a one-pixel line above the text, so the baseline moves down by
			// one.
			textGroundLevel++;
			x0 = 0;
			x1 = width-1;
			y0 = 0;
			y1 = textHeight+1;
			g.setColor( darkColor );
			g.drawLine( x0, y0, x1, y0 );
			g.drawLine( x0, y0+1, x0, y1 );
			g.setColor( lightColor );
			g.drawLine( x1, y0+1, x1, y1 );
			g.drawLine( x0+1, y1, x1-1, y1 );
			if ( borderColor > 0 ) {
				g.setColor( ColorMapper.createColor( borderColor ) );
				g.fillRect( x0+1, y0+1, x1-1, y1-1 );
			}
			x0 = 0;
			x1 = width-1;
			// The body box starts on the row just below the heading box.
			y0 = y1+1;
			y1 = height-1;
			g.setColor( lightColor );
			g.drawLine( x0, y0, x1, y0 );
			g.drawLine( x0, y0+1, x0, y1 );
			g.setColor( darkColor );
			g.drawLine( x1, y0+1, x1, y1 );
			g.drawLine( x0+1, y1, x1-1, y1 );
		} else {
			x0 = 1;
			x1 = width-2;
			// The frame's top line runs through the middle of the caption height. drawRect takes a
			// width and height, so x1 and y1 here are sizes, not end points.
			y0 = textHeight/2+1;
			y1 = height-y0-1;
			g.setColor( darkColor );
			g.drawRect( x0, y0, x1, y1 );
			if ( borderColor > 0 )
				g.setColor( ColorMapper.createColor( borderColor ) );
			else
				g.setColor( lightColor );
			// The lighter line, offset one pixel up and left, pairs with the dark one to give the
			// etched look.
			g.drawRect( x0-1, y0-1, x1, y1 );

			// Clear the frame behind the text
			g.setColor( getBackground() );
			g.fillRect( textX0-1, 0, textSize+2, textHeight );
		}

		g.setColor( getForeground() );
		g.setFont( getFont() );

		if ( !isEnabled() ) {
			// Disabled: white shadow below the grayed text
			g.setColor( Color.white );
			int shift = 1;
			Plaf.drawStringUnderlineCharAt( g, text, mnemonicIndex, textX0+shift, textGroundLevel+shift );
			// The gray text uses the same mapped color as lightColor.
			g.setColor( ColorMapper.createColor( 24 ) );
		}

		Plaf.drawStringUnderlineCharAt( g, text, mnemonicIndex, textX0, textGroundLevel );

	}

}
