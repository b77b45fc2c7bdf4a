package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Shows a message.
 *
 */
class BarMessageControl extends BarControl {

    BarMessageControl(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);
        // This calls the overridden setText, which is safe because the label exists (isLabel is
        // true).
        setText(aXact.readString());
    }

    /**
     * Reads text and enable state until the end marker; unknown ones are logged.
     */
    @Override
    void readState(Transaction aXact) {
        while(true) {
            int id = aXact.readByte();
            if(id == 254) {
                return;
            }
            switch(id) {
            case 1:
            case 2:
            case 8:
                setText(aXact.readString());
                break;
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarMessage state? " + id);
                break;
            }
        }
    }

    /**
     * Sets the label text. When messages are saved, the previous text
     * becomes the tooltip.
     */
    @Override
    void setText(String aText) {
        // With messages saved, the previous non-empty text becomes the tooltip. An empty previous
        // text keeps the last tooltip.
        if(owner.areMessagesSaved()) {
            String oldText = label.getText();
            if(oldText.length() > 0) {
                label.setToolTipText(oldText);
            }
        }
        super.setText(aText);
    }

    /**
     * Outer layout may call this method to get the preferred width of the control.
     * Returns -1 for negative widths.
     *
     */
    @Override
    int getWidth() {
        // Any negative width gives -1, so -1 does not autosize here, unlike the base class.
        if(width < 0) {
            return -1;
        }
        return super.getWidth();
    }

}
