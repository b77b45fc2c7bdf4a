package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * Push button, three-state check box, a radio group and a scroll pane from the server,
 * through SessionManager and PPanel. Needs a display (xvfb-run).
 */
class ChoiceControlsTest {
	private PanelFeed feed;
	private PPanel panel;

	/**
	 * 0: button "~Save"; 1: three-state check box; 2, 3: radio buttons, the first selected;
	 * 4: scroll pane with a vertical scroll bar; 5: a label in it.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(6);
		PanelFeed.control(b, 4, -1, 0);
		b.appendString("~Save");
		b.appendByte(0);
		b.appendUShort(0);
		b.appendShort(-1);
		PanelFeed.control(b, 5, -1, 0);
		b.appendString("~Check");
		b.appendByte(0);
		b.appendByte(0);
		b.appendBoolean(true);
		b.appendShort(-1);
		radio(b, "~One", 1);
		radio(b, "~Two", 0);
		PanelFeed.control(b, 16, -1, 0);
		b.appendByte(4);
		PanelFeed.control(b, 0, PControl.FLAG_SUBWIN, -1, 0);
		b.appendString("Inside");
		b.appendByte(0);
		b.appendByte(0);
		panel = feed.open(b);
	}

	private static void radio(Transaction b, String text, int flags) {
		PanelFeed.control(b, 6, -1, 8);
		b.appendString(text);
		b.appendByte(0);
		b.appendByte(flags);
		b.appendBoolean(false);
		b.appendShort(-1);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	private static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
		PanelFeed.flush();
	}

	@Test
	void pushButtonShowsTextAndMnemonicThroughItsRenderer() {
		PJButton button = (PJButton) panel.getControl(0).getComponent();
		assertEquals("Save", panel.getControl(0).getText(null));
		assertEquals('S', button.getMnemonic());
		assertTrue(button.getUI() instanceof MetalButtonRenderer);
	}

	@Test
	void checkBoxClicksCycleThroughThreeStates() throws Exception {
		PJCheckBox box = (PJCheckBox) panel.getControl(1).getComponent();
		click(box);
		assertEquals(1, box.getSelectionState());
		assertFalse(feed.sent.isEmpty());
		click(box);
		assertEquals(2, box.getSelectionState());
		assertTrue(box.isSelected());
		click(box);
		assertEquals(0, box.getSelectionState());
	}

	@Test
	void radioGroupTakesServerStateQuietlyAndUserClicks() throws Exception {
		final PControl two = panel.getControl(3);
		AbstractButton one = (AbstractButton) panel.getControl(2).getComponent();
		final Transaction update = new Transaction();
		update.appendByte(0xC0);
		update.appendByte(0);
		update.appendByte(0);
		update.appendUShort(0);
		update.appendByte(1);
		SwingUtilities.invokeAndWait(() -> two.update(new Transaction(update.getData()).readTransaction()));
		assertTrue(((AbstractButton) two.getComponent()).isSelected());
		assertFalse(one.isSelected());
		assertTrue(feed.sent.isEmpty());
		click(one);
		assertFalse(((AbstractButton) two.getComponent()).isSelected());
		assertFalse(feed.sent.isEmpty());
	}

	@Test
	void scrollPaneContentTakesTheSizeOfItsControls() {
		PJScrollPane pane = (PJScrollPane) panel.getControl(4).getComponent();
		PControl inside = panel.getControl(5);
		assertSame(pane.getContentPane(), inside.getComponent().getParent());
		Dimension size = pane.getContentPane().getPreferredSize();
		assertEquals(inside.bounds.x + inside.bounds.cx, size.width);
		assertEquals(inside.bounds.y + inside.bounds.cy, size.height);
	}
}
