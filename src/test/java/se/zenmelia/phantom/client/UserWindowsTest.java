package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * User windows created by class name (control type 12) and the tree control, through
 * SessionManager and PPanel. Needs a display (xvfb-run).
 */
class UserWindowsTest {
	private PanelFeed feed;
	private PPanel panel;

	/**
	 * Controls: 0 a progress bar at 2500, 1 a user window of an unknown class, 2 a tree
	 * A (A1, A2 selected), B, 3 a label.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel(4);
		PanelFeed.control(b, 12, -1, 0);
		userWindow(b, "zenterix.RCONSOLE_PROGRESSBAR", 2500);
		PanelFeed.control(b, 12, -1, 0);
		userWindow(b, "zenterix.RCONSOLE_NONE", 1);
		PanelFeed.control(b, 18, -1, 0);
		b.appendUShort(4);
		node(b, "A", 2, 1);
		node(b, "A1", 0, 0);
		node(b, "A2", 0, 2);
		node(b, "B", 0, 0);
		PanelFeed.control(b, 0, -1, 0);
		b.appendString("After");
		b.appendByte(0);
		panel = feed.open(b);
	}

	@AfterEach
	void close() {
		PanelFeed.close(panel);
	}

	@Test
	void progressBarFollowsTheServer() {
		JProgressBar bar = (JProgressBar) ((PJUserWindow) panel.getControl(0).getComponent()).getComponent(0);
		assertEquals(2500, bar.getValue());
		assertEquals("Failed component creation, see log", ((JLabel) panel.getControl(1).getComponent()).getText());
		assertEquals("After", ((JLabel) panel.getControl(3).getComponent()).getText());

		Transaction data = new Transaction();
		data.appendSigned(-1);
		Transaction b = update(data);
		b.appendShort(-1);
		feed.send(b);
		assertTrue(bar.isIndeterminate());
		// an update without window data leaves the window alone, and the next node is read
		b = update(new Transaction());
		b.appendShort(3);
		b.appendByte(0x40);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendShort(-1);
		feed.send(b);
		assertTrue(bar.isIndeterminate());
		assertFalse(panel.getControl(3).getComponent().isVisible());
	}

	@Test
	void treeSelectionGoesToTheServer() throws Exception {
		final JTree tree = (JTree) ((JScrollPane) panel.getControl(2).getComponent()).getViewport().getView();
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		assertEquals(2, root.getChildCount());
		assertEquals("A2", tree.getSelectionPath().getLastPathComponent().toString());
		assertFalse(tree.isCollapsed(0));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), ((TreeNode) tree.getModel().getRoot()).getChildAt(1) }));
				new AEvent(panel, 3, 1000).issueEvent();
			}
		});
		Transaction sent = feed.sent.get(feed.sent.size() - 1);
		sent.skipBytes(7);
		assertEquals(2, sent.readShort());
		assertEquals(3, sent.readShort());
		assertEquals(-1, sent.readShort());
	}

	/** Kind 2, class name, an empty tag and create data of one Signed value. */
	private static void userWindow(Transaction b, String className, int value) {
		b.appendByte(2);
		b.appendString(className);
		b.appendUShort(0);
		Transaction data = new Transaction();
		data.appendSigned(value);
		b.appendSubTransaction(data);
	}

	private static void node(Transaction b, String text, int children, int flags) {
		b.appendString(text);
		b.appendUShort(children);
		b.appendByte(flags);
	}

	/** A panel update (op 26), starting with control 0 and the given window data. */
	private static Transaction update(Transaction data) {
		Transaction b = PanelFeed.update(0);
		b.appendByte(0xC0);
		b.appendByte(0);
		b.appendByte(0);
		b.appendUShort(0);
		b.appendSubTransaction(data);
		return b;
	}
}
