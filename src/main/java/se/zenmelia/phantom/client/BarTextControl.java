/*
 * Shows a host-supplied text in a bar label: the first text is read at creation, and later state
 * lists set the text (ids 2 and 9) or apply an action (id 3).
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Displays a label and updates it with new text.
 *
 */
class BarTextControl extends BarControl {

    BarTextControl(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);
        setText(aXact.readString());
    }

    /**
     * Reads text and sets it.
     */
    @Override
    void readState(Transaction aXact) {
        while(true) {
            int id = aXact.readByte();
            // 254 ends the state list; unknown ids are logged and reading goes on.
            if(id == 254) {
                return;
            }
            switch(id) {
            case 2:
            case 9:
                setText(aXact.readString());
                break;
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarText state?" + id);
                break;
            }
        }
    }

}
