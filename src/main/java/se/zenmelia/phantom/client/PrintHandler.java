/*
 * Turns host print commands into AWT print jobs. handlePrintCommand reads a command byte, opens a
 * PrintJob when asked, and calls printPage, which reads one page of positioned text items and
 * draws them in a monospaced font at a fixed character pitch. A Swing Timer, created by command 3
 * and started by command 2, delays the end of the job. Timer expiry, stopPrinting and errors all
 * end the job through actionPerformed. printJob and timer are guarded by synchronizing on this,
 * since the timer fires on the event dispatch thread.
 */
package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import se.zenmelia.phantom.common.Transaction;

class PrintHandler implements ActionListener {
    private Phantom phantom;
    private Timer timer;
    private PrintJob printJob;
    /**
     * Set when the user chooses to print despite the page-size warning; actionPerformed clears it,
     * so the warning returns for the next job.
     */
    private boolean pageSizeIgnored;
    private final char[] charBuffer;
    private final Vector<PrintItem> items;


    PrintHandler(Phantom phantom) {
        charBuffer = new char[1];
        items = new Vector<>();
        this.phantom = phantom;
    }


    void stopPrinting() {
        actionPerformed(null);
    }


    void handlePrintCommand(Transaction t) {
        //
        // "Print" escape-code received:
        //

        try {
            // Command bytes: 3 sets a timeout and then acts like 0; 0 opens a job if needed and
            // prints; 1 prints only into an open job; 2 ends printing. Any other byte returns
            // without reading more data.
            switch (t.readByte()) {
            case 3:
                //
                // Set new timeout, then print like case 0:
                //

                synchronized (this) {
                    if (timer != null)
                        timer.stop();
                    // The timeout arrives in seconds, so 30 gives a 30000 ms delay. The timer is
                    // only created here; command 2 starts it.
                    timer = new Timer(t.readUShort() * 1000, this);
                }
                // fall through

            case 0:
                //
                // Print data; open a print job if there is none:
                //

                if (printJob == null) {
                    // When no job results, the check after the switch discards the page data and
                    // ends the job.
                    printJob = Plaf.getPrintJob(JOptionPane.getRootFrame(), "Host Print",
                            Plaf.HOST_PRINT, Phantom.doShowPrintDialogOnce());
                }
                break;

            case 1:
                //
                // Print data only if a print job is open:
                //

                break;

            case 2:
                //
                // Print ended; if a timeout is set, the job
                // ends when the timer expires:
                //

                synchronized (this) {
                    // While the timer runs, the job stays open, so pages that arrive before it
                    // fires print into the same job.
                    if (timer != null) {
                        timer.start();
                        return;
                    }
                }
                endPrintJob();
                return;

            default:
                return;
            }

            if (printJob != null) {
                printPage(t);
                return;
            }

            // No print job; discard all input data for page:

            t.readBytes(t.getRemainingReadSize());
            endPrintJob();
        } catch (Throwable x) {
            // Any failure, including a pitch of 0 dividing by zero in printPage, stops the timer
            // and ends the job before the error is logged.
            actionPerformed(null);
            phantom.logInternalProgramError("PrintJob error", x);
        }
    }


    @Override
    public void actionPerformed(ActionEvent ev) {
        //
        // Timer expired or printing stopped:
        // end the print job.
        //

        synchronized (this) {
            if (timer != null)
                timer.stop();
        }
        endPrintJob();
        pageSizeIgnored = false;
    }


    /**
     * Errors from end are ignored and printJob is cleared either way, so the next command 0 opens
     * a fresh job. The topmost panel is reselected on every call, even when no job is open.
     */
    private void endPrintJob() {
        //
        // End the current print job, if any:
        //

        synchronized (this) {
            if (printJob != null) {
                try {
                    printJob.end();
                } catch (Throwable t) {
                }
                printJob = null;
            }
        }

        phantom.getSessionManager().awtSelectTopmostPanel();
    }


