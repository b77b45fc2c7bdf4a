package se.zenmelia.phantom.client;

import javax.swing.JPopupMenu;

/**
 * Separator of a menu received from the server. PMenu.processSeparators
 * shows or hides it according to the visible items around it.
 */
class MenuSeparator extends JPopupMenu.Separator {
}
