/*
 * Shows a business graph inside a panel control and prints it on request. create and update both
 * run under the object's lock, so a read of graph data and the creation or refresh of the graph
 * panel never interleave. Each data read takes the chart type, style, data, legend, axis record
 * and title from the transaction in that fixed order. The graph panel is created and added on the
 * first read and later only gets new data, and printComponent draws it onto a print job.
 */
package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JOptionPane;

import se.zenmelia.phantom.common.Transaction;

class BarGraphControl extends PControl {

    int chartType;
    int chartStyle;

    GraphData graphData;

    GraphLegend legendData;

    ControlRecord axisData;

    GraphTitle titleData;

    private GraphPanel graphPanel;
    int charWidth;

    /**
     * Creates the control and reads its graph data.
     */
    @Override
    void create(PPanel aPanel, int aId, Container aPane, Transaction aXact, int aHandler) {
        // Taken before super.create, so it is already set when graph data is read.
        charWidth = aPanel.getAverageCharWidth();

        synchronized(this) {
            super.create(aPanel, aId, aPane, aXact, aHandler);
            readGraphData(aXact);
        }
    }

    /**
     * Reads an update. State 2 resets the graph panel, other states carry new graph data.
     */
    @Override
    void update(Transaction aXact) {
        synchronized(this) {
            super.update(aXact);

            int type = aXact.readByte();
            // Only a first byte of 1 starts a state block; any other value reads nothing more.
            if(type == 1) { // state
                type = aXact.readByte();
                // State 2 clears the panel without reading data; before the first data there is no
                // panel and nothing happens.
                if(type == 2) {
                    if(graphPanel != null) {
                        graphPanel.reset();
                    }
                } else {
                    readGraphData(aXact);
                }
            }
        }
    }

    /**
     * The read order here must match the order the host writes these items.
     */
    private void readGraphData(Transaction aXact) {
        chartType = aXact.readByte();
        chartStyle = aXact.readByte();

        graphData = new GraphData(aXact);

        legendData = new GraphLegend(aXact);

        axisData = new ControlRecord(aXact);

        titleData = new GraphTitle(aXact);

        // Created once and added to the control; later reads reuse it so it keeps its place in the
        // panel.
        if(graphPanel == null) {
            graphPanel = new GraphPanel(this, panel, graphData, legendData, axisData, titleData);
            addControl(graphPanel);
        } else {
            graphPanel.setData(graphData, legendData, axisData, titleData);
        }

        graphPanel.repaint();
    }

    /**
     * Prints control if anything has been posted.
     */
    @Override
    void printComponent() {
        // Local copy so the finally block restores focus on the same panel that was printed.
        GraphPanel jc = graphPanel;
        if(jc == null) {
            return;
        }
        java.awt.PrintJob pj = null;
        try {
            try {
                Frame f = JOptionPane.getRootFrame();
                pj = Plaf.getPrintJob(f, "Business Graphics", Plaf.COMPONENT_PRINT, Phantom.doShowPrintDialogOnce());
                // No print job means nothing to print; the finally block still restores focus.
                if(pj == null) {
                    return;
                }
            } catch(Throwable t) { // printjob may fail
                getPhantomApplet().logInternalProgramError("PrintJob error", t);
                if(pj != null) {
                    pj.end();
                }
                return;
            }
            java.awt.Graphics pg = null;
            try {
                pg = pj.getGraphics();
                if(pg == null) {
                    getPhantomApplet().logEvent("PrintJob error: Graphics is null");
                } else {
                    // Drawing starts 20 units in from the page corner, while the full page size is
                    // still passed to printGraph.
                    pg.translate(20, 20);
                    java.awt.Dimension pjd = pj.getPageDimension();
                    jc.printGraph(pg, pjd.width, pjd.height);
                    pg.dispose();
                }
            } catch(Throwable t) {
                getPhantomApplet().logInternalProgramError("PrintJob error", t);
                if(pg != null) {
                    pg.dispose();
                }
            }
            // Reached after both a successful and a failed drawing, so the job is always ended
            // once it exists.
            pj.end();

        } finally {
            Plaf.restorePrintFocus(jc);
        }
    }

}
