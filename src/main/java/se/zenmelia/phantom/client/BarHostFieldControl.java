package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Shows a text field sent from the host.
 *
 */
class BarHostFieldControl extends BarControl {

    BarHostFieldControl(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);
        // The initial text directly follows the header fields in the stream.
        super.setText(aXact.readString());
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
            // Ids 1, 2 and 8 carry a string and 3 carries an action byte. 254 ends the list, and
            // unknown ids consume no payload.
            case 1:
            case 2:
            case 8:
                super.setText(aXact.readString());
                break;
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("PJBarHostField state? " + id);
                break;
            }
        }
    }

}
