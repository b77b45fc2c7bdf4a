package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.UIManager;

import se.zenmelia.phantom.common.Transaction;

/*****************************************************************
class SpinButtonControl
*****************************************************************/
/**
 * A spin button control
 */
class SpinButtonControl extends PControl
implements FocusListener, FieldCheck
{
    private PJSpinButton spinButton;
    private String text;
    private boolean changed;
    private int decimalPlaces;
    private int minimum;
    private int maximum;
    private int increment;  // Size of increment
    private int columns;
    private TextAreaKeyHandler inputHandler;
    private boolean valueRange;

    /**
     * Do the actual construction of the control.
     *
     * @param parent        a PPanel reference
     * @param index         control index
     * @param focusControl  next focus control
     * @param dm            transaction data (DownMessage)
     * @param type          additional type parameter
     */
    @Override
    void create(PPanel parent, int index, Container focusControl,
                Transaction dm, int type)
    {
        super.create(parent, index, focusControl, dm, type);
        setMarkingAllowed(false);
        // Suppresses the changed flag in documentChanged while the setup below writes text into
        // the field; cleared again at the end of create.
        isServerUpdate = true;
        text = dm.readString();
        columns = dm.readUnsigned();
        int flags = dm.readByte();
        // Bit 0x20 hides the arrow buttons; the height calculation below depends on this.
        boolean showSpinButton = (flags & 0x20) == 0;
        valueRange = (flags & 4) 
            == 4;
        decimalPlaces = dm.readSigned();
        String[] list = null;
        int value = 0;
        // The message carries either min, max and increment, or a string list followed by a value;
        // both must be read in this order to keep the stream aligned.
        if (valueRange) {
            minimum = dm.readSigned();
            maximum = dm.readSigned();
            increment = dm.readSigned();
        }
        else {
            list = parent.getSessionManager().getCacheList(dm, (String[]) null);
            value = dm.readSigned();
        }

        // Create the spin button control

        spinButton = new PJSpinButton(this, columns, text, decimalPlaces,
                parent, showSpinButton, (double)1);
        // The key handler reads its own data from dm, so it must be built after the range or list
        // fields.
        inputHandler = new TextAreaKeyHandler(spinButton.getTextField(), dm, columns);
        if (valueRange) {
            spinButton.setupValues(minimum, maximum, increment);
        }
        else {
            spinButton.setupStringArray(list, value);
        }
        spinButton.setColumns(columns);
        spinButton.setHorizontalAlignment(
            (flags & 1) == 1 ?
            JTextField.RIGHT : JTextField.LEFT
        );
        // Bit 2 blocks input both in the key handler and in the text field itself.
        if ((flags & 2)
            == 2) {
            inputHandler.disableUserInput();
            spinButton.getTextField().setNoUserInput(true);
        }
        spinButton.setIsValueRange(valueRange);  // Set whether VALUE/STRING
        spinButton.setIsZeroPad((flags & 0x40)
            == 64);

        spinButton.addControlFocusListener(this);
        if (isEventConnected(1)) {
            spinButton.addUserEventListener(this);
        }
        JTextField field = spinButton.getTextField();
        if (field != null) {
            field.getDocument().addDocumentListener(this);
        }

        if ((flags & 0x10)
            == 16)
        {
            setUserChangeLightEvent(true);
        }
        addControl(spinButton);
        spinButton.addKeyListener(inputHandler);
        // Old-style panels resize to the font. ratioY is a percentage: font height 14 at ratioY
        // 120 gives 14*120/100 = 16.
        if (!parent.isNewStyle()) {
            Container contPane = spinButton; // SpinButton
            FontManager fontManager = FontManager.getInstance();
            int height = fontManager.
                getFontHeight(contPane.getFontMetrics(contPane.getFont()));
            height *= getSessionManager().ratioY;
            height /= 100;
            if (showSpinButton) {
                // And the arrow buttons
                height += (int)(fontManager.getImageScale() * 6);
                if (Plaf.isWindowsXPLF()) {
                    height--;
                }
            }
            // y moves up by delta as cy grows by delta, so the bottom edge stays put; with arrows
            // outside Nimbus it shifts up 2 more.
            if (bounds.cy != height) {
                int delta = height - bounds.cy;
                bounds.y -= delta
                    + (showSpinButton && !Plaf.isNimbusLF() ? 2 : 0);
                bounds.cy += delta;
            }
        }
        if (Plaf.isNimbusLF()) {
            // With Nimbus and negative decimal places the bounds grow by 2 left and top, 2 in
            // width and 4 in height.
            if (decimalPlaces >= 0) {
                setNimbusStandardInsets();
            }
            else {
                bounds.x -= 2;
                bounds.y -= 2;
                bounds.cx += 2;
                bounds.cy += 4;
            }
        }
        isServerUpdate = false;
        changed = false;
    }

    /**
     * Update the control, when a change occurs in the server.
     *
     * @param dm   transaction data (DownMessage)
     */
    @Override
    void update(Transaction dm) {
        super.update(dm);
        isServerUpdate = true;
        // Only string-list mode has list data in an update message; value-range mode goes straight
        // to the key handler's data.
        if (!valueRange) {
            String[] list = panel.getSessionManager().getCacheList(dm, (String[]) null);
            int value = dm.readSigned();
            // A null list leaves the current strings in place.
            if (list != null) {
                spinButton.setupStringArray(list, value);
            }
        }
        inputHandler.readUpdate(dm);
        changed = false;
        isServerUpdate = false;
    }

    /**
     * Used by the Controller to set a new text.
     *
     * @param s  the new text associated with this control
     */
    @Override
    void setControlText(String s) {
        text = s;
        spinButton.setText(s);
    }

    /**
     * Update data determined by an event.  Send new text to the server
     * only when text was changed.  If text was equal to a string in a
     * list of strings,it will send an index (short), otherwise the string
     * is sent. This is specified by the first boolean.
     *
     * @param dm     transaction data (UpMessage) sent to the server
     * @param event  the corresponding Phantom event (AEvent)
     */
    @Override
    void issueUpdate(Transaction dm, AEvent event) {
        String newText = spinButton.getText();
        // Also sends when changed is set, so a user edit that restores the last text still reaches
        // the server.
        if (!newText.equals(text) || changed) {
            int index = spinButton.getCurrentIndex();
            dm.appendShort(getIndex());
            // true means free text follows as a string; false means a short index into the string
            // list.
            dm.appendBoolean(index < 0);
            if (index < 0) {
                dm.appendString(newText);
            }
            else {
                dm.appendShort(index);
            }
            text = newText;
            changed = false;
        }
    }

    /**
     * Document (text) was changed.
     */
    @Override
    void documentChanged() {
        // Text written by the server or during create must not count as a user change.
        if (!isServerUpdate) {
            changed = true;
        }
        super.documentChanged();
    }

    // Interface FocusListener

    /**
     * Event handling: focus lost.
     */
    @Override
    public void focusLost(FocusEvent focusEvent) {
        boolean userChanged = isUserChanged();  // To keep user changed state
        spinButton.focusLost(focusEvent);
        try {
            String s = spinButton.getText();
            // validate may rewrite the text; on failure the error is reported and the focus
            // events below are still sent.
            String t = inputHandler.validate(s);
            if (!s.equals(t)) {
                setControlText(t);
            }
        }
        catch (Exception exc) {
            TextAreaKeyHandler.reportError(exc, spinButton);
        }
        // Forces the next issueUpdate to send, even if the text equals the last value sent.
        if (userChanged) {
	        changed = true;
            AEvent.sendControlEvent(
                this, 1, 1);
        }
        setUserChanged(false);
        // Sent on every focus loss, after any change event.
        AEvent.sendControlEvent(this, 4, 3);
    }

    /**
     * Event handling: focus gained.
     */
    @Override
    public void focusGained(FocusEvent focusEvent) {
        AEvent.sendControlEvent(
            this, 2, 2);
        spinButton.focusGained(focusEvent);
        setUserChanged(false);
    }

    /**
     * Implementation of FieldCheck.isDeFocusAllowed.  Only defocus if
     * no event should be connected to this event.
     */
    @Override
    public boolean isDeFocusAllowed(KeyEvent event, PControl destPControl) {
        // Defocus is allowed only when processCheckEvent returns false.
        return !processCheckEvent(event, destPControl);
    }  

    
    /**
     * Returns the standard foreground color.
     */
    @Override
    public Color getStandardForeground() {
        return isEnabled() ? 
            UIManager.getColor("TextField.foreground")
            : UIManager.getColor("TextField.disabledForeground");
    }

    /**
     * Returns the standard background color.
     */
    @Override
    public Color getStandardBackground() {
        return isEnabled() ? 
            UIManager.getColor("TextField.background")
            : UIManager.getColor("TextField.disabledBackground");
    }

    /**
     * Clipboard handling for the text field.
     *
     * @param command ordinary clipboard manipulation command
     */
    @Override
    void clipboardComponent(int command) {
        clipboardComponent(command, spinButton.getTextField());
    }

    /** {@inheritDoc} */
    @Override
    public String getText(Rectangle rect) {
        return spinButton.getText();
    }

}
