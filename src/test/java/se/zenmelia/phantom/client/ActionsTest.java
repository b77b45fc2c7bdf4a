package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A push button press sends the action with the changed control states and locks the
 * session until the server unlocks it; F1 asks for the control index, passed PF keys send their
 * key. Through SessionManager and PPanel. Needs a display (xvfb-run).
 */
class ActionsTest {
	private final PanelFeed feed = new PanelFeed();

	private PPanel panel;

	/** 0: text field "ab"; 1: push button "~OK". */
	@BeforeEach
	void open() {
		Transaction b = PanelFeed.fieldAndButton();
		b.appendByte(0);
		panel = feed.open(b);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	private void press(final int keyCode) throws Exception {
		final PControl field = panel.getControl(0);
		SwingUtilities.invokeAndWait(() -> panel.processKeyPressed(
				new KeyEvent(field.getComponent(), KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED), field, true));
		PanelFeed.flush();
	}

	@Test
	void pressSendsChangedStatesAndLocksUntilTheServerUnlocks() throws Exception {
		final JTextField field = (JTextField) panel.getControl(0).getComponent();
		final JButton button = (JButton) panel.getControl(1).getComponent();
		SwingUtilities.invokeAndWait(() -> field.setText("xyz"));
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
		PanelFeed.flush();
		Transaction t = feed.sent.get(0);
		assertEquals(10, t.readByte());
		t.skipBytes(6);
		assertEquals(0, t.readShort());
		assertEquals("xyz", t.readString());
		assertEquals(-1, t.readShort());
		assertArrayEquals(new int[] { 4, 1, 0 }, new int[] { t.readByte(), t.readShort(), t.readShort() });
		assertTrue(feed.sessions.isSessionLocked());

		// A second press while locked sends nothing.
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
		PanelFeed.flush();
		assertEquals(1, feed.sent.size());

		Transaction unlock = new Transaction();
		unlock.appendByte(24);
		unlock.appendByte(0);
		feed.send(unlock);
		assertFalse(feed.sessions.isSessionLocked());
		// The text sent before is not sent again.
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
		assertArrayEquals(new int[] { 4, 1, 0 }, feed.lastAction(0));
	}

	@Test
	void f1AsksForTheControlIndexAndPassedPfKeysSendTheirKey() throws Exception {
		press(KeyEvent.VK_F1);
		Transaction query = feed.sent.get(0);
		assertEquals(4, query.readByte());
		query.skipBytes(6);
		assertEquals(0, query.readByte());
		assertEquals(255, query.readByte());

		Transaction runtime = new Transaction();
		runtime.appendByte(23);
		runtime.appendByte(0);
		runtime.appendUShort(0x10);
		feed.send(runtime);
		press(KeyEvent.VK_F3);
		assertArrayEquals(new int[] { 2, 6, -1 }, feed.lastAction(0));
	}
}