    /**
     * Page format: an x offset, a y offset and an item count, then for each item x, y, a style
     * byte, a pitch byte and a string. Positions are in points of 1/72 inch.
     */
    private void printPage(Transaction t) {
        //
        // Receive a "page" of print data:
        //

        Graphics g;
        int x, offsetX, offsetY, pageWidth, pageHeight;
        Vector<PrintItem> items;

        offsetX = t.readUShort();
        offsetY = t.readUShort();
        x = t.readUShort();
        items = this.items;

        //
        // Receive stored text first;
        //

        items.removeAllElements();
        pageWidth = 0;
        pageHeight = 0;
        while (x-- > 0) {
            PrintItem item;

            item = new PrintItem();
            item.x = offsetX + t.readUShort();
            item.y = offsetY + t.readUShort();
            item.style = t.readByte();
            item.pitch = t.readByte();
            item.text = t.readString();
            // The right edge uses the integer character width: pitch 10 gives 7 points per
            // character, so 80 characters at x 36 reach 596. The height tracks only the highest
            // top y, not the text height.
            pageWidth = Math.max(item.x + ((72 / item.pitch) * item.text.length()), pageWidth);
            pageHeight = Math.max(item.y, pageHeight);
            items.addElement(item);
        }

        //
        // Check if the page is large enough for the printed area:
        //

        if (!pageSizeIgnored) {
            Dimension pageDimension;

            pageDimension = printJob.getPageDimension();
            if (pageDimension.width < pageWidth
                    || pageDimension.height <= pageHeight) {
                String longS, shortS, sizeWarning, sizeString1, sizeString2, title, theError;
                int idx;

                longS = LocalizedText.getText(32);
                shortS = LocalizedText.getText(33);

                // longS and shortS are orientation texts 32 and 33, swapped when the page is not
                // taller than it is wide.
                if (pageDimension.height <= pageDimension.width) {
                    String swap = longS;
                    longS = shortS;
                    shortS = swap;
                }
                // This branch is taken when the area would not fit even with the page turned.
                // Otherwise text 34 is used, with its first '#' replaced by longS and the next by
                // shortS.
                if (pageDimension.width < pageHeight
                        || pageDimension.height <= pageWidth) {
                    sizeString1 = LocalizedText.getText(35) + " " + longS + '.';
                } else {
                    sizeString1 = LocalizedText.getText(34) + ' ';
                    if ((idx = sizeString1.indexOf('#')) >= 0) {
                        //
                        // Insert the two orientation texts:
                        //

                        sizeString1 = sizeString1.substring(0, idx) + longS
                                + sizeString1.substring(idx + 1);
                        if ((idx = sizeString1.indexOf('#')) >= 0)
                            sizeString1 = sizeString1.substring(0, idx) + shortS
                                + sizeString1.substring(idx + 1);
                    }
                }

                title = LocalizedText.getText(36);
                sizeWarning = LocalizedText.getText(37);
                sizeString2 = LocalizedText.getText(38);
                theError = sizeWarning + sizeString1 + sizeString2;
                // The first '#' gets the page size and the next gets the printed area. If the
                // texts contain no '#', no dialog appears and the page prints as it is.
                if ((idx = theError.indexOf('#')) >= 0) {
                    //
                    // Insert page size and printed size, then ask the user:
                    //

                    theError = theError.substring(0, idx)
                            + formatSize(pageDimension.width, pageDimension.height)
                            + theError.substring(idx + 1);
                    idx = theError.indexOf('#');
                    theError = theError.substring(0, idx)
                            + formatSize(pageWidth, pageHeight)
                            + theError.substring(idx + 1);
                    switch (phantom.getSessionManager().messageBox(true,
                            2, 6,
                            title, theError, false)) {
                    case 4:
                        //
                        // Make them select printer settings before
                        // printing continues.
                        //

                        actionPerformed(null);
                        printJob = Plaf.getPrintJob(JOptionPane.getRootFrame(), "Host Print",
                                Plaf.HOST_PRINT, false);
                        if (printJob == null)
                            return;
                        break;

                    case 5:
                        //
                        // Print without asking again until the
                        // print job ends.
                        //

                        pageSizeIgnored = true;
                        break;

                    default:
                        // Cancel printing:
                        actionPerformed(null);
                        return;
                    }
                }
            }
        }
        if ((g = printJob.getGraphics()) == null)
            return;
        g.setColor(Color.black);

        String validFontName = Plaf.getPrintFontName("Monospaced");
        Font printFont = null;
        int ascent = 0;
        int characterWidth = 0;
        int pitch = 0;
        boolean bold = false;

        for (int count = 0; count < items.size(); count++) {
            int requestedPitch, style, textCount;
            boolean isBold;
            String text;
            PrintItem element;

            element = items.elementAt(count);
            requestedPitch = element.pitch;
            style = element.style;
            text = element.text;
            isBold = (style & 1) != 0;

            // Font, pitch, boldness and ascent carry over between items, so the font is rebuilt
            // only when an item's pitch or bold bit differs from the previous one.
            if (printFont == null
                    || requestedPitch != pitch
                    || isBold != bold) {
                //
                // Grow the font until a character gets wider than
                // 1/pitch inch; the last size that fits is the one set:
                //

                characterWidth = 72 / requestedPitch;
                // Example: pitch 10 gives characterWidth 7, so sizes 7, 8 and upward are tried
                // until the wider of W and M exceeds 7.2 points. g keeps the last size that fit.
                // If even the starting size is too wide, the font and ascent of g stay as they
                // were.
                int fontSize = characterWidth;
                while (true) {
                    printFont = new Font(validFontName, isBold ? Font.BOLD : Font.PLAIN, fontSize);
                    FontMetrics fontMetrics = g.getFontMetrics(printFont);
                    if (Math.max(fontMetrics.charWidth('W'), fontMetrics.charWidth('M')) * requestedPitch > 72) {
                        bold = isBold;
                        pitch = requestedPitch;
                        break;
                    }
                    g.setFont(printFont);
                    ascent = fontMetrics.getAscent();
                    fontSize++;
                }
            }

            // Print a single character at a time, at fixed pitch:
            int xpos = element.x;
            // Item y is the top of the text, so adding the ascent gives the baseline. Characters
            // step by characterWidth, not by glyph width, so columns line up.
            int baselineY = element.y + ascent;
            textCount = text.length();
            for (int index = 0; index < textCount; index++) {
                charBuffer[0] = text.charAt(index);
                g.drawChars(charBuffer, 0, 1, xpos, baselineY);
                xpos += characterWidth;
            }
            // Style bit 4 underlines the text 3 points below the baseline, across textCount
            // character cells.
            if ((style & 4) != 0) {
                baselineY++;
                g.drawLine(element.x, baselineY + 2, element.x + textCount * characterWidth, baselineY + 2);
            }
        }
        // Disposing the page Graphics sends that page to the printer, as AWT PrintJob defines.
        g.dispose();
    }

    /**
     * Example: 595 x 842 points is 8.26 x 11.69 inches, giving " 210 x 297 mm -- 8.3 x 11.7 in".
     * Dividing by 72 gives inches, and 25.4 turns them into millimetres.
     */
    private String formatSize(int pageWidth, int pageHeight) {
        //
        // Size in points (1/72 inch) as text in mm and inches:
        //

        float millimetersWidth = (pageWidth / 72.0f);
        float millimetersHeight = (pageHeight / 72.0f);
        float widthInMm = Math.round(10 * millimetersWidth) / 10f;
        float heightInMm = Math.round(10 * millimetersHeight) / 10f;
        return " " + Math.round(millimetersWidth * 25.4f) + " x " +
                Math.round(millimetersHeight * 25.4f) +
                " mm -- " + widthInMm + " x " + heightInMm + " in";
    }

    /**
     * One positioned text run: x and y already include the page offsets, style is a bit set (1
     * bold, 4 underline), and pitch is characters per inch.
     */
    private class PrintItem {
        //
        // Stored print element:
        //

        private int x;
        private int y;
        private int style;
        private int pitch;
        private String text;
    }
}
