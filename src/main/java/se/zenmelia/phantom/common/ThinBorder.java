package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * One pixel wide border for status labels and Business Bar items.
 * Type 0 (<code>BevelBorder.RAISED</code>) is lit at the top left,
 * type 1 (<code>BevelBorder.LOWERED</code>) at the bottom right, and
 * type 2 is a flat line in the shadow colour on all sides.
 * The border holds no state of its component, so one instance can be shared.
 */
public class ThinBorder implements Border {
    /** Style of the border: 0 raised, 1 lowered, 2 flat. */
    private final int type;

    public ThinBorder(int type) {
        this.type = type;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color background = c.getBackground();
        if(background == null) {
            background = Color.lightGray;
        }
        Color light = background.brighter();
        Color dark = background.darker();
        Color topLeft = type == 0 ? light : dark;
        Color bottomRight = type == 1 ? light : dark;
        Color old = g.getColor();
        g.setColor(topLeft);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(bottomRight);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.setColor(old);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }
}
