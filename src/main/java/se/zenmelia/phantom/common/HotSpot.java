package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * A clickable run of text on one terminal row. Each subclass serves twice: one instance is the
 * creator that parses rows (see parse), and the spots it finds are instances of its own kind.
 */
public abstract class HotSpot {
    /** Set by initialize; a creator that is not active finds no spots. */
    protected boolean active;
    /** The spot's screen text. */
    protected String text;
    /** First column and number of columns of the spot in its row. */
    protected int column, length;

    public abstract void initialize(String parameters, boolean active);

    /** Called on a spot made as a copy of original; the base keeps nothing. */
    public void onCreate(HotSpot original) {
    }

    /** True while ch may still be part of a spot. */
    public abstract boolean continueChecking(char[] chars, char ch, int i0, int i);

    /**
     * Looks for a spot starting at start in chars[start..stop); adds it to spots and returns the
     * index after it, or returns start when there is none.
     */
    public abstract int check(char[] chars, List<HotSpot> spots, int start, int stop);

    public abstract void activate(TerminalWindow w);

    protected void addHotSpot(HotSpot spot, char[] chars, List<HotSpot> spots, int start, int length) {
        spot.column = start;
        spot.length = length;
        spot.text = new String(chars, start, length);
        spots.add(spot);
    }

    /**
     * Returns a new list of the spots in one row. A candidate starts at every word; a word that
     * gives no spot is skipped.
     */
    public List<HotSpot> parse(char[] rowText, List<HotSpot> currentRowSpots) {
        List<HotSpot> spots = new ArrayList<HotSpot>();
        for (int i = 0; active && i < rowText.length;) {
            int i0 = i;
            if (!continueChecking(rowText, rowText[i], i0, i))
                ++i;
            else if ((i = check(rowText, spots, i0, rowText.length)) == i0)
                while (i < rowText.length && continueChecking(rowText, rowText[i], i0, i))
                    ++i;
        }
        return spots;
    }

    public boolean isInside(int col) {
        return col >= column && col < column + length;
    }

    public void fillCharBackground(Graphics g, int col, int row, int x, int y, int cx, int cy, Color[] colors) {
    }

    /** Spot text is drawn in palette slot 16. */
    public void setTextColor(Graphics g, int col, int row, int x, int y, int cx, int cy, Color[] colors) {
        if (colors.length > 16)
            g.setColor(colors[16]);
    }

    public void postPaint(Graphics g, int col, int row, int x, int y, int cx, int cy) {
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        HotSpot spot = (HotSpot) o;
        return spot.column == column && spot.length == length && spot.text.equals(text);
    }

    public int hashCode() {
        return column * 31 + length;
    }
}
