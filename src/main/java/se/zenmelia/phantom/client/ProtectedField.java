/*
 * Screen field that inherits all editing behavior unchanged from ScreenField.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

class ProtectedField extends ScreenField {

	ProtectedField(KeyHandler screen, int row, Transaction inTrans) {
		super(screen, row, inTrans);
	}
}
