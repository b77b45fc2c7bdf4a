package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Group item of the Business Bar: a caption in the bar's border style that
 * heads a group of items.
 * <pre>
 * After the BarControl header:
 * Index	Type	Name
 * 0		String	Caption
 *
 * State (readState), repeated until 254:
 * Index	Type	Name
 * 0		Byte	1 caption (String follows), 3 action (Byte follows, see applyAction)
 * </pre>
 */
class GroupItem extends BarControl {

    GroupItem(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact, true);
        setText(aXact.readString());
    }

    @Override
    void readState(Transaction aXact) {
        while(true) {
            int id = aXact.readByte();
            if(id == 254) {
                return;
            }
            switch(id) {
            case 1:
                setText(aXact.readString());
                break;
            case 3:
                applyAction(aXact.readByte());
                break;
            default:
                logMessage("GroupItem state? " + id);
                break;
            }
        }
    }
}
