package se.zenmelia.phantom.client;

import java.awt.Container;

import se.zenmelia.phantom.common.Transaction;

/**
 * Draws a rectangle on a panel.  It can be drawn with a border or without
 * a border.
 */
class RectangleControl extends PControl {

    private PJRectangle panel;

    @Override
    void create(PPanel parent, int index,  Container focusControl,
                Transaction dm, int type)
    {
        super.create(parent, index, focusControl, dm, type);
        // Only type 10 gets a border; every other type draws the rectangle without one.
        boolean border = (getType() == TYPE_FRAME);
        final int color = dm.readByte();
        int size = dm.readByte();
        if ((size & 0x80) != 0) { // sign bit set
            // Sign-magnitude byte: the high bit marks a negative size, so 0x85 gives -5.
            size = -(size & 0x7f);
        }
        panel = new PJRectangle(
                border, size, color, 
                parent.getContainer().getBackground());
        addControl(panel);
    }

    @Override
    void update(Transaction dm) {
        super.update(dm);
    }
}
