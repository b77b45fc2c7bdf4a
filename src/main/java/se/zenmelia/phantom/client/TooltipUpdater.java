/*
 * Keeps a text field's tooltip, and an optional combo box's, showing the full text when that text
 * is wider than the field's visible area, and otherwise the control's own tooltip. Document edits,
 * resizes and showing the field all go through scheduleUpdate, which uses updatePending to
 * collapse a burst of events into one run on the event dispatch thread. dispose detaches the
 * listeners and turns any queued run into a no-op.
 */
package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** If textfield content is wider than its view the entire content is displayed in a tooltip.
 *  We need to update the tooltip when text entries or textfield size changes.
 */
class TooltipUpdater implements ComponentListener, Runnable, DocumentListener
{
    private final JTextField textField;
    private final PJComboBox comboBox;
    private final PControl control;

    /**
     * Guarded by synchronized(this). It is true from the moment a run is queued until that run
     * starts.
     */
    private boolean updatePending;
    private boolean disposed;


    TooltipUpdater(PControl control, JTextField textField, PJComboBox comboBox)
    {
        this.textField = textField;
        this.comboBox = comboBox;
        this.control = control; // Used to restore app-defined tooltip on update
        textField.getDocument().addDocumentListener(this);
        textField.addComponentListener(this);

        scheduleUpdate();
    }


    void refresh()
    {
        scheduleUpdate();
    }


    void dispose()
    {
        disposed = true;
        textField.getDocument().removeDocumentListener(this);
        textField.removeComponentListener(this);
    }


    /**
     * Called by DocumentEvents and on resize
     */
    @Override
    public void run()
    {
        if ( disposed )
            return;

        synchronized ( this )
        {
            // The flag is cleared before measuring, so a change that arrives during the
            // measurement queues another update instead of being lost.
            updatePending = false;
        }

        String text;
        try
        {
            text = textField.getText();
            // For example, 300 px of text in a field 200 px wide with 4 px insets on each side
            // exceeds 192, so the tooltip keeps the full text.
            if ( text != null )
            {
                FontMetrics fm = textField.getFontMetrics(textField.getFont());
                int width = fm.stringWidth(text);
                // Compares the full string width with the visible text area, insets excluded.
                if (width <= textField.getWidth() - textField.getInsets().left - textField.getInsets().right)
                    text = null; // text fits, no tooltip needed
            }
        }
        catch (Exception e)
        {
            // If anything fails during measurement, the control's tooltip is used instead.
            text = null;
        }

        setTooltip(text);
    }


    void setTooltip(String text)
    {
        // When no tooltip is needed, the app-defined text is restored instead of leaving a stale
        // one.
        if (text==null || text.isEmpty())
            text = control.getTooltipText();

        textField.setToolTipText(text);
        if ( comboBox != null )
            comboBox.setToolTipText(text);
    }


    private void scheduleUpdate()
    {
        if ( disposed )
            return;

        synchronized ( this )
        {
            // An update is already queued, so this change will be covered by that run.
            if ( updatePending )
                return;
            updatePending = true;
        }
        // invokeLater makes the field be read and updated on the event dispatch thread.
        EventQueue.invokeLater(this);
    }


    /* -----------------------------------------------------------------
     * DocumentListener
     * ----------------------------------------------------------------- */
    @Override
    public void changedUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        scheduleUpdate();
    }



    /* -----------------------------------------------------------------
     * ComponentListener
     * ----------------------------------------------------------------- */
    @Override
    public void componentHidden(ComponentEvent e)
    { }

    @Override
    public void componentMoved(ComponentEvent e)
    { }

    @Override
    public void componentResized(ComponentEvent e)
    {
        scheduleUpdate();
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        scheduleUpdate();
    }
}
