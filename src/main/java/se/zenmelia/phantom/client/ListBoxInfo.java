package se.zenmelia.phantom.client;

import java.awt.Font;
import java.util.ArrayList;

public class ListBoxInfo {
    public final ArrayList<ListBoxInfoColumn>
                    columns;
    public int      firstVisibleLine;


    /**
     * columnCount only sizes the list; no columns are created here.
     */
    ListBoxInfo(int columnCount) {
        columns = new ArrayList<>(columnCount);
    }


    ListBoxInfoColumn addColumn() {
        //
        // Add a new column.
        //

        ListBoxInfoColumn column;

        // The column's position is the order in which addColumn was called.
        columns.add(column = new ListBoxInfoColumn());
        return column;
    }


    public int getLineCount() {
        //
        // Return line count; that is, the maximum
        // line-count of all columns.
        //

        int lineCount;

        lineCount = 0;
        // Columns may hold different numbers of cells, so the longest one sets the count; no
        // columns gives 0.
        for (ListBoxInfoColumn column : columns)
            lineCount = Math.max(lineCount, column.cells.size());

        return lineCount;
    }


    public static class ListBoxInfoCell {
        //
        // Column cell info:  text, font, if tagged ('selected').
        //

        public Font      font;
        public String    text;
        public boolean   isSelected;
        public int       adjust;
    }


    public static class ListBoxInfoColumn {
        //
        // Column info, incl. header cell & value cells
        //

        public final ArrayList<ListBoxInfoCell>
                                    cells;
        public ListBoxInfoCell      header;
        public int                  width;


        public ListBoxInfoColumn() {
            super();
            cells = new ArrayList<>();
        }


        ListBoxInfoCell addHeader() {
            //
            // Create new, or overwrite existing header cell.
            //

            header = new ListBoxInfoCell();
            return header;
        }


        ListBoxInfoCell addCell() {
            //
            // Add new data cell.
            //

            ListBoxInfoCell listBoxCell;

            cells.add(listBoxCell = new ListBoxInfoCell());
            return listBoxCell;
        }


        /**
         * Shorter columns give "" past their end; a cell whose text was never set gives null.
         */
        public String getCellText(int line) {
            //
            // Return string for sub-cell of given line, or "".
            //

            if (line < 0
                    || line >= cells.size())
                return "";

            return cells.get(line).text;
        }
    }

}
