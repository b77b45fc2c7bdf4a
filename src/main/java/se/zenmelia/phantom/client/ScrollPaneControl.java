/*
 * Builds a scroll pane control from a single flag byte. Bit 1 adds an etched border in colour
 * indices 31 and 32, bit 2 makes the horizontal bar always shown (otherwise never), and bit 4 does
 * the same for the vertical bar. Both the pane and its content container take the focus control's
 * background, and the content container takes the parent container's font.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

import se.zenmelia.phantom.common.Transaction;

/**
 * A JScrollPane element.
 */
class ScrollPaneControl extends PControl
{
    private PJScrollPane scrollPane;

    @Override
    void create(PPanel parent, int index, Container focusControl,
                Transaction dm, int type)
    {
        super.create(parent, index, focusControl, dm, type);
        // This flag byte is the only field read after the base class's data.
        final int flags = dm.readByte();
        // Border
        scrollPane = new PJScrollPane(
            parent,
            (flags & 1)
                == 1
            ? (new EtchedBorder(
                ColorMapper.createColor(
                    31),
                ColorMapper.createColor(
                    32))) 
            
            : null
        );

        // Horizontal policy
        scrollPane.setHorizontalScrollBarPolicy(
            (flags & 2)
                == 2
            ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS :
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        // Vertical policy
        scrollPane.setVerticalScrollBarPolicy(
            (flags & 4)
                == 4
            ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS :
            JScrollPane.VERTICAL_SCROLLBAR_NEVER );

        // The same colour goes on both the pane and its content pane so that they match.
        final Color standardBackground = 
            focusControl.getBackground();

        // Set the colors

        scrollPane.setBackground(standardBackground);
        Container cont = scrollPane.getContentPane();

        cont.setBackground(standardBackground);

        cont.setFont(parent.getContainer().getFont());
        addControl(scrollPane);
    }

    /**
     * Returns the content container of the pane, which only exists once `create` has run.
     */
    Container getContentPane() {
        return scrollPane.getContentPane();
    }
}
