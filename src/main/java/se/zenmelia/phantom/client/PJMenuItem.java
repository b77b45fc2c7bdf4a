package se.zenmelia.phantom.client;

import javax.swing.JMenuItem;

/**
 * Plain item of a menu received from the server.
 */
class PJMenuItem extends JMenuItem {

    PJMenuItem(String text) {
        super(text);
    }
}
