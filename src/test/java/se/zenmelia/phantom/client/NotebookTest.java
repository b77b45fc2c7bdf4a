package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A notebook with two pages from the server, through SessionManager and PPanel. Needs a
 * display (xvfb-run).
 */
class NotebookTest {
	private PanelFeed feed;
	private PPanel panel;
	private NotebookControl notebook;
	private PJTabbedPane tabs;

	/** Pages "One" and "Two", each holding a text label; page 0 is shown. */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(1);
		PanelFeed.control(b, 17, -1, 0);
		b.appendByte(2);
		b.appendByte(0);
		b.appendString("~One");
		b.appendString("~Two");
		b.appendByte(0);
		b.appendByte(0x80);
		b.appendString("first");
		b.appendByte(0x81);
		b.appendString("second");
		b.appendByte(255);
		b.appendByte(0);
		panel = feed.open(b);
		notebook = (NotebookControl) panel.getControl(0);
		tabs = (PJTabbedPane) notebook.getComponent();
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	@Test
	void pressOnATabSelectsItsPage() throws Exception {
		Rectangle r = tabs.getBoundsAt(1);
		final MouseEvent press = new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + r.width / 2,
				r.y + r.height / 2, 1, false, MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> tabs.dispatchEvent(press));
		PanelFeed.flush();
		// The notebook itself took the press as one on tab 1.
		assertTrue(press.isConsumed());
		assertEquals(1, tabs.getSelectedIndex());
		assertEquals(1, notebook.getSelectedIndex());
	}

	@Test
	void serverForegroundColoursThePageTitles() throws Exception {
		final Transaction t = new Transaction();
		t.appendByte(0xC0);
		t.appendByte(13);
		t.appendByte(0);
		t.appendUShort(0);
		t.appendByte(0);
		t.appendByte(255);
		t.appendByte(255);
		t.appendByte(255);
		SwingUtilities.invokeAndWait(() -> notebook.update(new Transaction(t.getData()).readTransaction()));
		assertEquals(Color.red, tabs.getForegroundAt(1));
	}
}
