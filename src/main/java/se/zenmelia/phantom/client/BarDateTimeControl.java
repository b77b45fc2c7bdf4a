/*
 * Shows the current time or date in a bar label, picking the text source from the control type. A
 * Swing timer calls actionPerformed, which refreshes the label, once a second for the long time
 * type and every ten seconds for the other types except the two date types, which get no timer.
 * readState handles only show, hide, enable and disable actions, and autosized width is measured
 * from the label's current text.
 */
package se.zenmelia.phantom.client;

import javax.swing.Timer;

import se.zenmelia.phantom.common.LocaleInfo;
import se.zenmelia.phantom.common.Transaction;

/**
 * Shows the date or time in the format given by the control type.
 *
 */
class BarDateTimeControl extends BarControl implements java.awt.event.ActionListener {

    /**
     * Stays null for the short and long date types, so dispose must check it before stopping.
     */
    private javax.swing.Timer timer;

    /**
     * Last autosize width measured; written only by getWidth and not read back here.
     */
    private int cachedWidth;

    BarDateTimeControl(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);
        // Text is set before any timer starts, so an autosized width can be measured right after
        // construction.
        updateText();

        switch(this.type) {
        case PJBar.LTIME_SUBTYPE:
            // The long time includes seconds, so it is refreshed every second.
            timer = new Timer(1000, this);
            timer.start();
            break;
        case PJBar.SDATE_SUBTYPE:
        case PJBar.LDATE_SUBTYPE:
            break;
        default:
            // Hours and minutes only, so a ten-second refresh shows a new minute at most ten
            // seconds late.
            timer = new Timer(10000, this);
            timer.start();
            break;
        }
    }

    /** Stops timer. */
    @Override
    void dispose() {
        if(timer != null) {
            timer.stop();
        }
    }

    /** Updates label with new clock. */
    private void updateText() {
        String text;
        switch(type) {
        case PJBar.LTIME_SUBTYPE:
            text = LocaleInfo.getTime();
            break;
        case PJBar.SDATE_SUBTYPE:
            text = LocaleInfo.getShortDate();
            break;
        case PJBar.LDATE_SUBTYPE:
            text = LocaleInfo.getDate();
            break;
        case PJBar.CUSTOMDT_SUBTYPE:
            // The custom type keeps whatever text the label already has.
            return;
        default:
            text = LocaleInfo.getTimeHourMinute();
            break;
        }

        label.setText(text);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent aEvent) {
        updateText();

    }

    /**
     * Reads state attributes until the end marker; unknown ones are logged.
     */
    @Override
    void readState(Transaction aXact) {
        while(true) {

            int id = aXact.readByte();

            // 254 ends the state list.
            if(id == 254) {
                return;
            }

            switch(id) {
            case 3:
                // The action byte is 1 enable, 2 disable, 3 hide or 4 show; other values are
                // ignored by applyAction.
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarDateTime state? " + id);
                break;
            }
        }
    }

    /**
     * Outer layout may call this method to get the width of the control.
     *
     */
    @Override
    int getWidth() {
        if(width == -2) {
            return -1;
        } else if(width != -1) { // not autosize
            return super.getWidth();
        }

        // measure with every digit as '8'
        String text = label.getText();
        int length = text.length();
        char[] chars = new char[length];
        for(int i=0; i<length; i++) {
            char c = text.charAt(i);
            if(c < '0' || c > '9') {
                chars[i] = c;
            } else {
                chars[i] = '8';
            }
        }

        this.cachedWidth = label.getFontMetrics(label.getFont()).stringWidth(new String(chars)) + (int)(4*owner.imageManager.getScaleX());
        return this.cachedWidth;
    }

}
