/*
 * Holds one server-substituted font together with the vertical offset that goes with it. Both are
 * computed once in the constructor and only read afterwards.
 */
package se.zenmelia.phantom.client;

import java.awt.Font;

class FontEntry
{
    private final int heightOffset;
    private final Font font;


    FontEntry(Phantom phantom, FontManager fontManager, String name, int size, int flags, int heightOffset, int scaleMode)
    {
        this.heightOffset = heightOffset;
        // Flag bit 1 selects bold and bit 2 selects italic; for example, flags 3 gives a bold
        // italic font.
        int attribs = ((flags & 1) != 0 ? Font.BOLD : 0) | ((flags & 2) != 0 ? Font.ITALIC : 0);
        Font baseFont;
        if (scaleMode == 0)
        {
            if ( size >= 400 )
            {
                // Sizes of 400 and above are given in hundredths
                baseFont = new Font(name, attribs, 10);
                // For example, a size of 1050 produces a 10.5-point font derived from a 10-point
                // base.
                baseFont = baseFont.deriveFont(size / 100f);
            }
            else
            {
                baseFont = new Font(name, attribs, size);
            }
        }
        else
        {
            baseFont = new Font(name, attribs, 10);
            // For other scale modes, Plaf.deriveFont sizes the font using the connect frame's
            // graphics.
            baseFont = Plaf.deriveFont(phantom.connectFrame.getGraphics(), baseFont, size, scaleMode);
        }
        // Every entry still goes through the manager's ratio and uniform scaling, the same as
        // fonts built from IDs.
        this.font = fontManager.ratioScaleFont(baseFont);
    }


    Font getFont()
    {
        return font;
    }


    int getHeightOffset()
    {
        return heightOffset;
    }

}
