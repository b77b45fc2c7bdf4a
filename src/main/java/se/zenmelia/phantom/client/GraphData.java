package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Values of a business graph (BarGraphControl): one or more series with a
 * value for each category.
 * <pre>
 * Index	Type	Name
 * 0		UShort	Number of series
 * 2		UShort	Number of categories (values per series)
 * 4		Double	The values, series by series
 * </pre>
 */
class GraphData {
    final double[][] values;

    GraphData(Transaction t) {
        int seriesCount = t.readUShort();
        int categoryCount = t.readUShort();
        values = new double[seriesCount][categoryCount];
        for(int s = 0; s < seriesCount; s++) {
            for(int c = 0; c < categoryCount; c++) {
                values[s][c] = t.readDouble();
            }
        }
    }

    int getCategoryCount() {
        return values.length == 0 ? 0 : values[0].length;
    }
}
