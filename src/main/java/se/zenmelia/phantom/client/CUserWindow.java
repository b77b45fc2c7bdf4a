package se.zenmelia.phantom.client;

import java.awt.Container;
import java.awt.event.KeyEvent;

import se.zenmelia.phantom.common.Transaction;

/**
 * User window control (type 12). It hosts either a Business Bar (PJBar) at
 * the top or the bottom of the panel, or a user window: a PJUserWindow
 * subclass created by class name with the constructor (CUserWindow, byte[] tag).
 * <p>
 * Data format of create, after the common control data:
 * <pre>
 * Index	Type	Name
 * 0		Byte	Kind: 0 Business Bar at the top, 1 Business Bar at the bottom,
 * 				2 user window
 * Kind 0 and 1: the bar follows, as PJBar reads it.
 * Kind 2:
 * 1		String	Class name of the user window, e.g. zenterix.RCONSOLE_PROGRESSBAR
 * ..		UShort	Length of the tag
 * ..		Bytes	Tag, handed to the constructor
 * ..		Long	Length of the window data that follows (without this field)
 * ..		Bytes	Window data, handed to create()
 * </pre>
 * Data format of update, after the common control update:
 * <pre>
 * Bar:		the bar update, as PJBar.update reads it
 * User window:
 * 0		Long	Length of the window data, 0 when there is none
 * 4		Bytes	Window data, handed to update()
 * </pre>
 * Data sent to the server with an action, only when the user window appends
 * data in issueUpdate:
 * <pre>
 * 0		Short	Control index
 * 2		Long	Length of the window data
 * 6		Bytes	Window data
 * </pre>
 * Events of the bar and the window are sent as action type 4 of this control
 * (AEvent.sendUserWindowEvent).
 */
public class CUserWindow extends PControl {
	private PJBar bar;
	private PJUserWindow window;

	public CUserWindow() {
	}

	@Override
	void create(PPanel panel, int flags, Container container, Transaction trans, int controlIndex) {
		super.create(panel, flags, container, trans, controlIndex);
		int kind = trans.readByte();
		Phantom phantom = panel.getPhantomApplet();
		if (kind != 2) {
			bar = new PJBar(FontManager.getInstance(), phantom.getImageManager(), this, panel, trans, kind == 0);
			addControl(bar);
			return;
		}
		String className = trans.readString();
		byte[] tag = trans.readBytes(trans.readUShort());
		Transaction data = trans.readSubTransaction();
		try {
			ClassLoader loader = phantom.getImageManager().getClassLoader();
			if (loader == null) {
				loader = CUserWindow.class.getClassLoader();
			}
			Class<?> windowClass = Class.forName(className, true, loader);
			window = (PJUserWindow) windowClass.getConstructor(CUserWindow.class, byte[].class).newInstance(this, tag);
		} catch (Exception e) {
			phantom.logInternalProgramError("User window " + className, e);
			return;
		}
		addControl(window);
		window.create(data);
	}

	@Override
	void update(Transaction trans) {
		super.update(trans);
		if (bar != null) {
			bar.update(trans);
			return;
		}
		Transaction data = trans.readSubTransaction();
		if (window != null && data.getRemainingReadSize() > 0) {
			window.update(data);
		}
	}

	@Override
	void issueUpdate(Transaction trans, AEvent event) {
		if (window == null) {
			return;
		}
		Transaction data = new Transaction();
		window.issueUpdate(data);
		if (data.hasAppendedData()) {
			trans.appendShort(getIndex());
			trans.appendSubTransaction(data);
		}
	}

	@Override
	void updateStates() {
		if (bar != null) {
			bar.updateStates();
		}
	}

	@Override
	void dispose() {
		super.dispose();
		if (bar != null) {
			bar.dispose();
		}
		if (window != null) {
			window.dispose();
		}
	}

	@Override
	boolean setFocus(KeyEvent e) {
		return window != null && window.setFocus(e);
	}
}
