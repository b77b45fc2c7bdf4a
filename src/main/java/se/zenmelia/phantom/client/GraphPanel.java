package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Draws the business graph of a BarGraphControl. The chart type of the
 * control selects the drawing: 0 bars, 1 lines, 2 pie (first series). Bit 1
 * of the chart style adds grid lines. The axis record gives the title of the
 * value axis (label), its range (minScale to maxScale unless autoSize, where
 * the range follows the values and includes 0) and the category labels
 * (children).
 */
class GraphPanel extends JComponent {
    private final BarGraphControl owner;
    private GraphData data;
    private GraphLegend legend;
    private ControlRecord axis;
    private GraphTitle title;

    GraphPanel(BarGraphControl owner, PPanel panel, GraphData d, GraphLegend l, ControlRecord axis, GraphTitle t) {
        this.owner = owner;
        setOpaque(true);
        setBackground(Color.white);
        setData(d, l, axis, t);
    }

    void setData(GraphData d, GraphLegend l, ControlRecord axis, GraphTitle t) {
        data = d;
        legend = l;
        this.axis = axis;
        title = t;
    }

    /**
     * Removes the graph; the panel stays empty until new data arrives.
     */
    void reset() {
        data = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        drawGraph(g, getWidth(), getHeight());
    }

    /**
     * Prints the graph on a page of the given size (the origin is already
     * moved by the page margin).
     */
    void printGraph(Graphics g, int pageWidth, int pageHeight) {
        g.setFont(getFont());
        drawGraph(g, pageWidth - 40, pageHeight - 40);
    }

    private void drawGraph(Graphics g, int width, int height) {
        GraphData d = data;
        if(d == null) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();
        int pad = Math.max(owner.charWidth, 4);
        g.setColor(getForeground());
        int top = pad;
        if(title.text.length() > 0) {
            g.drawString(title.text, (width - fm.stringWidth(title.text))/2, top + fm.getAscent());
            top += lineHeight + pad;
        }

        boolean pie = owner.chartType == 2;
        int entries = pie ? d.getCategoryCount() : d.values.length;
        int right = width - pad;
        int bottom = height - pad;
        if(legend.position == 1) {
            int legendWidth = 0;
            for(String name : legend.names) {
                legendWidth = Math.max(legendWidth, fm.stringWidth(name));
            }
            right -= legendWidth + lineHeight + pad;
            for(int i = 0; i < legend.names.length && i < entries; i++) {
                drawLegendEntry(g, i, right + pad, top + i*lineHeight, lineHeight);
            }
        } else if(legend.position == 2) {
            bottom -= lineHeight + pad;
            int x = pad;
            for(int i = 0; i < legend.names.length && i < entries; i++) {
                drawLegendEntry(g, i, x, bottom + pad, lineHeight);
                x += fm.stringWidth(legend.names[i]) + lineHeight + 2*pad;
            }
        }
        if(pie) {
            drawPie(g, d, pad, top, right - pad, bottom - top);
        } else {
            drawChart(g, d, fm, pad, top, right, bottom);
        }
    }

    private void drawLegendEntry(Graphics g, int i, int x, int y, int lineHeight) {
        g.setColor(legend.getColor(i));
        g.fillRect(x, y + 2, lineHeight - 4, lineHeight - 4);
        g.setColor(getForeground());
        g.drawString(legend.names[i], x + lineHeight, y + g.getFontMetrics().getAscent());
    }

    private void drawPie(Graphics g, GraphData d, int x, int y, int w, int h) {
        if(d.values.length == 0) {
            return;
        }
        double[] values = d.values[0];
        double sum = 0;
        for(double v : values) {
            sum += Math.max(v, 0);
        }
        int size = Math.min(w, h);
        if(sum <= 0 || size <= 0) {
            return;
        }
        double angle = 90;
        for(int i = 0; i < values.length; i++) {
            double arc = Math.max(values[i], 0)*360/sum;
            g.setColor(legend.getColor(i));
            g.fillArc(x, y, size, size, (int)Math.round(angle), (int)Math.round(angle + arc) - (int)Math.round(angle));
            angle += arc;
        }
    }

    private void drawChart(Graphics g, GraphData d, FontMetrics fm, int pad, int top, int right, int bottom) {
        double min = axis.minScale, max = axis.maxScale;
        if(axis.autoSize) {
            min = 0;
            max = 0;
            for(double[] series : d.values) {
                for(double v : series) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if(max <= min) {
            max = min + 1;
        }
        String maxText = format(max), minText = format(min);
        int left = pad + Math.max(fm.stringWidth(maxText), fm.stringWidth(minText)) + pad;
        if(axis.label.length() > 0) {
            g.drawString(axis.label, pad, top + fm.getAscent());
            top += fm.getHeight();
        }
        bottom -= fm.getHeight();
        int plotHeight = bottom - top;
        int count = d.getCategoryCount();
        if(plotHeight <= 0 || right <= left || count == 0) {
            return;
        }

        g.setColor(getForeground());
        g.drawString(maxText, left - pad - fm.stringWidth(maxText), top + fm.getAscent()/2);
        g.drawString(minText, left - pad - fm.stringWidth(minText), bottom + fm.getAscent()/2);
        if((owner.chartStyle & 1) != 0) {
            g.setColor(Color.lightGray);
            for(int i = 1; i < 4; i++) {
                int y = top + plotHeight*i/4;
                g.drawLine(left, y, right, y);
            }
        }
        int zero = toY(Math.max(min, Math.min(max, 0)), min, max, top, plotHeight);
        double groupWidth = (double)(right - left)/count;
        int seriesCount = d.values.length;
        for(int s = 0; s < seriesCount; s++) {
            g.setColor(legend.getColor(s));
            int lastX = 0, lastY = 0;
            for(int c = 0; c < count; c++) {
                int y = toY(d.values[s][c], min, max, top, plotHeight);
                if(owner.chartType == 1) {
                    int x = left + (int)(groupWidth*c + groupWidth/2);
                    if(c > 0) {
                        g.drawLine(lastX, lastY, x, y);
                    }
                    lastX = x;
                    lastY = y;
                } else {
                    int barWidth = Math.max(1, (int)(groupWidth*0.8/seriesCount));
                    int x = left + (int)(groupWidth*c + groupWidth*0.1) + s*barWidth;
                    g.fillRect(x, Math.min(y, zero), barWidth, Math.abs(zero - y));
                }
            }
        }
        g.setColor(getForeground());
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, zero, right, zero);
        ControlRecordItem[] labels = axis.children;
        for(int c = 0; c < count && c < labels.length; c++) {
            int x = left + (int)(groupWidth*c + groupWidth/2) - fm.stringWidth(labels[c].text)/2;
            g.drawString(labels[c].text, x, bottom + fm.getAscent());
        }
    }

    private static int toY(double value, double min, double max, int top, int plotHeight) {
        return top + (int)Math.round((max - value)*plotHeight/(max - min));
    }

    private static String format(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long)value) : String.valueOf(value);
    }
}
