package se.zenmelia.phantom.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.zenmelia.phantom.common.Transaction;

/**
 * A panel whose menu bar and popup menu come from the server, through SessionManager and
 * PPanel. Needs a display (xvfb-run).
 */
class MenusTest {
	/** Ctrl+O as KeyMapping.encodeKey gives it. */
	private static final int CTRL_O = 35 | 0x2000;

	private PanelFeed feed;
	private PPanel panel;

	/**
	 * Menu bar: File (1000) with Open (1001, Ctrl+O), Save (1002, hidden), a separator and
	 * Exit (1003); Help (1004) is a plain item. Popup menu 0 (type 5): Copy (value 11), Paste
	 * (value 12). One label control using popup menu 0.
	 */
	@BeforeEach
	void open() {
		feed = new PanelFeed();
		Transaction b = PanelFeed.panel();
		b.appendByte(0);
		b.appendUShort(5);
		PanelFeed.item(b, "~File", 2, 3, 0, 0);
		PanelFeed.item(b, "~Open", 2, 0, CTRL_O, 0);
		PanelFeed.item(b, "~Save", 8, 0, 0, 0);
		PanelFeed.item(b, "E~xit", 1 | 2, 0, 0, 0);
		PanelFeed.item(b, "~Help", 2, 0, 0, 0);
		b.appendByte(1);
		b.appendUShort(0);
		b.appendUShort(5);
		b.appendUShort(2);
		PanelFeed.item(b, "~Copy", 2, 0, 0, 11);
		PanelFeed.item(b, "~Paste", 2, 0, 0, 12);
		b.appendShort(1);
		PanelFeed.control(b, 0, 0, 0);
		b.appendString("Label");
		b.appendByte(0);
		panel = feed.open(b);
	}

	@AfterEach
	void close() {
		MenuSelectionManager.defaultManager().clearSelectedPath();
		PanelFeed.close(panel);
	}

	@Test
	void menuBarWithMnemonicsAndAccelerators() throws Exception {
		JMenuBar bar = SwingUtilities.getRootPane(panel.getContainer()).getJMenuBar();
		assertEquals(2, bar.getComponentCount());
		JMenu file = (JMenu) bar.getComponent(0);
		assertEquals("File", file.getText());
		assertEquals('F', file.getMnemonic());
		JMenuItem open = (JMenuItem) file.getMenuComponent(0);
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK), open.getAccelerator());

		final KeyEvent altF = new KeyEvent(file, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_F, 'f');
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.processKeyPressed(altF, null, true);
			}
		});
		assertTrue(altF.isConsumed());
		assertTrue(file.isPopupMenuVisible());

		assertTrue(panel.processActionKey(CTRL_O));
		assertArrayEquals(new int[] { 3, 1001, -1 }, feed.lastAction(0));
	}

	@Test
	void updateShowsSeparatorOnlyBetweenVisibleItems() {
		JMenu file = panel.getMenu().getParent(panel.getMenu().getItem(1001));
		Component separator = file.getMenuComponent(2);
		assertTrue(separator.isVisible());

		feed.send(update(1001, "~Open", 8));
		assertFalse(separator.isVisible());
		feed.send(update(1002, "~Save", 2));
		assertTrue(separator.isVisible());
	}

	@Test
	void popupMenuItemSendsItsValue() throws Exception {
		final PControl label = panel.getControl(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				label.showPopupMenu();
			}
		});
		JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(popup.isVisible());
		final JMenuItem paste = (JMenuItem) popup.getComponent(popup.getComponentCount() - 1);
		assertEquals("Paste", paste.getText());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				paste.doClick();
			}
		});
		assertArrayEquals(new int[] { 6, 5, 12 }, feed.lastAction(0));
	}

	@Test
	void contextClickOnThePanelShowsTheClientsMenu() throws Exception {
		final Component container = panel.getContainer();
		SwingUtilities.invokeAndWait(() -> container.dispatchEvent(new MouseEvent(container,
				MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
		JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(popup.isVisible());
		assertEquals("Copy panel", ((JMenuItem) popup.getComponent(popup.getComponentCount() - 1)).getText());
	}

	/** A panel update (op 26) of one menu item. */
	private static Transaction update(int id, String text, int flags) {
		Transaction b = PanelFeed.update(id);
		b.appendString(text);
		b.appendByte(flags);
		b.appendShort(-1);
		return b;
	}
}
