package se.zenmelia.phantom.client;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The visible part of a Business Bar (PJBar): the tool bar above or the
 * status bar below the panel. The items are laid out from left to right in
 * bar order, each as wide as its getWidth() and as high as the bar. Items
 * without a width of their own (-1) share the width that is left; when the
 * bar is too narrow, the items that are not of fixed size give way.
 */
public class PJBarVisualComponent extends JPanel {
    /** Space between two items. */
    private static final int GAP = 2;

    private final PJBar bar;

    PJBarVisualComponent(PJBar bar) {
        super(null);
        this.bar = bar;
    }

    /**
     * Lays the bar out again after it was created or updated.
     */
    void doneUpdating() {
        revalidate();
        repaint();
    }

    private int getBarHeight() {
        int height = bar.getFontHeight();
        for(BarControl item : bar.getBarItems()) {
            height = Math.max(height, item.getFontHeight());
        }
        return height;
    }

    @Override
    public Dimension getPreferredSize() {
        if(isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        int width = 0;
        for(BarControl item : bar.getBarItems()) {
            int w = item.getWidth();
            width += (w < 0 ? 4*bar.getFontWidth() : w) + GAP;
        }
        return new Dimension(width, getBarHeight());
    }

    @Override
    public void doLayout() {
        Vector<BarControl> items = bar.getBarItems();
        int n = items.size();
        int[] widths = new int[n];
        int used = 0, shared = 0, sizable = 0;
        for(int i = 0; i < n; i++) {
            BarControl item = items.elementAt(i);
            widths[i] = item.getWidth();
            if(widths[i] < 0) {
                shared++;
            } else {
                used += widths[i];
                if(!item.isFixedSize()) {
                    sizable += widths[i];
                }
            }
        }
        int left = getWidth() - used - GAP*Math.max(n - 1, 0);
        for(int i = 0; i < n; i++) {
            if(widths[i] < 0) {
                widths[i] = left > 0 ? left/shared : 0;
            } else if(left < 0 && sizable > 0 && !items.elementAt(i).isFixedSize()) {
                widths[i] = Math.max(0, widths[i] + (int)((long)left*widths[i]/sizable));
            }
        }
        int height = getHeight();
        int x = 0;
        for(int i = 0; i < n; i++) {
            items.elementAt(i).setBounds(x, 0, widths[i], height, height);
            x += widths[i] + GAP;
        }
    }
}
