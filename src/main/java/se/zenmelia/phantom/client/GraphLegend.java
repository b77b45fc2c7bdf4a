package se.zenmelia.phantom.client;

import java.awt.Color;

import se.zenmelia.phantom.common.Transaction;

/**
 * Legend of a business graph: a name and a colour for each series (for each
 * category in a pie chart).
 * <pre>
 * Index	Type	Name
 * 0		Byte	Position: 0 no legend is shown, 1 right of the graph, 2 below it
 * 1		UShort	Number of entries
 * 3		..	Per entry: String name, Byte colour index (0 = standard colour)
 * </pre>
 */
class GraphLegend {
    /** Colours of entries that have no colour index. */
    private static final Color[] STANDARD_COLORS = {
        new Color(0x3366cc), new Color(0xdc3912), new Color(0xff9900), new Color(0x109618),
        new Color(0x990099), new Color(0x0099c6), new Color(0xdd4477), new Color(0x66aa00)
    };

    final int position;
    final String[] names;
    private final int[] colorIndexes;

    GraphLegend(Transaction t) {
        position = t.readByte();
        int count = t.readUShort();
        names = new String[count];
        colorIndexes = new int[count];
        for(int i = 0; i < count; i++) {
            names[i] = t.readString();
            colorIndexes[i] = t.readByte();
        }
    }

    /**
     * Colour of entry i; entries without a colour index, or beyond the
     * legend, get a standard colour.
     */
    Color getColor(int i) {
        if(i < colorIndexes.length && colorIndexes[i] > 0) {
            return ColorMapper.createColor(colorIndexes[i]);
        }
        return STANDARD_COLORS[i%STANDARD_COLORS.length];
    }
}
