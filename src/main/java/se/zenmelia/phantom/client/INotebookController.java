package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * The control behind a PJTabbedPane.
 */
interface INotebookController
{
	FontManager getFontManager();

	/** The area the custom tab title labels take. */
	Rectangle getTabBox();

	/** Colours and fonts the tabs so the selected one stands out. */
	void updateTabsLook();

	/** Sets the colour of every page title. */
	void setForeground(Color c);
}
