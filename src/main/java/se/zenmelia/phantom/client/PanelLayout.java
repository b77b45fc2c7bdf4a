package se.zenmelia.phantom.client;

import java.awt.BorderLayout;

/**
 * Layout of a panel's bar container: the panel contents at CENTER, a tool bar at NORTH and a
 * status bar at SOUTH.
 */
class PanelLayout extends BorderLayout {
}
