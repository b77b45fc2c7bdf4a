package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;

/**
 * Renders a Swing or AWT component to a printer.
 */
public class ComponentPrinter2D implements Printable
{
    /**
     * Shared by every job: the service and attributes chosen in the first accepted dialog are kept
     * for all later render calls in this process.
     */
    private static PrintRequestAttributeSet printAttributes;
    private static PrintService printService;

    private Component component;
    private PrinterJob printJob;
    private boolean printFailed;


    public ComponentPrinter2D() { }


    /** Render the specified Swing or AWT component to a printer.
     * Returns false if printing failed or was aborted.
     */
    public static boolean render(LogEvent log, Component component, boolean usePrintDialog)
    {
        try
        {
            ComponentPrinter2D printer = new ComponentPrinter2D();
            printer.component = component;
            printer.printJob = PrinterJob.getPrinterJob();
            printer.printJob.setPrintable(printer);

            // Reuse the print service selected in a previous job.
            if ( printService != null )
                printer.printJob.setPrintService(printService);

            // The first job always shows the dialog, whatever usePrintDialog says, because there
            // are no stored attributes to print with yet.
            if ( printAttributes == null )
            {
                HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

                // A dismissed dialog counts as success, not failure, and leaves printAttributes
                // null, so the next call shows the dialog again.
                if ( ! printer.printJob.printDialog(attributes) )
                    return true; // user dismissed print dialog

                printAttributes = attributes;
            }
            else if ( (!usePrintDialog || Plaf.usePrintDialog()) && ! printer.printJob.printDialog(printAttributes) )
            {
               return true; // user dismissed print dialog: do not print
            }

            // Remember the selected print service for the next job.
            printService = printer.printJob.getPrintService();

            printer.printJob.print(printAttributes);

            // Exceptions thrown while drawing the page are caught in print(), so they reach the
            // caller only through printFailed.
            return ! printer.printFailed;
        }
        catch (PrinterAbortException e)
        {
            // A user or system abort returns false without logging it as an error.
            return false;
        }
        catch (Throwable e)
        {
            log.logInternalProgramError("PrinterJob error", e);
            return false;
        }
    }


    /** Render the specified Swing or AWT component to a bitmap image for printing.
     * The component size is stored in imageSize.
     */
    public static Image createPrintImage(final Component component, final Dimension imageSize)
    {
        final Image [] images = new Image [1];

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The tree lock keeps the component's size and layout from changing while it is
                // painted into the image.
                synchronized (component.getTreeLock())
                {
                    Dimension size = component.getSize(imageSize);
                    // A zero-size component leaves images[0] null, so the caller gets null.
                    if ( size.width <= 0 || size.height <= 0 )
                        return; // Not displayed

                    images[0] = component.createImage(size.width, size.height);

                    // Double buffering is switched off so that printAll draws straight into the
                    // image's graphics, then switched back to its earlier state.
                    boolean doubleBufferWasEnabled = disableDoubleBuffering(component);
                    Graphics imageGraphics = images[0].getGraphics();
                    component.printAll(imageGraphics);
                    restoreDoubleBuffering(component, doubleBufferWasEnabled);

                    imageGraphics.dispose();
                }
            }
        };

        // invokeAndWait throws when called on the dispatch thread itself, so in that case the work
        // runs directly.
        if ( EventQueue.isDispatchThread() )
            runnable.run();
        else
        {
            try
            {
                EventQueue.invokeAndWait(runnable); // block and wait for drawing of image
            }
            catch (Exception e)
            {
                throw new RuntimeException(e); // happens also if interrupted
            }
        }

        return images[0];
    }


    /** Implementation of java.awt.print.Printable.
     */
    @Override
    public int print(Graphics g, PageFormat pFormat, int pIndex)
    {
        if ( pIndex != 0 )
            return NO_SUCH_PAGE; // only a single page is printed

        try
        {
            Graphics2D g2d = (Graphics2D) g;

            Dimension size = new Dimension();
            // The image is rebuilt on every call, because a PrinterJob may ask for the same page
            // more than once.
            Image image = createPrintImage(component, size);
            if (image==null)
                return NO_SUCH_PAGE;

            AffineTransform transform = new AffineTransform();

            // Content in page area: specify margins pFormat.getImageableX/Y() as origin.
            transform.setToTranslation( pFormat.getImageableX(), pFormat.getImageableY() );

            // Scale to fit the imageable area, keeping the aspect ratio.
            double pageWidth = pFormat.getImageableWidth();
            double pageHeight = pFormat.getImageableHeight();
            double scaleBy = pageWidth;
            double contentIndex = size.width;
            // Compares the aspect ratios by cross-multiplying, with no division. For a 500x700
            // page and a 1000x500 image, 350000 < 250000 is false, so the width governs, giving a
            // scale of 0.5 and a 500x250 result. For a 400x1000 image, 280000 < 500000, so the
            // height governs, giving a scale of 0.7 and a 280x700 result.
            if (pageHeight * contentIndex < size.height * scaleBy)
            {
                scaleBy = pageHeight;
                contentIndex = size.height;
            }
            double scaleCoef = scaleBy / contentIndex;
            transform.scale(scaleCoef, scaleCoef);

            g2d.drawImage(image, transform, component);

            return PAGE_EXISTS;
        }

        catch (Throwable e)
        {
            // Any failure ends the job without a page and makes render() return false.
            printFailed = true;
            return NO_SUCH_PAGE;
        }
    }


    static boolean disableDoubleBuffering(Component c)
    {
        boolean doubleBufferWasEnabled = false;
        if ( c instanceof JComponent )
        {
            JComponent jc = (JComponent)c;
            doubleBufferWasEnabled = jc.isDoubleBuffered();
            jc.setDoubleBuffered(false);
        }
        return doubleBufferWasEnabled;
    }


    static void restoreDoubleBuffering(Component c, boolean doubleBufferWasEnabled)
    {
        if ( c instanceof JComponent )
            ((JComponent)c).setDoubleBuffered(doubleBufferWasEnabled);
    }

}
