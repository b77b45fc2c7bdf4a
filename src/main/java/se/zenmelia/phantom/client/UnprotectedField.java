/*
 * Screen field that keeps the base character writing and editability but refuses dash, plus and
 * erase-from by returning false.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

class UnprotectedField extends ScreenField {

	UnprotectedField(KeyHandler screen, int row, Transaction inTrans) {
		super(screen, row, inTrans);
	}

	boolean writeChar(char ch, int idx) {
		return super.writeChar(ch, idx);
	}

	boolean isEditable() {
		return true;
	}

	boolean putDash(int idx) {
		return false;
	}

	boolean putPlus(int idx) {
		return false;
	}

	boolean eraseFrom(int col) {
		return false;
	}
}
