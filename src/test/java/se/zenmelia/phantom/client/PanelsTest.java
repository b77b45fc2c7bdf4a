package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * Panels created, displayed, updated, focused, copied and closed on the server's word,
 * through SessionManager and PPanel. Needs a display (xvfb-run).
 */
class PanelsTest {
	private final PanelFeed feed = new PanelFeed();

	/** Panel create for panel 0 (title "Test") with text field "ab" and button "~OK", focus on the button. */
	private static Transaction panel() {
		Transaction b = PanelFeed.fieldAndButton();
		b.appendByte(1);
		b.appendByte(28);
		b.appendByte(255);
		b.appendByte(0);
		b.appendByte(1);
		return b;
	}

	private static Transaction op(int op, int... bytes) {
		Transaction t = new Transaction();
		t.appendByte(op);
		t.appendByte(1);
		t.appendByte(0);
		for (int b : bytes) {
			t.appendByte(b);
		}
		return t;
	}

	@AfterEach
	void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	void displayUpdateFocusCopyAndClose() throws Exception {
		feed.send(panel());
		PPanel panel = feed.getPanel();
		JFrame frame = (JFrame) panel.getFrame();
		assertTrue(frame.isVisible());
		assertEquals("Test", frame.getTitle());
		assertFalse(frame.getGlassPane().isVisible());
		assertSame(panel.getControl(1).getComponent(), panel.getMostRecentFocusOwner());

		Transaction update = op(26, 1);
		update.appendString("Renamed");
		update.appendUShort(1);
		update.appendByte(0);
		update.appendShort(-1);
		feed.send(update, op(28, 255, 1, 0));
		assertEquals("Renamed", frame.getTitle());
		// The data group disables the panel: its glass pane covers it.
		assertTrue(frame.getGlassPane().isVisible());
		assertSame(panel.getControl(0).getComponent(), panel.getMostRecentFocusOwner());

		Transaction copy = op(31, 0);
		copy.appendUShort(0);
		feed.send(copy);
		assertEquals("ab", Plaf.getClipboardString());

		feed.send(op(27));
		assertFalse(frame.isDisplayable());
		assertEquals(0, feed.sessions.getSession(0).getPanelCount());
	}

	@Test
	void newMainPanelReusesTheFrameAndOnlyTheTopPanelAsksToClose() throws Exception {
		feed.send(panel());
		JFrame frame = (JFrame) feed.getPanel().getFrame();
		feed.send(panel());
		PPanel main = feed.getPanel();
		assertSame(frame, main.getFrame());
		assertSame(main, ((PJFrame) frame).getPPanel());

		feed.send(PanelFeed.empty(1, 1, 0x80));
		PPanel top = feed.sessions.getSession(0).getPanel(1);
		assertSame(frame, ((JDialog) top.getFrame()).getOwner());

		main.onCloseWindow();
		PanelFeed.flush();
		assertTrue(feed.sent.isEmpty());
		top.onCloseWindow();
		assertEquals(7, feed.lastAction(0)[0]);
	}

	@Test
	void sessionPanelsOpenInTheApplicationPanelAndNameTheirSession() throws Exception {
		feed.send(PanelFeed.empty(0, 0, 0x80), panel());
		PPanel panel = feed.getPanel();
		assertTrue(panel.getFrame() instanceof JInternalFrame && panel.getFrame().isVisible());
		assertSame(feed.sessions.getApplicationPanel().getContainer(),
				SwingUtilities.getAncestorOfClass(JDesktopPane.class, panel.getFrame()));

		panel.onCloseWindow();
		PanelFeed.flush();
		Transaction close = feed.sent.get(0);
		assertEquals(11, close.readByte());
		assertEquals(1, close.readByte());
		assertEquals(1, close.readLong());
		assertEquals(0, close.readByte());
		assertEquals(7, close.readLong());
	}
}
