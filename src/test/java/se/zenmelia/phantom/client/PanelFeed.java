package se.zenmelia.phantom.client;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import se.zenmelia.phantom.common.Transaction;

/**
 * Feeds server frames built with Transaction to a SessionManager, as the receive thread does, and
 * collects what the client sends. Session 0 exists from the start; panels are panel 0 of it.
 */
class PanelFeed {
	final List<Transaction> sent = new ArrayList<Transaction>();
	final Phantom phantom;
	final SessionManager sessions;

	PanelFeed() {
		Phantom.isApplet = false;
		phantom = new Phantom(null, new String[0]) {
			@Override
			void sendTransaction(Transaction t, boolean flush) {
				sent.add(new Transaction(t.getData()).readTransaction());
			}
		};
		sessions = new SessionManager(phantom, null, false);
		Transaction session = new Transaction();
		session.appendByte(20);
		session.appendByte(0);
		session.appendLong(1);
		session.appendUShort(0);
		send(session);
	}

	/** The start of a panel create block (op 25), up to and including the panel base contents. */
	static Transaction panel() {
		return panel(1, 0, 0x80);
	}

	/**
	 * The same for the given session byte (0 the application panel, which has no key), panel
	 * index (key 7 plus the index) and create flags.
	 */
	static Transaction panel(int session, int index, int flags) {
		Transaction b = new Transaction();
		b.appendByte(25);
		b.appendByte(session);
		b.appendByte(index);
		b.appendByte(flags);
		if (session != 0) {
			b.appendLong(7 + index);
		}
		b.appendString("Test");
		b.appendUShort(0);
		b.appendByte(0);
		b.appendUShort(2000);
		b.appendUShort(1000);
		b.appendShort(0);
		b.appendShort(0);
		b.appendByte(0);
		if (index > 0) {
			b.appendShort(0);
			b.appendShort(0);
		}
		return b;
	}

	/** A panel create block without menu, popup menus, controls or focus data. */
	static Transaction empty(int session, int index, int flags) {
		Transaction b = panel(session, index, flags);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(0);
		b.appendShort(0);
		b.appendByte(0);
		return b;
	}

	/** Panel 0 with 0: text field "ab" and 1: push button "~OK", up to its focus data. */
	static Transaction fieldAndButton() {
		Transaction b = panel(2);
		control(b, 2, -1, 0);
		b.appendString("ab");
		b.appendShort(10);
		b.appendShort(0);
		b.appendByte(0);
		control(b, 4, -1, 0);
		b.appendString("~OK");
		b.appendByte(0);
		b.appendUShort(0);
		b.appendShort(-1);
		return b;
	}

	/** A panel create block with no menu and no popup menus, up to its control count. */
	static Transaction panel(int controls) {
		Transaction b = panel();
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(0);
		b.appendShort(controls);
		return b;
	}

	/** The start of a panel update block (op 26) of the panel, up to and including its first node. */
	static Transaction update(int node) {
		Transaction b = new Transaction();
		b.appendByte(26);
		b.appendByte(1);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendShort(node);
		return b;
	}

	/** The common control data of a visible, enabled control of the given type. */
	static void control(Transaction b, int type, int popupMenu, int eventMask) {
		control(b, type, 0, popupMenu, eventMask);
	}

	/** The same with control flags (PControl.FLAG_SUBWIN: in the scroll pane control before it). */
	static void control(Transaction b, int type, int flags, int popupMenu, int eventMask) {
		b.appendByte(type | 0xC0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(flags);
		b.appendShort(10);
		b.appendShort(10);
		b.appendShort(100);
		b.appendShort(40);
		b.appendShort(popupMenu);
		b.appendByte(eventMask);
	}

	/** A menu item definition as MenuItemDef reads it. */
	static void item(Transaction b, String text, int flags, int subItems, int key, int actionValue) {
		b.appendString(text);
		b.appendByte(flags);
		b.appendUShort(subItems);
		b.appendUShort(key);
		b.appendShort(-1);
		b.appendShort(actionValue);
	}

	/** Sends one frame made of the given blocks and waits until the AWT work is done. */
	void send(Transaction... blocks) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (Transaction block : blocks) {
			byte[] data = block.getData();
			frame.write(data, 0, data.length);
		}
		sessions.processInboundTransaction(new Transaction(frame.toByteArray()));
		flush();
	}

	/** Sends a panel create block and returns the panel it made. */
	PPanel open(Transaction block) {
		send(block);
		return getPanel();
	}

	/** Closes the window the panel shows in. */
	static void close(PPanel panel) {
		SwingUtilities.getWindowAncestor(panel.getContainer()).dispose();
	}

	PPanel getPanel() {
		return sessions.getSession(0).getPanel(0);
	}

	static void flush() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The last action sent: its type, index and sub value (-1 if none), read after the panel
	 * header (session, panel, key) and the control states, which are skipped up to the end mark
	 * -1 when skipStates is given as the number of bytes they take.
	 */
	int[] lastAction(int skipStates) {
		flush();
		Transaction t = sent.get(sent.size() - 1);
		t.readByte();
		t.readByte();
		t.readByte();
		t.readLong();
		t.skipBytes(skipStates);
		if (t.readShort() != -1) {
			throw new AssertionError("control states not ended");
		}
		int type = t.readByte();
		int index = t.readShort();
		int sub = t.getRemainingReadSize() >= 2 ? t.readShort() : -1;
		return new int[] { type, index, sub };
	}
}
