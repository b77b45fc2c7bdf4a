package se.zenmelia.phantom.client;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

/**
 * Base of the user windows that a CUserWindow control creates by class name,
 * with the constructor (CUserWindow, byte[] tag). Each create and update gets
 * a transaction that holds only this window's data, in the format the
 * subclass describes.
 */
public abstract class PJUserWindow extends JComponent {
	private final CUserWindow userWindow;

	protected PJUserWindow(CUserWindow userWindow, byte[] tag) {
		this.userWindow = userWindow;
	}

	/** The control that hosts this window and sends its events. */
	public CUserWindow getUserWindow() {
		return userWindow;
	}

	/** Reads the data the window is created with. */
	public abstract void create(Transaction trans);

	/** Reads an update from the server. */
	public abstract void update(Transaction trans);

	/**
	 * Appends the window's data for the server when an action is sent;
	 * nothing is sent when nothing is appended.
	 */
	public void issueUpdate(Transaction trans) {
	}

	/** Releases what the window holds when its panel goes away. */
	public void dispose() {
	}

	/**
	 * Gives the window the focus. e is the key event that moved the focus,
	 * or null. Returns whether the window took the focus.
	 */
	public boolean setFocus(KeyEvent e) {
		return false;
	}
}
