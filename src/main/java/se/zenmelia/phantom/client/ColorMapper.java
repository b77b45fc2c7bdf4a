package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

/**
 * Maps the server's colour indices to colours.
 *
 * Index  Colour
 *  0      none: null, the look and feel's default applies
 *  1-16   fixed: black, navy, dark green, teal, maroon, purple, olive, silver, gray, blue,
 *         green, cyan, red, magenta, yellow, white
 *  17     label text (controlText)
 *  18     window background (window)
 *  19     selection background (textHighlight)
 *  20     selection text (textHighlightText)
 *  21     value text (textText)
 *  22     light 3-D edge (controlLtHighlight)
 *  23     button face, sortable list header (control)
 *  24     grayed text and 3-D shadow edge (textInactiveText)
 *  25     dark 3-D shadow (controlDkShadow)
 *  26     title bar (activeCaption)
 *  27     title bar text (activeCaptionText)
 *  28     tooltip background (info)
 *  29     panel face (Panel.background)
 *  30     tooltip text (infoText)
 *  31     etched highlight (controlHighlight)
 *  32     etched shadow (controlShadow)
 * Indices 17 to 32 follow the look and feel; clearCache drops them when it changes.
 * Any other index gives null.
 */
class ColorMapper
{
	private static final int[] FIXED = {
		0x000000, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0xC0C0C0,
		0x808080, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF
	};

	private static final String[] KEYS = {
		"controlText", "window", "textHighlight", "textHighlightText", "textText",
		"controlLtHighlight", "control", "textInactiveText", "controlDkShadow", "activeCaption",
		"activeCaptionText", "info", "Panel.background", "infoText", "controlHighlight", "controlShadow"
	};

	/** Used when the look and feel does not define a key. */
	private static final Color[] SYSTEM = {
		SystemColor.controlText, SystemColor.window, SystemColor.textHighlight,
		SystemColor.textHighlightText, SystemColor.textText, SystemColor.controlLtHighlight,
		SystemColor.control, SystemColor.textInactiveText, SystemColor.controlDkShadow,
		SystemColor.activeCaption, SystemColor.activeCaptionText, SystemColor.info,
		SystemColor.control, SystemColor.infoText, SystemColor.controlHighlight, SystemColor.controlShadow
	};

	private static final Color[] cache = new Color[33];

	static synchronized Color createColor(int index)
	{
		if(index <= 0 || index >= cache.length)
			return null;
		Color color = cache[index];
		if(color == null)
		{
			if(index <= 16)
				color = new Color(FIXED[index - 1]);
			else
			{
				Color lafColor = UIManager.getColor(KEYS[index - 17]);
				// A plain Color, so a look and feel change does not replace it as a UI resource.
				color = new Color((lafColor != null ? lafColor : SYSTEM[index - 17]).getRGB());
			}
			cache[index] = color;
		}
		return color;
	}

	/** Forgets the colours taken from the look and feel. */
	static synchronized void clearCache()
	{
		for(int i = 17; i < cache.length; i++)
			cache[i] = null;
	}
}
