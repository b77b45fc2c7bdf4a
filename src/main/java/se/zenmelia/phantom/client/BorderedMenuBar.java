package se.zenmelia.phantom.client;

import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;

/**
 * Menu bar of a panel (see PMenu.getJMenuBar). Its border is not painted by
 * default; when a Business Bar is placed under the bar, setBorderPainted(true)
 * gives it a one pixel line at the top and the bottom (2 pixels of height).
 */
class BorderedMenuBar extends JMenuBar {

    BorderedMenuBar() {
        setBorderPainted(false);
    }

    @Override
    public void setBorderPainted(boolean b) {
        super.setBorderPainted(b);
        setBorder(b ? BorderFactory.createMatteBorder(1, 0, 1, 0, SystemColor.controlShadow)
                    : BorderFactory.createEmptyBorder());
    }
}
