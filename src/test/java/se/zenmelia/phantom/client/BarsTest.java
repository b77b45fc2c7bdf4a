package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A status bar (user window control 0) and a graph (control 1) from the server, through
 * SessionManager and PPanel. Needs a display (xvfb-run).
 */
class BarsTest {
	private PanelFeed feed;
	private PPanel panel;

	/**
	 * Status bar: a message without width of its own, a spacer and a standard "next" button.
	 * Graph: bars of one series (5 and 10) with an automatic axis.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(2);

		PanelFeed.control(b, 12, -1, 0);
		b.appendByte(1);
		b.appendBoolean(false);
		b.appendUShort(0);
		b.appendUShort(12);
		b.appendShort(3);
		barItem(b, 0, 0, -1);
		b.appendString("Ready");
		barItem(b, 9, 0, 10);
		barItem(b, 5, 1, 0);
		b.appendString("Next");

		PanelFeed.control(b, 11, -1, 0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(1);
		b.appendUShort(2);
		b.appendDouble(5);
		b.appendDouble(10);
		b.appendByte(0);
		b.appendUShort(1);
		b.appendString("Sales");
		b.appendByte(0);
		axis(b);
		b.appendString("Title");
		b.appendByte(0);
		panel = feed.open(b);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	@Test
	void statusBarLaysOutItemsAndSendsButtonClicks() throws Exception {
		PJBarVisualComponent bar = null;
		for (Component c : panel.getBarContainer().getComponents())
			if (c instanceof PJBarVisualComponent)
				bar = (PJBarVisualComponent) c;
		bar.setSize(300, bar.getPreferredSize().height);
		bar.doLayout();
		JLabel message = (JLabel) bar.getComponent(0);
		final AbstractButton next = (AbstractButton) bar.getComponent(1);
		assertEquals("Ready", message.getText());
		assertEquals(0, message.getX());
		// the message takes the width the spacer and the button leave
		assertEquals(300, next.getX() + next.getWidth());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				next.doClick();
			}
		});
		assertArrayEquals(new int[] { 4, 0, 2 }, feed.lastAction(0));
	}

	@Test
	void barButtonWidthFollowsNewText() {
		PJBarVisualComponent bar = null;
		for (Component c : panel.getBarContainer().getComponents())
			if (c instanceof PJBarVisualComponent)
				bar = (PJBarVisualComponent) c;
		// the bar rebuilt with one custom button showing its text (flag 0x100)
		Transaction b = PanelFeed.update(0);
		b.appendByte(0xC0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(1);
		b.appendBoolean(false);
		b.appendUShort(0);
		b.appendUShort(12);
		b.appendShort(1);
		b.appendUShort(6);
		b.appendUShort(0);
		b.appendShort(-1);
		b.appendLong(0x100);
		b.appendString("");
		b.appendString("Go");
		b.appendShort(-1);
		feed.send(b);
		AbstractButton button = (AbstractButton) bar.getComponent(0);
		bar.getPreferredSize();

		b = PanelFeed.update(0);
		b.appendByte(0xC0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendByte(1);
		b.appendString("Go to the next page");
		b.appendByte(254);
		b.appendByte(0xFF);
		b.appendShort(-1);
		feed.send(b);
		assertEquals("Go to the next page", button.getText());
		assertEquals(button.getPreferredSize().width + 2, bar.getPreferredSize().width);
	}

	@Test
	void graphDrawsBarsUntilReset() {
		Component graph = panel.getControl(1).getComponent();
		graph.setSize(200, 150);
		assertTrue(countBarPixels(graph) > 0);

		Transaction b = PanelFeed.update(1);
		b.appendByte(0xC0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendByte(1);
		b.appendByte(2);
		b.appendShort(-1);
		feed.send(b);
		assertEquals(0, countBarPixels(graph));
	}

	private static int countBarPixels(Component graph) {
		BufferedImage image = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
		graph.paint(image.getGraphics());
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == 0x3366cc)
					count++;
		return count;
	}

	/** Bar item type, then the BarControl header: subtype, width, flags. */
	private static void barItem(Transaction b, int type, int subtype, int width) {
		b.appendUShort(type);
		b.appendUShort(subtype);
		b.appendShort(width);
		b.appendLong(0);
	}

	/** An automatic axis record (ControlRecord) with the category labels Q1 and Q2. */
	private static void axis(Transaction b) {
		b.appendByte(0);
		b.appendUShort(0);
		b.appendString("");
		b.appendBoolean(false);
		b.appendBoolean(false);
		b.appendDouble(0);
		b.appendBoolean(false);
		b.appendDouble(0);
		b.appendBoolean(true);
		b.appendDouble(0);
		b.appendDouble(0);
		b.appendBoolean(false);
		for (int i = 0; i < 2; i++)
			b.appendByte(0);
		b.appendBoolean(false);
		b.appendByte(0);
		b.appendUShort(0);
		for (int i = 0; i < 4; i++)
			b.appendByte(0);
		b.appendBoolean(false);
		b.appendBoolean(false);
		b.appendDouble(1);
		for (int i = 0; i < 3; i++)
			b.appendByte(0);
		b.appendShort(2);
		b.appendString("Q1");
		b.appendString("Q2");
	}
}
