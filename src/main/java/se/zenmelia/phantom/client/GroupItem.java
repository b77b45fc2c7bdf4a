package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Group item of the Business Bar: a caption that heads a group of items. Its
 * record and states are those of the single-line text item (BarTextControl).
 */
class GroupItem extends BarTextControl {

    GroupItem(PJBar aOwner, Transaction aXact) {
        super(aOwner, aXact);
    }
}
